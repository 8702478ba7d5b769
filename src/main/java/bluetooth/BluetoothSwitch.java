package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Switches the Bluetooth adapter on or off and waits for the system to report the new state.
 */
public final class BluetoothSwitch extends BroadcastReceiver {

    private static final long TIMEOUT = 15000;

    private Context context;
    private BluetoothAdapter adapter;

    public BluetoothSwitch(Context context, BluetoothAdapter adapter) {
        this.context = context.getApplicationContext();
        this.adapter = adapter;
    }

    /**
     * Sets the adapter state and blocks until it is reached.
     *
     * @param enabled True to switch Bluetooth on, false to switch it off.
     * @return True if the state was reached, false on timeout or without an adapter.
     */
    public boolean setEnabled(boolean enabled) throws InterruptedException {
        if (adapter == null) {
            return false;
        }
        if (adapter.isEnabled() == enabled) {
            return true;
        }

        context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        try {
            synchronized (this) {
                if (!(enabled ? adapter.enable() : adapter.disable())) {
                    return false;
                }

                final long end = System.currentTimeMillis() + TIMEOUT;
                long left;
                while (adapter.isEnabled() != enabled && (left = end - System.currentTimeMillis()) > 0) {
                    wait(left);
                }
            }
        } finally {
            context.unregisterReceiver(this);
        }

        return adapter.isEnabled() == enabled;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (this) {
            notifyAll();
        }
    }
}
