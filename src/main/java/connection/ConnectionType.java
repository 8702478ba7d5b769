package connection;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * NONE, EMBEDDED, NETWORK and APPLICATION need no hardware feature, so isAvailable always reports
 * them as available.
 */
public enum ConnectionType {

    /** No connection. */
    NONE,
    /**
     * Embedded connection.
     */
    EMBEDDED,
    /** Connection over network. */
    NETWORK,

    /**
     * Connection over wifi direct.
     * 
     * @see WifiP2pManager
     */
    WIFI_DIRECT,

    /**
     * Connection over bluetooth.
     * 
     * @see BluetoothManager
     */
    BLUETOOTH,

    /**
     * Connection over USB.
     * 
     * @see UsbManager
     */
    USB,
    APPLICATION;

    /**
     * Parses a connection type name, falling back to the default type on a null, empty or
     * unknown value.
     */
    public static ConnectionType parse(String value, ConnectionType defaultType) {
        // Null and empty are checked first because valueOf throws NullPointerException on null,
        // which the catch below would not handle.
        if (value != null && value.length() != 0) {
            try {
                // valueOf matches the constant name exactly and case-sensitively, so "usb" falls
                // back to defaultType.
                return ConnectionType.valueOf(value);
            } catch (IllegalArgumentException ex) {
                return defaultType;
            }
        }

        return defaultType;
    }

    /**
     * Check if connection type is available on this device.
     * 
     * @return True if available, false otherwise.
     */
    public boolean isAvailable(Context context) {
        switch (this) {
            case WIFI_DIRECT:
                return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);
            case BLUETOOTH:
                return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
            case USB: {
                final PackageManager packageManager = context.getPackageManager();

                // USB counts as available when the device can act as either a USB host or an
                // accessory.
                return packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
                        || packageManager.hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY);
            }
            default:
                return true;
        }
    }
}
