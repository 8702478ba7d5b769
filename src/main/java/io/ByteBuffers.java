package io;

import java.nio.ByteBuffer;

/**
 * Copies between byte buffers and arrays, limited to the room available.
 */
public final class ByteBuffers {

    /**
     * Puts up to len bytes of src, starting at off, into dst, as many as dst has room for.
     *
     * @return Number of bytes copied.
     */
    public static int put(ByteBuffer dst, byte[] src, int off, int len) {
        final int count = Math.min(len, dst.remaining());
        dst.put(src, off, count);
        return count;
    }

    /**
     * Gets as many bytes from src as dst holds, or as src has left.
     *
     * @return Number of bytes copied.
     */
    public static int get(ByteBuffer src, byte[] dst) {
        final int count = Math.min(dst.length, src.remaining());
        src.get(dst, 0, count);
        return count;
    }
}
