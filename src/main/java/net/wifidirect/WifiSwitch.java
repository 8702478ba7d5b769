package net.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

/**
 * Switches Wi-Fi on or off and waits for the system to report the new state.
 */
public final class WifiSwitch extends BroadcastReceiver {

    private static final long TIMEOUT = 15000;

    private Context context;
    private WifiManager wifiManager;
    private int awaitedState;

    public WifiSwitch(Context context) {
        this.context = context.getApplicationContext();
        this.wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Sets the Wi-Fi state and blocks until it is reached.
     *
     * @param enabled True to switch Wi-Fi on, false to switch it off.
     * @return True if the state was reached, false on timeout or when Wi-Fi is not available.
     */
    public boolean setEnabled(boolean enabled) throws InterruptedException {
        if (wifiManager == null) {
            return false;
        }

        awaitedState = enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED;
        if (wifiManager.getWifiState() == awaitedState) {
            return true;
        }

        context.registerReceiver(this, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        try {
            synchronized (this) {
                if (!wifiManager.setWifiEnabled(enabled)) {
                    return false;
                }

                final long end = System.currentTimeMillis() + TIMEOUT;
                long left;
                while (wifiManager.getWifiState() != awaitedState && (left = end - System.currentTimeMillis()) > 0) {
                    wait(left);
                }
            }
        } finally {
            context.unregisterReceiver(this);
        }

        return wifiManager.getWifiState() == awaitedState;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (this) {
            notifyAll();
        }
    }
}
