package app.scanner;

import java.util.Locale;

/**
 * A single scan closes the camera preview; constant scanning keeps it open for the next code.
 */
public enum ScanMode {
	SINGLE,
	CONSTANT;

	/**
	 * Unknown or empty names give the fallback.
	 */
	public static ScanMode parse(String value, ScanMode fallback) {
		if (value == null || value.length() == 0) return fallback;
		try {
			return valueOf(value.toUpperCase(Locale.US));
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}
}
