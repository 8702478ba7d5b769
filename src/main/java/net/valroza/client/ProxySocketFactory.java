/*
 * Creates sockets that connect through a given Proxy, or direct sockets when the proxy is null.
 * With a proxy, each overload builds an unconnected proxied socket and hands it to connect(),
 * which binds the optional local address and then connects to the remote one. Without a proxy, the
 * matching Socket constructor does both steps.
 */
package net.valroza.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.net.SocketFactory;

public class ProxySocketFactory extends SocketFactory {
	private final Proxy proxy;
	
	public ProxySocketFactory(Proxy proxy) {
		this.proxy = proxy;
	}

	@Override
	public Socket createSocket() {
		// The returned socket is not connected; the caller must connect it.
		return proxy != null ? new Socket(proxy) : new Socket();
	}
	
	@Override
	public Socket createSocket(String host, int port) throws IOException {
		
		if ( proxy != null ){
			return connect(new Socket(proxy), null, new InetSocketAddress(host, port));
		}
		else
			return new Socket(host, port);
	}
	
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		
		if ( proxy != null ){
			return connect(new Socket(proxy), null, new InetSocketAddress(host, port));
		}
		else
			return new Socket(host, port);
	}
	
	@Override
	public Socket createSocket(String host, int port, InetAddress host2, int port2) throws IOException {
		
		if ( proxy != null ){
			// The third and fourth arguments form the local bind address and the first two form
			// the remote target.
			return connect(new Socket(proxy), new InetSocketAddress( host2, port2 ), new InetSocketAddress( host, port));
		}
		else
			return new Socket(host, port, host2, port2);
	}
	
	@Override
	public Socket createSocket(InetAddress host, int port, InetAddress host2, int port2) throws IOException {

		if ( proxy != null ){
			return connect(new Socket(proxy), new InetSocketAddress( host2, port2 ), new InetSocketAddress( host, port));
		}
		else
			return new Socket(host, port, host2, port2);
	}

	/**
	 * Binds to local when it is given and connects to remote. A socket that fails either step is
	 * closed before the error is passed on.
	 */
	private static Socket connect(Socket s, InetSocketAddress local, InetSocketAddress remote) throws IOException {
		try {
			if (local != null)
				s.bind(local);
			s.connect(remote);
		} catch (IOException e) {
			// A failure while closing is swallowed, so the caller sees the original bind or
			// connect error.
			try { s.close(); } catch (IOException ignored) { }
			throw e;
		}
		return s;
	}

}
