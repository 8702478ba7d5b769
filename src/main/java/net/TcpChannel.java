package net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;

/**
 * Raw TCP connection to a network printer. The channel is interruptible: an interrupt closes it
 * with ClosedByInterruptException.
 */
public final class TcpChannel {

    /**
     * Connects to the given address and returns the connected channel.
     *
     * @param address Printer address and port.
     * @return Connected channel.
     * @throws IOException If the connection could not be made.
     */
    public static ByteChannel open(InetSocketAddress address) throws IOException {
        return SocketChannel.open(address);
    }
}
