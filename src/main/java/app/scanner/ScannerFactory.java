package app.scanner;

import android.content.Context;

/**
 * Creates the scanner back end the barcode settings name: the camera for the APPLICATION
 * interface, and for an EMBEDDED scanner the back end of its model. Null when no scanner is set.
 */
public final class ScannerFactory {
	public static ScannerBase create(Context context, BarcodeSettings prefs) {
		if (prefs.connectionType == null)
			return null;
		switch (prefs.connectionType) {
			case APPLICATION:
				return new CameraScanner(context, prefs);
			case EMBEDDED:
				if (prefs.model == null)
					return null;
				switch (prefs.model) {
					case BROADCAST:
						return new BroadcastScanner(context, prefs);
					case CONTENT_NOTIFY:
						return new ContentNotifyScanner(context, prefs);
					case KEY_WEDGE:
						return new KeyWedgeScanner(context, prefs);
				}
				return null;
			default:
				return null;
		}
	}
}
