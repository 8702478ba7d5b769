/*
 * Runs reminder work on an intent service: SET schedules one exact alarm for the earliest future
 * reminder trigger, SHOW posts notifications for due reminders, and SNOOZE moves a batch an hour
 * ahead. Reminders live in a content provider with a nullable trigger time in milliseconds;
 * showing a reminder clears its trigger, snoozing sets a new one, and SHOW and SNOOZE both end
 * with scheduleAlarm so the alarm follows the next pending trigger. The static notificationId
 * counter gives each posted notification and its snooze PendingIntent a distinct id.
 */
package data;

import activities.MainActivity;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;

import app.AlarmUtils;
import app.WakeLockIntentService;

import com.mayer.esale2.R;

import content.QueryUtils;
import content.RemindersContract;

import app.files.FileNames;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import app.util.FileLogger;
import app.util.ParcelUtils;

public final class ReminderService extends WakeLockIntentService {

    private static final String TAG = ReminderService.class.getSimpleName();

    /**
     * Serves only as the set of accepted actions; onHandleIntent drops any intent whose action is
     * not listed.
     */
    private IntentFilter filter = new IntentFilter();
    /**
     * Shared across instances and only incremented, so ids are unique within one process; it
     * restarts at 1 when the process is recreated.
     */
    private static int notificationId = 1;

    {
        filter.addAction("esale.intent.action.reminder.SET");
        filter.addAction("esale.intent.action.reminder.SHOW");
        filter.addAction("esale.intent.action.reminder.SNOOZE");
    }

    public ReminderService() {
        super(TAG);
    }

