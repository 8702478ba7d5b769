/*
 * Process-wide Application that holds a static instance and defers its setup until the user's
 * storage is unlocked. Setup chains this object in as the default uncaught-exception handler and
 * applies the stored theme and font scale through a ThemeFontScaleCallbacks registered for every
 * activity. When the user is still locked at creation, a broadcast receiver waits for the unlock
 * and then runs initialize. Configuration changes reapply the stored font scale so a system change
 * does not override it.
 */
package app;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.os.UserManagerCompat;
import android.support.v7.app.AppCompatDelegate;

import content.SettingsStore;

import data.AppDatabase;

import app.util.Analytics;
import app.util.FileLogger;

public final class AppApplication extends Application implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler previousExceptionHandler;
    private ThemeFontScaleCallbacks fontScaleCallbacks;
    /**
     * Set in onCreate; null before that.
     */
    private static AppApplication instance;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public static AppApplication getInstance() { return instance; }

    /**
     * Null until initialize has run, which can be after the user unlocks.
     */
    public ThemeFontScaleCallbacks getFontScaleCallbacks() {
        return fontScaleCallbacks;
    }

    public void initialize() {

        // The prior handler is captured before being replaced so uncaughtException can pass each
        // crash on.
        previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        Analytics.initialize(this);

        SettingsStore appSettings = new SettingsStore(this);
        fontScaleCallbacks = new ThemeFontScaleCallbacks(this);
        // Applied before registration, while no activity is tracked, so nothing is recreated here.
        fontScaleCallbacks.setThemeMode(appSettings.getTheme());
        fontScaleCallbacks.setFontScale(appSettings.getFontScale());
        registerActivityLifecycleCallbacks(fontScaleCallbacks);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Skipped until the user is unlocked, matching the deferred initialize.
        if (!UserManagerCompat.isUserUnlocked(this))
            return;

        SettingsStore appSettings = new SettingsStore(this);

        // Stored as a percentage, so 115 becomes 1.15; zero or less leaves the system scale
        // untouched.
        float newScale = appSettings.getFontScale() / 100.0f;
        if (newScale > 0.0f && newConfig.fontScale != newScale) {

            // Changes go to a copy, leaving the passed configuration as the framework delivered
            // it.
            Configuration updatedConfig = new Configuration(newConfig);
            updatedConfig.fontScale = newScale;
            getResources().updateConfiguration(updatedConfig, null);
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        instance = this;

        // While the user is still locked, setup waits for ACTION_USER_UNLOCKED.
        if (!UserManagerCompat.isUserUnlocked(this)) {

            UserUnlockReceiver receiver = new UserUnlockReceiver();
            registerReceiver(receiver, receiver.filter);

        } else
            initialize();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        // Failures while logging or closing are swallowed so the finally block still reaches the
        // previous handler.
        try {

            FileLogger.logError(ex);       // Log exception

            // Close local database
            AppDatabase.getInstance().close();

        } catch (Exception ignore) {

        } finally {

            // Call previous handler
            if (previousExceptionHandler != null)
                previousExceptionHandler.uncaughtException(thread, ex);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static final class UserUnlockReceiver extends BroadcastReceiver {

        public final IntentFilter filter;

        public UserUnlockReceiver() {
            filter = new IntentFilter(Intent.ACTION_USER_UNLOCKED);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null)
                return;

            String action = intent.getAction();
            if (!filter.hasAction(action))
                return;

            if (Intent.ACTION_USER_UNLOCKED.equals(action)) {

                AppApplication app = getInstance();
                // Unregistering before initialize makes setup run for the first unlock broadcast
                // only.
                app.unregisterReceiver(this);
                app.initialize();
            }
        }
    }
}
