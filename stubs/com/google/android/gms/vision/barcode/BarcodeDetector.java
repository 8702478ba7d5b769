/*
 * Stand-in for Google Play services vision's BarcodeDetector (play-services-vision), which no
 * registry here serves. Only the members the app calls. Frames are decoded for real by ZXing
 * (com.google.zxing:core) from their grey (Y) plane; a found code is item 0 of the result.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class BarcodeDetector extends Detector<Barcode> {

    /** Vision format flags (1, 2, 4, ...) in bit order, with their ZXing formats. */
    private static final BarcodeFormat[] FORMATS = {
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8, BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC };

    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector(int formats) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        List<BarcodeFormat> possible = new ArrayList<>();
        for (int i = 0; i < FORMATS.length; i++)
            if ((formats & (1 << i)) != 0)
                possible.add(FORMATS[i]);
        // 0 is ALL_FORMATS
        if (!possible.isEmpty())
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> result = new SparseArray<>();
        ByteBuffer buffer = frame.getGrayscaleImageData();
        Frame.Metadata metadata = frame.getMetadata();
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        if (buffer == null || !buffer.hasArray() || buffer.array().length < width * height)
            return result;
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(buffer.array(), width, height,
                0, 0, width, height, false);
        try {
            Result decoded = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Barcode barcode = new Barcode();
            barcode.rawValue = decoded.getText();
            barcode.format = toFlag(decoded.getBarcodeFormat());
            // This stub returns at most one code per frame, under key 0, and never reads the
            // frame's rotation, unlike the vision library's detector, which can return several
            // codes from one frame.
            result.put(0, barcode);
        } catch (ReaderException e) {
            // Nothing found in this frame
        } finally {
            reader.reset();
        }
        return result;
    }

    private static int toFlag(BarcodeFormat format) {
        for (int i = 0; i < FORMATS.length; i++)
            if (FORMATS[i] == format)
                return 1 << i;
        return 0;
    }

    public static class Builder {
        private int formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
