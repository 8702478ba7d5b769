package app.scanner;

import java.util.ArrayList;

import connection.ConnectionType;

/**
 * Barcode scanner settings, as SettingsStore reads them.
 */
public final class BarcodeSettings {
	public ConnectionType connectionType;
	public BarcodeModel model;
	/** Key code that starts a scan (key wedge). */
	public int triggerKey;
	/** Key code that ends a code (key wedge). */
	public int endKey;
	/** Milliseconds between keys of one code. */
	public int keyTimeout;
	public ActionType action;
	public ScanMode mode;
	public boolean invertColors;
	public boolean scanSound;
	public boolean scanVibrate;
	public final ArrayList<BarcodeFormat> formats = new ArrayList<>();
}
