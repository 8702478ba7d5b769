package io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.spi.AbstractInterruptibleChannel;

/**
 * Byte channel over a pair of streams that a subclass sets when it connects. Reads and writes
 * block and can be interrupted, which closes the channel.
 */
public abstract class StreamChannel extends AbstractInterruptibleChannel implements ByteChannel {

    protected InputStream inputStream;
    protected OutputStream outputStream;

    /**
     * @return True once the streams are set and the connection is up.
     */
    public abstract boolean isConnected();

    @Override
    public int read(ByteBuffer dst) throws IOException {
        ensureConnected();

        boolean completed = false;
        try {
            begin();
            byte[] buffer = new byte[dst.remaining()];
            int count = inputStream.read(buffer);
            if (count > 0) dst.put(buffer, 0, count);
            completed = true;
            return count;
        } finally {
            end(completed);
        }
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        ensureConnected();

        boolean completed = false;
        try {
            begin();
            byte[] buffer = new byte[src.remaining()];
            src.get(buffer);
            outputStream.write(buffer);
            outputStream.flush();
            completed = true;
            return buffer.length;
        } finally {
            end(completed);
        }
    }

    /**
     * Closes both streams, ignoring their errors. Subclasses release their own resources after
     * calling this.
     */
    @Override
    protected void implCloseChannel() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ex) {
            } finally {
                inputStream = null;
            }
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ex) {
            } finally {
                outputStream = null;
            }
        }
    }

    private void ensureConnected() throws ClosedChannelException {
        if (!isOpen()) {
            throw new ClosedChannelException();
        }
        if (!isConnected()) {
            throw new NotYetConnectedException();
        }
    }
}
