/*
 * Encodes characters into an 8192-byte buffer with a CharsetEncoder and writes the buffer to an
 * OutputStream whenever it fills, on flush and on close. Raw bytes from write(byte[]) go into the
 * same buffer, so printer control codes stay in order with the encoded text around them.
 * Characters the encoder cannot consume yet are kept in pending and put in front of the next
 * write. close runs the encoder to end of input, drains its state and closes the stream. All
 * buffer work is guarded by one private lock object.
 */
package print.output;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

import encoding.Charsets;

final class EncodedWriter extends Writer {

    /**
     * Field initialisers run after super(new Object()) returns, so this holds that fresh object,
     * which Writer stored as its lock, not this writer.
     */
    private final Object lock = super.lock;
    private OutputStream stream;
    private CharsetEncoder encoder;
    private ByteBuffer buffer;
    /** Characters the encoder left unconsumed at the end of the last write, or null. */
    private CharBuffer pending;

    public EncodedWriter(OutputStream out, String charsetName) {
        this(out, Charsets.forName(charsetName).newEncoder());
    }
    
    public EncodedWriter(OutputStream stream, CharsetEncoder encoder) {
        super(new Object());
        this.stream = stream;
        this.encoder = encoder;
        // With REPLACE on both, malformed and unmappable characters are written as the encoder's
        // replacement bytes instead of raising errors.
        this.encoder.onMalformedInput(CodingErrorAction.REPLACE);
        this.encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        this.buffer = ByteBuffer.allocate(8192);
    }

    public void write(byte[] buf) throws IOException {
        this.write(buf, 0, buf.length);
    }

    /**
     * Copies in chunks: when count exceeds the free space, the free space is filled and the buffer
     * written out, repeating until the rest fits. Example: 10000 bytes into an empty buffer put
     * 8192, write them, then buffer the last 1808.
     */
    public void write(byte[] buf, int offset, int count) throws IOException {
        ensureOpen();
        synchronized (lock) {
            
            int k = 0;
            while (count > 0) {
                int remaining = buffer.remaining();
                if (count > remaining) {
                    if (remaining > 0) {
                        buffer.put(buf, offset + k, remaining);
                        k += remaining;
                        count -= remaining;
                    }
                    flushBuffer(false);
                }
                else {
                    buffer.put(buf, offset + k, count);
                    k += count;
                    count -= count;
                }
            }
        }
    }
    
    @Override
    public void write(char[] buffer, int offset, int count) throws IOException {
        CharBuffer cb = CharBuffer.wrap(buffer, offset, count);
        encodeChars(cb);
    }

    /**
     * Writes only the filled part of the buffer and empties it; with flush set it also flushes the
     * underlying stream.
     */
    private void flushBuffer(boolean flush) throws IOException {
        synchronized (lock) {
            ensureOpen();
            int pos = buffer.position();
            if (pos > 0) {
                ((Buffer) buffer).flip();
                stream.write(buffer.array(), buffer.arrayOffset(), pos);
                ((Buffer) buffer).clear();
            }
            if (flush) {
                stream.flush();
            }
        }
    }

    private void encodeChars(CharBuffer cb) throws IOException {
        ensureOpen();
        synchronized (lock) {
            if (pending != null) {
                CharBuffer joined = CharBuffer.allocate(pending.remaining() + cb.remaining());
                joined.put(pending).put(cb);
                ((Buffer) joined).flip();
                cb = joined;
                pending = null;
            }
            while (true) {
                // endOfInput is false, so a trailing partial sequence such as a lone high
                // surrogate is left in cb for the next write rather than replaced.
                CoderResult r = encoder.encode(cb, buffer, false);
                if (r.isOverflow()) {
                    flushBuffer(false);
                }
                else if (r.isError()) {
                    r.throwException();
                }
                else {
                    if (cb.hasRemaining()) {
                        pending = CharBuffer.allocate(cb.remaining());
                        pending.put(cb);
                        ((Buffer) pending).flip();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Called from close only: encodes pending with endOfInput true, then drains the encoder's
     * final state, writing the buffer out each time it fills.
     */
    private void finishEncoder() throws IOException {
        CharBuffer in = pending != null ? pending : CharBuffer.allocate(0);
        pending = null;
        CoderResult r;
        while ((r = encoder.encode(in, buffer, true)).isOverflow()) {
            flushBuffer(false);
        }
        if (r.isError()) {
            r.throwException();
        }
        while ((r = encoder.flush(buffer)).isOverflow()) {
            flushBuffer(false);
        }
        if (r.isError()) {
            r.throwException();
        }
    }

    private void ensureOpen() throws IOException {
        if (encoder == null) {
            throw new IOException("Writer is closed");
        }
    }

    @Override
    public void flush() throws IOException {
        flushBuffer(true);
    }

    @Override
    public void close() throws IOException {
        synchronized (lock) {
            if (encoder != null) {
                try {
                    finishEncoder();
                    flushBuffer(true);
                } finally {
                    stream.close();
                    stream = null;
                    encoder = null;
                    buffer = null;
                    pending = null;
                }
            }
        }
    }
}
