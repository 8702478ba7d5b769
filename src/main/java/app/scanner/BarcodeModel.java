package app.scanner;

import java.util.Locale;

/**
 * How an embedded scanner hands its codes to the app: by a broadcast intent, through a content
 * notification, or typed as keys (key wedge).
 */
public enum BarcodeModel {
	BROADCAST,
	CONTENT_NOTIFY,
	KEY_WEDGE;

	/**
	 * Unknown or empty names give the fallback.
	 */
	public static BarcodeModel parse(String value, BarcodeModel fallback) {
		if (value == null || value.length() == 0) return fallback;
		try {
			return valueOf(value.toUpperCase(Locale.US));
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}
}
