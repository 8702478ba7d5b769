package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a raw TCP network printer (the kind print.PrintTask reaches through net.TcpChannel,
 * port 9100 on a real device). It listens on localhost, takes one connection per job, reads until
 * the app closes the connection and keeps the received bytes. It never answers: the app only
 * writes to a main printer.
 */
public final class NetworkPrinter implements Runnable {

    private final ServerSocket server;
    private final List<byte[]> jobs = new ArrayList<>();

    public NetworkPrinter() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final Thread thread = new Thread(this, "NetworkPrinter");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Bytes of each finished connection, in order. */
    public synchronized List<byte[]> getJobs() {
        return new ArrayList<>(jobs);
    }

    /** Waits until the given number of connections have finished, at most timeoutMs. */
    public synchronized List<byte[]> awaitJobs(int count, long timeoutMs) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMs;
        long left;
        while (jobs.size() < count && (left = end - System.currentTimeMillis()) > 0) {
            wait(left);
        }
        return new ArrayList<>(jobs);
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                final InputStream in = socket.getInputStream();
                final ByteArrayOutputStream received = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    received.write(buffer, 0, count);
                }
                synchronized (this) {
                    jobs.add(received.toByteArray());
                    notifyAll();
                }
            } catch (IOException ex) {
                // closed
            }
        }
    }
}
