package usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

/**
 * Turns the asynchronous permission dialog into a blocking call. Calling it on the main thread
 * keeps onReceive from running until the wait times out.
 */
public final class PermissionReceiver extends BroadcastReceiver {

    private static final String ACTION_REQUEST_PERMISSION = "com.example.app.action.REQUEST_PERMISSION";

    private final Object lock = new Object();
    private Context context;
    private UsbManager usbManager;
    private IntentFilter filter;
    private boolean granted;
    private boolean answered;

    public PermissionReceiver(Context context, UsbManager usbManager) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        if (usbManager == null) {
            throw new IllegalArgumentException("UsbManager is null");
        }

        // The application context keeps the registration independent of any activity's lifetime.
        this.context = context.getApplicationContext();
        this.filter = new IntentFilter(ACTION_REQUEST_PERMISSION);
        this.usbManager = usbManager;
    }

    /**
     * Request permission to access a usb device.
     * 
     * @param usbDevice Device to request permission for.
     * @return True, if user has granted permission, false otherwise.
     * @throws InterruptedException If the thread is interrupted.
     */
    public boolean requestPermission(UsbDevice usbDevice) 
            throws InterruptedException {
        if (usbDevice == null) {
            return false;
        }

        // Reset for each request so an earlier grant or answer is not reused.
        granted = false;
        answered = false;

        // Registered only for the length of one request and unregistered in finally, even on
        // interruption.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, this.filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, this.filter);
        }

        try {
            usbManager.requestPermission(usbDevice, 
                    PendingIntent.getBroadcast(context, 0, createPermissionIntent(), PendingIntent.FLAG_MUTABLE));

            // Wait on the lock for the broadcast receiver to finish async job
            synchronized (lock) {
                // wait returns on notify or after 30 s, and is skipped when the answer came first;
                // hasPermission then confirms the grant with the system.
                if (!answered)
                    lock.wait(30000); // timeout after 30s
                
                return granted && usbManager.hasPermission(usbDevice);
            }
        } finally {
            context.unregisterReceiver(this);
        }
    }

    /*
     * Receives the result of a permission request.
     * 
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        // Intents with any other action are ignored.
        if (!filter.hasAction(action)) {
            return;
        }

        switch (action) {
            case ACTION_REQUEST_PERMISSION: {
                synchronized (lock) {
                    granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    answered = true;
                    lock.notify();
                }
                break;
            }
        }
    }

    /**
     * Request permission to access a usb accessory.
     * 
     * @param usbAccessory Accessory to request permission for.
     * @return True, if user has granted permission, false otherwise.
     * @throws InterruptedException If the thread is interrupted.
     */
    public boolean requestPermission(UsbAccessory usbAccessory) 
            throws InterruptedException {
        if (usbAccessory == null) {
            return false;
        }

        granted = false;
        answered = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, this.filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, this.filter);
        }

        try {
            usbManager.requestPermission(usbAccessory, 
                    PendingIntent.getBroadcast(context, 0, createPermissionIntent(), PendingIntent.FLAG_MUTABLE));

            // Wait on the lock for the broadcast receiver to finish async job
            synchronized (lock) {
                if (!answered)
                    lock.wait(30000); // timeout after 30s

                return granted && usbManager.hasPermission(usbAccessory);
            }
        } finally {
            context.unregisterReceiver(this);
        }
    }

    private Intent createPermissionIntent() {
        // The explicit package keeps the broadcast within this app.
        return new Intent(ACTION_REQUEST_PERMISSION).setPackage(context.getPackageName());
    }
}
