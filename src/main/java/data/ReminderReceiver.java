/*
 * Reacts to boot, time, time-zone and package-replaced broadcasts by showing or rescheduling
 * reminders through ReminderScheduler. Static fields remember, for the life of the process,
 * whether boot handling already ran, the last seen 24-hour setting and the last time zone id, and
 * later broadcasts are compared against them.
 */
package data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import content.ReminderScheduler;

import java.util.TimeZone;

import app.util.FileLogger;

public final class ReminderReceiver extends BroadcastReceiver {

    private static boolean booted;
    private static boolean is24HourFormat;
    private static String timeZoneId;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        switch (action) {
            case Intent.ACTION_LOCKED_BOOT_COMPLETED:
            case "android.intent.action.QUICKBOOT_POWERON":
            case "com.htc.intent.action.QUICKBOOT_POWERON":
            case "com.mayer.esale2.action.PACKAGE_STARTED":
            // Several boot-like actions land here; the booted flag lets only the first of them per
            // process record the clock format and time zone and show reminders.
            case Intent.ACTION_BOOT_COMPLETED: {
                if (booted) {
                    break;
                }
                booted = true;
                is24HourFormat = android.text.format.DateFormat.is24HourFormat(context);
                timeZoneId = TimeZone.getDefault().getID();
                // The package-start action is not a system boot, so it is not logged.
                if (!"com.mayer.esale2.action.PACKAGE_STARTED".equals(action)) {
                    FileLogger.log("System boot completed; locked = " + !android.support.v4.os.UserManagerCompat.isUserUnlocked(context));
                }
                ReminderScheduler.showReminders(context);
                break;
            }
            case Intent.ACTION_TIME_CHANGED: {
                boolean is24Hour = android.text.format.DateFormat.is24HourFormat(context);
                // A change of the clock format alone does not require rescheduling
                if (is24Hour != is24HourFormat) {
                    is24HourFormat = is24Hour;
                    break;
                }
                // A time change that arrives before boot handling has run is ignored.
                if (booted) {
                    ReminderScheduler.startSetReminders(context);
                }
                break;
            }
            case Intent.ACTION_TIMEZONE_CHANGED: {
                String id = intent.getStringExtra("time-zone");
                String previousId = timeZoneId;
                if (id == null || id.equals(previousId)) {
                    break;
                }
                timeZoneId = id;
                // A new id whose rules equal the old zone's needs no rescheduling, only the stored
                // id is updated; with no previous id this check is skipped.
                if (previousId != null && TimeZone.getTimeZone(id).hasSameRules(TimeZone.getTimeZone(previousId))) {
                    break;
                }
                if (booted) {
                    ReminderScheduler.startSetReminders(context);
                }
                break;
            }
            // Reschedules even before boot handling has run.
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                ReminderScheduler.startSetReminders(context);
                break;
        }
    }
}
