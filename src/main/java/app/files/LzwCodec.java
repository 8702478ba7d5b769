/*
 * Compresses and decompresses files with LZW coding, using codes 9 to 12 bits wide packed most
 * significant bit first. process opens buffered streams and runs either the encoder or the
 * decoder. The encoder grows a dictionary of prefix-code-plus-byte pairs found through a hash
 * table; the decoder rebuilds the same pairs from the code stream. Dictionary arrays, the current
 * code width and the bit buffers are instance fields reset by initTables at the start of each
 * call, so one instance must not run two calls at once. Cancellation is checked once per byte read
 * or code decoded.
 */
package app.files;

import android.support.v4.os.CancellationSignal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

public final class LzwCodec {

    private static final int MIN_BITS = 9;
    private static final int MAX_BITS = 12;
    private static final int TABLE_SIZE = 1 << MAX_BITS;
    private static final int MAX_CODE = TABLE_SIZE - 1;
    private static final int HASH_SIZE = TABLE_SIZE * 4; // must be power of 2
    /**
     * A marker above any 12-bit code (at most 4095), returned by readCode when input runs out, so
     * it can never clash with a real code.
     */
    private static final int END_OF_STREAM = 32767;
    private static final int FIRST_CODE = 256;

    /**
     * Entry n stands for the string of prefixCodes[n] followed by byte suffixChars[n]; codes below
     * 256 stand for single bytes.
     */
    private int[] prefixCodes;
    private int[] decodeStack;
    private int[] suffixChars;
    /**
     * Maps a hashed prefix-and-byte pair to its code, with -1 marking an empty slot; only the
     * encoder reads it.
     */
    private int[] hashTable;

    private int nextCode;
    private int codeBits;
    private int writeBitCount;
    private int readBitCount;
    private int writeBuffer;
    private int readBuffer;

    public void compress(String source, String dest, CancellationSignal progressListener) throws IOException {
        this.process(source, dest, progressListener, true);
    }

    public void decompress(String source, String dest, CancellationSignal progressListener) throws IOException {
        this.process(source, dest, progressListener, false);
    }

    private void initTables() {
        this.nextCode = FIRST_CODE;
        this.codeBits = MIN_BITS;
        this.writeBitCount = this.readBitCount = this.writeBuffer = this.readBuffer = 0;
        this.prefixCodes = new int[TABLE_SIZE];
        this.decodeStack = new int[TABLE_SIZE];
        this.suffixChars = new int[TABLE_SIZE];
        this.hashTable = new int[HASH_SIZE];
    }

    private void resetDictionary() {
        for (int i = 0, length = this.hashTable.length; i < length; i++) {
            this.hashTable[i] = -1;
        }
        this.nextCode = FIRST_CODE;
    }

    // ------------------------- DECODE -------------------------

    private int writeDecoded(OutputStream output, int code) throws IOException {
        // Walks the prefix chain pushing suffix bytes, then the root byte, and writes them in
        // reverse. If 258 is (257,'C') and 257 is ('A','B'), the stack holds C,B,A and ABC is
        // written. The root byte 'A' is returned as the string's first character.
        int count = 0;
        while (code >= FIRST_CODE) {
            decodeStack[count++] = suffixChars[code];
            code = prefixCodes[code];
        }
        decodeStack[count++] = code;
        while (--count >= 0) {
            output.write(decodeStack[count]);
        }
        return code;
    }

    @SneakyThrows
    private void decodeStream(InputStream input, OutputStream output, CancellationSignal progressListener) {
        int prevCode = this.readCode(input);
        if (prevCode == END_OF_STREAM) {
            return;
        }
        int curCode;
        int firstChar = this.writeDecoded(output, prevCode);

        while (true) {
            if (progressListener != null) {
                progressListener.throwIfCanceled();
            }
            curCode = this.readCode(input);
            if (curCode == END_OF_STREAM)
                break;

            // For a known code, the new entry is the previous string plus the first byte of the
            // current one.
            if (curCode < this.nextCode) { // code exists
                firstChar = this.writeDecoded(output, curCode);
                this.prefixCodes[this.nextCode] = prevCode;
                this.suffixChars[this.nextCode++] = firstChar;
            } else if (curCode == this.nextCode) {
                this.prefixCodes[this.nextCode] = prevCode;
                this.suffixChars[this.nextCode++] = firstChar;
                firstChar = this.writeDecoded(output, curCode);
            } else {
                throw new IOException("File is corrupted");
            }

            // After code 4095 is assigned, numbering restarts at 256 and later entries overwrite
            // the old ones.
            if (this.nextCode > MAX_CODE) {
                this.nextCode = FIRST_CODE;
            }

            prevCode = curCode;
        }
    }