    private ReminderBatch loadOverdueReminders() {
        ReminderBatch result = null;
        Cursor cursor = null;
        ContentResolver cr = getContentResolver();
        try {
            // Overdue means a trigger earlier than now; strftime('%s','now') gives seconds, so
            // multiplying by 1000 compares in the same milliseconds as the stored trigger. Returns
            // null rather than an empty batch when nothing matches.
            cursor = cr.query(RemindersContract.remindersUri,
                    new String[] {"_id", "database", "message"},
                    "trigger IS NOT NULL AND trigger < CAST(strftime('%s', 'now') * 1000 AS INTEGER)", null, "priority ASC");
            if (cursor != null && cursor.getCount() > 0) {
                result = new ReminderBatch();
                while (cursor.moveToNext()) {
                    result.reminders.add(new Reminder(cursor));
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    private ReminderBatch loadNextReminders() {
        // Takes the smallest trigger at or after now; 0 is the fallback when there is none, and
        // the early return turns that into null.
        long nextTrigger = QueryUtils.queryLong(getContentResolver(), RemindersContract.remindersUri,
                new String[] {"min(trigger)"}, "trigger IS NOT NULL AND trigger >= CAST(strftime('%s', 'now') * 1000 AS INTEGER)", (String[]) null, (String) null, 0L);
        if (nextTrigger == 0) return null;

        ReminderBatch result = null;
        Cursor cursor = null;
        ContentResolver cr = getContentResolver();
        try {
            // Loads every reminder sharing that exact trigger, so reminders set for the same
            // moment fire in one batch, ordered by priority.
            cursor = cr.query(RemindersContract.remindersUri,
                    new String[]{"_id", "database", "message"},
                    "trigger = " + nextTrigger, null, "priority ASC");
            if (cursor != null && cursor.getCount() > 0) {
                result = new ReminderBatch();
                result.trigger = nextTrigger;
                while (cursor.moveToNext()) {
                    result.reminders.add(new Reminder(cursor));
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    public void snoozeReminders(ReminderBatch snoozedReminders, int notificationId) {
        // The notification is cancelled even when the batch turns out to be empty.
        android.support.v4.app.NotificationManagerCompat.from(this).cancel(TAG, notificationId);
        if (snoozedReminders == null || snoozedReminders.reminders == null || snoozedReminders.reminders.isEmpty()) return;

        // Postpone the reminders by an hour, rounded to the full minute
        Calendar cal = Calendar.getInstance();
        // For example, snoozing at 10:15:42.500 yields a trigger of 11:15:00.000.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MINUTE, 60);
        ContentResolver cr = getContentResolver();
        ContentValues cv = new ContentValues(1);
        cv.put("trigger", cal.getTimeInMillis());
        ArrayList<ContentProviderOperation> operations = new ArrayList<>(snoozedReminders.reminders.size());
        for (Reminder reminder : snoozedReminders.reminders) {
            operations.add(
                    ContentProviderOperation.newUpdate(ContentUris.withAppendedId(RemindersContract.remindersUri, reminder.id))
                            .withValues(cv)
                            .build()
            );
        }
        try {
            cr.applyBatch("com.mayer.esale2.reminders", operations);
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError(e);
        }
    }

    /**
     * A null trigger keeps reminders out of both the overdue and the next query, so a shown
     * reminder is not shown or scheduled again until it gets a new trigger.
     */
    private void clearTriggers(ReminderBatch reminders) {
        if (reminders == null || reminders.reminders == null || reminders.reminders.isEmpty()) return;

        ContentResolver cr = getContentResolver();
        ContentValues cv = new ContentValues(1);
        cv.putNull("trigger");
        ArrayList<ContentProviderOperation> operations = new ArrayList<>(reminders.reminders.size());
        for (Reminder reminder : reminders.reminders) {
            operations.add(
                ContentProviderOperation.newUpdate(ContentUris.withAppendedId(RemindersContract.remindersUri, reminder.id))
                .withValues(cv)
                .build()
            );
        }
        try {
            cr.applyBatch("com.mayer.esale2.reminders", operations);
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError(e);
        }
    }

    public void showNotifications(ReminderBatch reminders) {
        // A SHOW intent without a usable batch arrives here with null, and the currently overdue
        // reminders are loaded instead.
        if (reminders == null) reminders = loadOverdueReminders();
        if (reminders == null || reminders.reminders == null || reminders.reminders.isEmpty()) return;

        // Triggers are cleared before the notification check, so reminders are consumed even when
        // notifications are disabled.
        clearTriggers(reminders);
        android.support.v4.app.NotificationManagerCompat nm = android.support.v4.app.NotificationManagerCompat.from(this);
        // cnt counts the whole batch, not one database group; it feeds every title and the
        // overflow count below.
        int cnt = reminders.getCount();
        if (cnt < 1 || !nm.areNotificationsEnabled()) return;

        // One notification per database
        for (Map.Entry<String, ReminderBatch> entry : reminders.groupByDatabase().entrySet()) {
            ReminderBatch group = entry.getValue();
            // The id doubles as the snooze PendingIntent request code, so each group's snooze
            // intent keeps its own extras instead of being overwritten under FLAG_UPDATE_CURRENT.
            int notificationId = ReminderService.notificationId++;
            Intent intent = Intent.makeMainActivity(new ComponentName(this, MainActivity.class));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent snoozeIntent = new Intent("esale.intent.action.reminder.SNOOZE", null, this, ReminderService.class);
            snoozeIntent.setPackage(getPackageName());
            snoozeIntent.putExtra("esale.intent.extra.REMINDER", group);
            snoozeIntent.putExtra("esale.intent.extra.NOTIFICATION_ID", notificationId);
            android.support.v4.app.NotificationCompat.Action snoozeAction = new android.support.v4.app.NotificationCompat.Action.Builder(
                    R.drawable.ic_stat_action_snooze, getString(R.string.button_snooze),
                    PendingIntent.getService(this, notificationId, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build();

            android.support.v4.app.NotificationCompat.InboxStyle messages = new android.support.v4.app.NotificationCompat.InboxStyle();
            StringBuilder builder = new StringBuilder(60);
            ArrayList<String> messageList = group.getMessages();
            for (String msg : messageList) {
                if (builder.length() > 0) builder.append(", ");
                builder.append(msg);
                messages.addLine(msg);
            }
            // Reminders in the batch beyond this group's lines; a batch of 5 with a group of 3
            // lines gives 2, which adds an ellipsis and a summary line.
            int additional = cnt - messageList.size();
            if (additional > 0) {
                builder.append("…");
                messages.setSummaryText(getResources().getQuantityString(R.plurals.notify_agenda_summary, additional, additional));
            }

            // "default.dat" shows the default company name; any other database file name goes
            // through FileNames.replaceExtension with null.
            String database = "default.dat".equals(entry.getKey()) ? getString(R.string.companies_default) : FileNames.replaceExtension(entry.getKey(), null);
            String title = getResources().getQuantityString(R.plurals.notify_agenda_title, cnt, cnt, database);
            // The channel id must match the one created in onCreate.
            android.support.v4.app.NotificationCompat.Builder notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(this, "reminder");
            notificationBuilder.setContentTitle(title).setContentText(builder.toString())
                    .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setTicker(title).setCategory("reminder").setVisibility(android.support.v4.app.NotificationCompat.VISIBILITY_PRIVATE).setSmallIcon(R.drawable.ic_stat_default).setPriority(android.support.v4.app.NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(android.support.v4.app.NotificationCompat.DEFAULT_ALL).setColor(android.support.v4.content.ContextCompat.getColor(this, R.color.primary)).setStyle(messages)
                    .setAutoCancel(true).addAction(snoozeAction);
            nm.notify(TAG, notificationId, notificationBuilder.build());
        }
    }

    public void scheduleAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        ReminderBatch reminders = loadNextReminders();
        // An alarm is set only when a next batch exists and reports itself due.
        boolean hasReminders = reminders != null && reminders.isDue();
        // The batch travels as a byte array and onHandleIntent turns it back into a ReminderBatch
        // with its CREATOR.
        Intent intent = new Intent("esale.intent.action.reminder.SHOW", null, this, ReminderService.class);
        if (hasReminders) {
            intent.putExtra("esale.intent.extra.REMINDER", ParcelUtils.toByteArray(reminders));
        }
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier alarm intent, and the
        // cancel below clears an earlier alarm so none remains when nothing is due.
        PendingIntent pending = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pending);

        if (hasReminders) {
            // RTC_WAKEUP fires at the batch's wall-clock trigger and wakes the device.
            AlarmUtils.setExactAllowWhileIdleCompat(alarmManager, AlarmManager.RTC_WAKEUP, reminders.trigger, pending);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Android 8 posts notifications only through a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("reminder", getString(R.string.modules_agenda), NotificationManager.IMPORTANCE_HIGH));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        // The check runs before the switch, which would throw on a null action.
        if (!filter.hasAction(action)) return;

        switch (action) {
            case "esale.intent.action.reminder.SET":
                scheduleAlarm();
                break;
            case "esale.intent.action.reminder.SHOW":
                // Scheduling follows showing because the shown reminders no longer have triggers,
                // so the next query finds the following batch.
                showNotifications(ParcelUtils.fromByteArray(intent.getByteArrayExtra("esale.intent.extra.REMINDER"), ReminderBatch.CREATOR));
                scheduleAlarm();
                break;
            case "esale.intent.action.reminder.SNOOZE":
                // The snooze intent carries the group as a Parcelable and the id of the
                // notification to cancel; a missing id defaults to 0.
                ReminderBatch snoozedReminders = intent.getParcelableExtra("esale.intent.extra.REMINDER");
                snoozeReminders(snoozedReminders, intent.getIntExtra("esale.intent.extra.NOTIFICATION_ID", 0));
                scheduleAlarm();
                break;
        }
    }
}
