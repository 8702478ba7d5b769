/*
 * Keeps a list of live activities from lifecycle callbacks and applies night mode and font scale
 * process-wide. Every tracked activity is recreated only when the applied value actually changes,
 * so each screen redraws with the new setting.
 */
package app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.List;

public final class ThemeFontScaleCallbacks implements Application.ActivityLifecycleCallbacks {

    private Context context;
    /**
     * Activities created and not yet destroyed, in creation order.
     */
    private ArrayList<Activity> activities;

    @SuppressWarnings("ConstantConditions")
    ThemeFontScaleCallbacks(Context context) {

        if (context == null)
            throw new IllegalArgumentException("Context is null");

        this.context = context;
        activities = new ArrayList<>(6);
    }

    public void setThemeMode(String mode) {

        // "DEFAULT" and unknown values keep -1
        int nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        if (mode != null) {

            switch (mode) {
                case "LIGHT":
                    nightMode = AppCompatDelegate.MODE_NIGHT_NO;
                    break;
                case "DARK":
                    nightMode = AppCompatDelegate.MODE_NIGHT_YES;
                    break;
                case "AUTO":
                    nightMode = AppCompatDelegate.MODE_NIGHT_AUTO;
                    break;
                default:
                    break;
            }
        }

        // An unchanged mode returns before recreating anything.
        if (AppCompatDelegate.getDefaultNightMode() == nightMode)
            return;

        AppCompatDelegate.setDefaultNightMode(nightMode);
        recreateActivities();
    }

    /**
     * Takes a percentage, so 120 gives 1.2, while zero or less falls back to the system-wide font
     * scale, undoing a previous override.
     */
    public void setFontScale(int fontScale) {

        float scale;
        if (fontScale > 0)
            scale = fontScale / 100.0f;
        else
            scale = Resources.getSystem().getConfiguration().fontScale;

        Resources resources = context.getResources();

        Configuration conf = resources.getConfiguration();
        // Exact float comparison; an equal scale skips both the update and recreation.
        if (conf.fontScale == scale)
            return;

        // A copy is edited and handed to updateConfiguration rather than changing the object
        // returned by getConfiguration.
        conf = new Configuration(conf);
        conf.fontScale = scale;

        resources.updateConfiguration(conf, null);
        recreateActivities();
    }

    private void recreateActivities() {

        if (activities.isEmpty())
            return;

        // Iterating over a copy keeps the loop apart from the adds and removes that recreation
        // triggers through these callbacks.
        List<Activity> oldActivities = new ArrayList<>(activities);
        for (Activity activity : oldActivities)
            activity.recreate();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        // Paired with the removal in onActivityDestroyed; the other callbacks need no tracking.
        activities.add(activity);
    }
    
    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        activities.remove(activity);
    }
}
