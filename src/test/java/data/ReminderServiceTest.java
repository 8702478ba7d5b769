/*
 * Drives one reminder through its whole life on Robolectric. A plan row with a reminder date two
 * days ahead is synced by ReminderScheduler, and the service intent that sync starts is handled by
 * ReminderService to set an alarm. The alarm's saved intent is handled to post the notification,
 * and the notification's single action intent is handled to snooze it. The reminders provider is
 * then read back through QueryUtils, once after the snooze and once after the date is cleared.
 * Every service call goes through onHandleIntent on the test thread, so each step has finished
 * before the next assertion.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import content.QueryUtils;
import content.ReminderScheduler;
import content.RemindersContract;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Reminders: a plan entry with a reminder sets an alarm, the alarm posts the notification and
 * its snooze action moves the reminder by an hour.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderServiceTest {

    @Test
    public void reminderAlarmPostsTheNotificationAndSnoozeMovesItByAnHour() {
        final Context context = RuntimeEnvironment.getApplication();
        // AppDatabase is a shared instance, and openDefault must run before the inserts below.
        final AppDatabase db = AppDatabase.getInstance();
        db.openDefault(context);
        db.execute("INSERT INTO zadania (id, nazwa) VALUES (?, ?)", "Z1", "Call the shop");
        // The date is now plus 2 × 86400000 ms, two days ahead, formatted in local time with
        // seconds, so the alarm check below can demand more than one day of lead.
        db.execute("INSERT INTO plan (idzadania, dataprzypomnienia) VALUES (?, ?)", "Z1",
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 2 * 86400000L)));

        ReminderScheduler.syncReminders(context, db, "Z1");
        // syncReminders does not set the alarm itself; it starts a service, and the started intent
        // is taken from the application shadow and replayed.
        final Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Building the service through Robolectric gives it a context, and onHandleIntent is then
        // called directly, so the work runs synchronously.
        final ReminderService service = Robolectric.buildService(ReminderService.class, set).create().get();
        service.onHandleIntent(set);

        final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The trigger must be later than now plus one day. The stored date is two days out, so a
        // trigger near now would mean the date was not used.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 86400000L);

        // The alarm fires: one notification with the Snooze action.
        service.onHandleIntent(shadowOf(alarm.operation).getSavedIntent());
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        final Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The notification must be on the "reminder" channel and carry exactly one action, which
        // the snooze step below uses.
        assertEquals("reminder", notification.getChannelId());
        assertEquals(1, notification.actions.length);
        // Android 12+ refuses a pending intent without a mutability flag
        assertTrue(shadowOf(alarm.operation).isImmutable() && shadowOf(notification.contentIntent).isImmutable()
            && shadowOf(notification.actions[0].actionIntent).isImmutable());

        // Taken just before the snooze to bound the new trigger. For before = T, the trigger must
        // fall after T + 3,480,000 ms and no later than T + 3,600,000 ms.
        final long before = System.currentTimeMillis();
        service.onHandleIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        // Snoozing removes the posted notification.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        // The last argument, 0L, is the value the final assertion expects once the reminder row is
        // gone.
        final long trigger = QueryUtils.queryLong(context.getContentResolver(), RemindersContract.remindersUri,
            new String[] {"trigger"}, null, null, null, 0L);
        assertTrue(trigger > before + 58 * 60000L && trigger <= before + 60 * 60000L);

        // Clearing the reminder date and syncing again takes the reminder out of the index.
        db.execute("UPDATE plan SET dataprzypomnienia = NULL");
        // Syncing the same task id again must drop the row rather than keep the snoozed trigger.
        ReminderScheduler.syncReminders(context, db, "Z1");
        assertEquals(0L, QueryUtils.queryLong(context.getContentResolver(), RemindersContract.remindersUri,
            new String[] {"trigger"}, null, null, null, 0L));
    }
}
