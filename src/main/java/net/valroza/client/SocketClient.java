/*
 * Serves as a base for clients that hold one TCP socket and its two streams. connect() resolves
 * the host, takes a socket from the current factory, applies any buffer sizes, binds if asked,
 * connects within connectTimeout and then calls initStreams() to set the read timeout and fetch
 * the streams. disconnect() closes the socket and both streams and nulls all three. Methods that
 * use socket directly, such as setSoTimeout or getLocalAddress, need a prior connect(). Subclasses
 * supply the EventSupport through which fireReply and fireCommand notify listeners.
 */
package net.valroza.client;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

/**
 * The SocketClient provides the basic operations that are required
 * of client objects accessing sockets. It is meant to be subclassed
 * to avoid having to rewrite the same code over and over again to open
 * and close a socket.
 */
public abstract class SocketClient {

	private static final SocketFactory DEFAULT_SOCKET_FACTORY;
	private static final ServerSocketFactory DEFAULT_SERVER_SOCKET_FACTORY;
	/**
	 * In milliseconds; 0 lets Socket.connect wait without a limit.
	 */
	protected int connectTimeout = 0;
		
	/**
	 * -1 keeps the system default; connectVia applies any other value.
	 */
	private int receiveBufferSize = -1;
	private int sendBufferSize = -1;
	
	protected Socket socket;
	protected InputStream input;
	protected OutputStream output;
	
	protected int defaultSoTimeout ; 
	protected SocketFactory socketFactory ; 
	protected ServerSocketFactory serverSocketFactory;

	public SocketClient() {
		Charset.defaultCharset();
		socket = null;
		input = null;
		output = null;
		defaultSoTimeout = 0;
		socketFactory = DEFAULT_SOCKET_FACTORY;
		serverSocketFactory = DEFAULT_SERVER_SOCKET_FACTORY;
	}

	/**
	 * Needs a connected socket; defaultSoTimeout bounds each later read, and 0 lets reads block
	 * indefinitely.
	 */
	protected void initStreams() throws IOException {
		socket.setSoTimeout(defaultSoTimeout);
		input = socket.getInputStream();
		output = socket.getOutputStream();
	}
	

	/**
	 * Each close skips null, so this also works when no connection was ever made.
	 */
	public void disconnect() {
		closeSocket(socket);
		closeQuietly(input);
		closeQuietly(output);
		socket = null;
		input = null;
		output = null;
	}

	public void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}
	
	public InetAddress getLocalAddress() {
		return socket.getLocalAddress();
	}
	
	public InetAddress getRemoteAddress() {
		return socket.getInetAddress();
	}
	
	public boolean isConnected() {
		if (socket == null) { 
			return false; 
		} else { 
			return socket.isConnected(); 
		}
	}

	public void connect(String hostname, int port) throws IOException {
		// An unknown host fails here before any socket is created; a null localAddr means no bind
		// and the -1 port is never used.
		connectVia(InetAddress.getByName(hostname), port, null, -1);
	}

	private void connectVia(InetAddress remoteAddr,
			int remotePort, InetAddress localAddr, int localPort) throws IOException {
		
		socket = socketFactory.createSocket();

		if (receiveBufferSize != -1) {
			socket.setReceiveBufferSize(receiveBufferSize);
		}
		if (sendBufferSize != -1) {
			socket.setSendBufferSize(sendBufferSize);
		}
		if(localAddr != null) {
			socket.bind(new InetSocketAddress(localAddr, localPort));
		}
		socket.connect(new InetSocketAddress(remoteAddr, remotePort), connectTimeout);
		initStreams();
	}

	/**
	 * Closes the Socket connection. 
	 */
	private void closeSocket(Socket _socket) {
		if (_socket != null) {
			try {
				_socket.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}
	
	private void closeQuietly(Closeable in) {
		if ( in != null ){
			try{
				in.close();
			} catch (IOException e) {}
		}
	}

	public void setTcpNoDelay(boolean on) throws SocketException {
		socket.setTcpNoDelay(on);
	}

	protected abstract EventSupport getEventSupport();

	public boolean isSameHost(Socket other) {
		return other.getInetAddress().equals( getRemoteAddress() ); 
	}
	
	public void setSocketFactory(SocketFactory factory) {
		if(factory == null) {
			// Passing null restores the platform default factory.
			this.socketFactory = DEFAULT_SOCKET_FACTORY;
		} else {
			this.socketFactory = factory;
		}
	}
	
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}
	
	protected void fireReply(int code, String message) {
		// Checking the count first means no event is built when nobody listens.
		if(getEventSupport().getListenerCount() > 0) {
			getEventSupport().fireReplyEvent(code, message);
		}
	}

	protected void fireCommand(String command, String message) {
		if(getEventSupport().getListenerCount() > 0) {
			getEventSupport().fireCommandEvent(command, message);
		}
	}
	public void setProxy(Proxy proxy) {
		// A null proxy still installs a new factory, which then makes direct connections.
		setSocketFactory( new ProxySocketFactory( proxy ) );
	}

    public void setBufferSize(int bufSize)
    {
    }
	
	static {
		DEFAULT_SOCKET_FACTORY = SocketFactory.getDefault();
		DEFAULT_SERVER_SOCKET_FACTORY = ServerSocketFactory.getDefault();
	}
}