    private int readCode(InputStream input) throws IOException {
        // The width grows as the table passes each power of two; a decoder at 512 entries reads
        // 10-bit codes.
        switch (this.nextCode) {
            case 256:
                this.codeBits = 9;
                break;
            case 512:
                this.codeBits = 10;
                break;
            case 1024:
                this.codeBits = 11;
                break;
            case 2048:
                this.codeBits = 12;
                break;
        }

        while (this.readBitCount < this.codeBits) {
            int c = input.read();
            if (c == -1) {
                return END_OF_STREAM;
            }
            this.readBuffer = this.readBuffer << 8 | c;
            this.readBitCount += 8;
        }
        this.readBitCount -= this.codeBits;
        // Bytes are appended on the right until enough bits are buffered. With 9-bit codes, two
        // bytes give 16 bits, 7 remain, and the code is the buffer shifted right 7 and masked to 9
        // bits.
        return this.readBuffer >>> this.readBitCount & (-1 >>> (32 - this.codeBits));
    }

    // ------------------------- END DECODE -------------------------

    // ------------------------- ENCODE -------------------------

    private void writeCode(OutputStream output, int i) throws IOException {
        // These cases sit one above readCode's because the decoder adds the entry for a code only
        // after reading the next one, so its nextCode trails the encoder's by one.
        switch (this.nextCode) {
            case 257:
                this.codeBits = 9;
                break;
            case 513:
                this.codeBits = 10;
                break;
            case 1025:
                this.codeBits = 11;
                break;
            case 2049:
                this.codeBits = 12;
                break;
        }

        // Codes are appended on the right and whole bytes leave from the top. Code 0x141 at 9 bits
        // with an empty buffer writes 0xA0 (write keeps the low 8 bits) and leaves 1 bit pending.
        // High bits shifted out of the int have already been written.
        this.writeBuffer = (this.writeBuffer << this.codeBits) | i;
        this.writeBitCount += this.codeBits;
        while (this.writeBitCount >= 8) {
            this.writeBitCount -= 8;
            output.write(this.writeBuffer >>> this.writeBitCount);
        }
    }

    @SneakyThrows
    private void encodeStream(InputStream input, OutputStream output, CancellationSignal progressListener) {
        int curCode, hashIndex, posCode, entryCode;

        this.resetDictionary();

        posCode = input.read();
        if (posCode == -1) {
            return;
        }

        while (true) {
            if (progressListener != null) {
                progressListener.throwIfCanceled();
            }
            curCode = input.read();
            // At end of input the pending string's code is written, and any leftover bits are
            // left-aligned into one final byte padded with zeros.
            if (curCode == -1) {
                this.writeCode(output, posCode);
                if (this.writeBitCount > 0) {
                    output.write(this.writeBuffer << (8 - this.writeBitCount));
                }
                return;
            }

            // Byte 'A' (65) after prefix 65 hashes to (520 ^ 66) & 16383 = 586.
            hashIndex = (posCode << 3 ^ curCode) & (HASH_SIZE - 1);
            entryCode = this.hashTable[hashIndex];
            if (entryCode != -1 && (this.prefixCodes[entryCode] != posCode || this.suffixChars[entryCode] != curCode)) { // same index, different keys
                // probe a second slot
                hashIndex = ((hashIndex + 8191) & (HASH_SIZE - 1));
                entryCode = this.hashTable[hashIndex];
            }

            // A match extends the current string. Otherwise posCode is emitted, the pair becomes
            // entry nextCode in the probed slot, and matching restarts from curCode.
            if (entryCode != -1 && this.prefixCodes[entryCode] == posCode && this.suffixChars[entryCode] == curCode) {
                posCode = entryCode;
            } else {
                this.writeCode(output, posCode);
                this.prefixCodes[this.nextCode] = posCode;
                this.suffixChars[this.nextCode] = curCode;
                this.hashTable[hashIndex] = this.nextCode++;
                if (this.nextCode > MAX_CODE) { // dictionary full
                    this.resetDictionary();
                }
                posCode = curCode;
            }
        }
    }

    // ------------------------- END ENCODE -------------------------

    @SneakyThrows
    private void process(String source, String dest, CancellationSignal progressListener, boolean encode) {
        // Empty paths are rejected, but a missing source file returns quietly without creating
        // dest.
        if (source == null || source.length() == 0) {
            throw new IllegalArgumentException("From is null or empty");
        } else if (dest == null || dest.length() == 0) {
            throw new IllegalArgumentException("To is null or empty");
        }

        File inFile = new File(source);
        if (!inFile.exists()) {
            return;
        }

        File outFile = new File(dest);

        InputStream i = null;
        OutputStream o = null;
        try {
            File dest_dir = outFile.getParentFile();
            if (dest_dir != null) {
                if (!dest_dir.exists()) {
                    dest_dir.mkdirs();
                }
            }

            // Tables are rebuilt for every call, so no dictionary state carries over between
            // files.
            this.initTables();

            i = new BufferedInputStream(new FileInputStream(inFile));
            o = new BufferedOutputStream(new FileOutputStream(outFile));

            if (encode) {
                this.encodeStream(i, o, progressListener);
            } else {
                this.decodeStream(i, o, progressListener);
            }
            // Flushing here pushes out the buffered bytes, including the final padded byte, before
            // the streams are closed.
            o.flush();
        } finally {
            if (i != null)
                try {
                    i.close();
                } catch (IOException ignored) {
                }
            if (o != null)
                try {
                    o.close();
                } catch (IOException ignored) {
                }
        }
    }

}
