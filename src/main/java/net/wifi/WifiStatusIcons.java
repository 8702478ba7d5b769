package net.wifi;

import android.net.wifi.p2p.WifiP2pDevice;

/**
 * Image levels of the Wi-Fi Direct peer icon.
 */
public final class WifiStatusIcons {

    /**
     * Returns the peer's status (WifiP2pDevice.CONNECTED, INVITED, FAILED, AVAILABLE or
     * UNAVAILABLE) as the icon level.
     */
    public static int levelFor(WifiP2pDevice device) {
        return device != null ? device.status : WifiP2pDevice.UNAVAILABLE;
    }
}
