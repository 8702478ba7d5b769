package app;

import android.app.IntentService;
import android.content.Context;
import android.os.PowerManager;

/**
 * Holds a partial wake lock from onCreate to onDestroy, covering every queued intent handled in
 * between.
 */
@SuppressWarnings("unused")
public abstract class WakeLockIntentService extends IntentService {

    /**
     * The name of the power lock
     */
    private String name;

    /**
     * The power lock used by the service
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Creates a WakeLockIntentService with a specified name
     *
     * @param name The name of the service
     */
    public WakeLockIntentService(String name) {

        super(name);

        // Also used as the wake lock tag.
        this.name = name;
    }

    /**
     * Overrides the finalize method to ensure all the power locks are released
     *
     * @throws Throwable All exceptions are thrown
     */
    @Override
    protected void finalize() throws Throwable {

        try {

            // Releases the lock if onDestroy never did. The field is cleared so the lock isn't
            // released twice.
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }

        } finally {
            super.finalize();
        }
    }

    /**
     * Method is called when the service is first created
     */
    @Override
    public void onCreate() {

        super.onCreate();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU running while the screen may be off.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name);
        wakeLock.acquire();
    }

    /**
     * Method is called when the service is destroyed
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        // The field is cleared after release so the finalize check doesn't release the lock a
        // second time.
        if (wakeLock != null) {

            wakeLock.release();
            wakeLock = null;
        }
    }
}
