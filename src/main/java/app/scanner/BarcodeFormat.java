package app.scanner;

import java.util.Locale;

/**
 * Barcode symbologies, each with its Play services vision format flag.
 */
public enum BarcodeFormat {
	CODE_128(1),
	CODE_39(2),
	CODE_93(4),
	CODABAR(8),
	DATA_MATRIX(16),
	EAN_13(32),
	EAN_8(64),
	ITF(128),
	QR_CODE(256),
	UPC_A(512),
	UPC_E(1024),
	PDF417(2048),
	AZTEC(4096);

	/**
	 * The formats merchandise codes use; the default set of the scanner settings.
	 */
	public static final BarcodeFormat[] PRODUCT_FORMATS = { EAN_13, EAN_8, UPC_A, UPC_E };

	private final int visionFormat;

	BarcodeFormat(int visionFormat) {
		this.visionFormat = visionFormat;
	}

	public int toVisionFormat() {
		return visionFormat;
	}

	/**
	 * Null for a flag no format has.
	 */
	public static BarcodeFormat fromVisionFormat(int format) {
		for (BarcodeFormat value : values())
			if (value.visionFormat == format) return value;
		return null;
	}

	/**
	 * Unknown or empty names give the fallback.
	 */
	public static BarcodeFormat parse(String value, BarcodeFormat fallback) {
		if (value == null || value.length() == 0) return fallback;
		try {
			return valueOf(value.toUpperCase(Locale.US));
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}
}
