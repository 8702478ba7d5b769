package app.scanner;

import java.util.Locale;

/**
 * What a scanned merchandise code does: store the line at once, or open its dialog.
 */
public enum ActionType {
	STORE,
	OPEN;

	/**
	 * Unknown or empty names give the fallback.
	 */
	public static ActionType parse(String value, ActionType fallback) {
		if (value == null || value.length() == 0) return fallback;
		try {
			return valueOf(value.toUpperCase(Locale.US));
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}
}
