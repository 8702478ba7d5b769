/*
 * Tests the LZW codec through files: each helper writes the input bytes to a fresh temporary file,
 * runs LzwCodec from that path to a sibling output path, and reads the output back. The compress
 * helper passes on an optional cancellation signal, while decompress always passes null. The tests
 * pin the exact bit layout for a two-byte input, check a round trip over a large generated table,
 * and check that a signal cancelled beforehand stops the job.
 */
package app.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.os.CancellationSignal;
import android.support.v4.os.OperationCanceledException;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The exchange files travel LZW-packed: 9 to 12-bit codes, high bit first, dictionary restarted
 * after code 4095.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LzwCodecTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private byte[] compress(byte[] data, CancellationSignal signal) throws Exception {
        File source = folder.newFile();
        // The output name is derived from the unique temporary file, so repeated calls in one test
        // never overwrite each other's results.
        File packed = new File(folder.getRoot(), source.getName() + ".lzw");
        Files.write(source.toPath(), data);
        new LzwCodec().compress(source.getPath(), packed.getPath(), signal);
        return Files.readAllBytes(packed.toPath());
    }

    private byte[] decompress(byte[] packed) throws Exception {
        File source = folder.newFile();
        File unpacked = new File(folder.getRoot(), source.getName() + ".out");
        Files.write(source.toPath(), packed);
        new LzwCodec().decompress(source.getPath(), unpacked.getPath(), null);
        return Files.readAllBytes(unpacked.toPath());
    }

    @Test
    public void writesNineBitCodesHighBitFirst() throws Exception {
        // 'A' (65) and 'B' (66) as 9-bit codes: 001000001 001000010, zero-padded to 3 bytes.
        assertArrayEquals(new byte[] { 0x20, (byte) 0x90, (byte) 0x80 },
                compress("AB".getBytes("US-ASCII"), null));
        // Decoding the same three bytes must give back exactly "AB", so the six padding bits in
        // the last byte have to be ignored.
        assertArrayEquals("AB".getBytes("US-ASCII"), decompress(new byte[] { 0x20, (byte) 0x90, (byte) 0x80 }));
        // An empty file must round trip to an empty file, not to a padding byte or a failure.
        assertEquals(0, decompress(compress(new byte[0], null)).length);
    }

    @Test
    public void roundTripRestoresATableFileAcrossDictionaryRestarts() throws Exception {
        // Tab-separated rows as in a .ppc file, long enough to fill the dictionary many times.
        StringBuilder rows = new StringBuilder();
        // The fixed seed makes the rows identical on every run, so the compression ratio checked
        // below is stable.
        Random random = new Random(7);
        for (int i = 0; i < 20000; i++) {
            rows.append(i).append("\tTOWAR ").append(random.nextInt(5000)).append("\tszt\t")
                    .append(random.nextInt(100000) / 100.0).append("\r\n");
        }
        byte[] original = rows.toString().getBytes("windows-1250");

        byte[] packed = compress(original, null);

        // Requires better than 2:1 compression on this repetitive table text.
        assertTrue(packed.length < original.length / 2);
        assertArrayEquals(original, decompress(packed));
    }

    @Test(expected = OperationCanceledException.class)
    public void cancelledSignalStopsTheJob() throws Exception {
        CancellationSignal signal = new CancellationSignal();
        // The signal is cancelled before the call, so compress must check it and throw
        // OperationCanceledException; the test fails if compress finishes normally.
        signal.cancel();
        compress("ABABABAB".getBytes("US-ASCII"), signal);
    }
}
