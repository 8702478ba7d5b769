/*
 * Schedules an alarm through the most precise AlarmManager call the running API level offers; the
 * idle-aware variant falls back to the exact one, and that falls back to plain set.
 */
package app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

@SuppressWarnings({"unused", "SameParameterValue"})
public final class AlarmUtils {

    public static void setExactCompat(AlarmManager alarmManager, int type, long triggerAtMillis,
                                    PendingIntent operation) {

        // Before KitKat setExact does not exist, so set is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(type, triggerAtMillis, operation);
        else
            alarmManager.set(type, triggerAtMillis, operation);
    }

    public static void setExactAllowWhileIdleCompat(AlarmManager alarmManager, int type, long triggerAtMillis,
                                    PendingIntent operation) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
        else
            setExactCompat(alarmManager, type, triggerAtMillis, operation);
    }
}
