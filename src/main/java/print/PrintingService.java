/*
 * Runs print jobs in the background as a foreground service with a notification. onStartCommand
 * counts queued print and test-page intents in pendingJobs. onHandleIntent builds a print task for
 * each intent through PrintTaskFactory, runs it in place and keeps it in printer, so cancel and
 * resume requests can reach it. The task reports stages back through onPrintStateChanged, which
 * broadcasts them locally, stores the last one for later readers and updates the notification. A
 * ControlReceiver turns the notification's cancel and continue buttons into cancelPrinting and
 * resumePrinting calls.
 */
package print;

import activities.MainActivity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mayer.esale2.R;

import java.lang.ref.WeakReference;

public final class PrintingService extends app.WakeLockIntentService {

	private static final String TAG = PrintingService.class.getSimpleName();
	private static final String CHANNEL_ID = "printing";

	/**
	 * Static so a screen opened after a broadcast was sent can still read the latest state;
	 * volatile because it is written while a job runs and read from elsewhere.
	 */
	private volatile static Intent lastStateIntent;

	private Intent currentIntent;
	private PrintTask2 printer;
	private NotificationManagerCompat notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private LocalBroadcastManager localBroadcastManager;
	private NotificationCompat.Action resumeAction;
	private NotificationCompat.Action abortAction;
	private ControlReceiver controlReceiver;
	private IntentFilter actionFilter = new IntentFilter();
	/**
	 * Raised for each queued print or test-page intent and lowered when one starts, so zero while
	 * a job runs means no further job waits. Example: two queued PRINT intents give 2; the first
	 * job starts at 1, the second at 0, and only the second reports FINISHED true.
	 */
	private volatile int pendingJobs;
	/**
	 * Set on an error or a cancel; once true, every later intent is ignored by onHandleIntent for
	 * the life of this service instance.
	 */
	private boolean stopped;

	public PrintingService() {
		super(TAG);

		actionFilter.addAction("esale.intent.action.printer.PRINT");
		actionFilter.addAction("esale.intent.action.printer.TEST_PAGE");
	}

	public static Intent getLastStateIntent() {
		return lastStateIntent;
	}

	/**
	 * Called by the running task with stage numbers; stage 4 expects a Boolean argument and stage
	 * 6 an Exception, and the casts below depend on that.
	 */
	protected void onPrintStateChanged(int state, Object argument) {
		final Intent result;
		result = new Intent("esale.intent.action.printer.STATE_CHANGED");
		result.putExtra("esale.intent.extra.STATE", state);

		switch (state) {
			case 4:
				result.putExtra("esale.intent.extra.NEXT_COPY", ((Boolean)argument).booleanValue());
				result.putExtra("esale.intent.extra.FINISHED", pendingJobs <= 0);
				break;
			case 5:
				result.putExtra("esale.intent.extra.FINISHED", pendingJobs <= 0);
				break;
			case 6:
				stopped = true;
				// The intent's copy count is replaced by the copies the task had left, so a retry
				// from the error notification resends only what was not printed.
				currentIntent.putExtra("esale.intent.extra.COPIES", printer.getJob().copiesLeft);
				result.putExtra("esale.intent.extra.INTENT", currentIntent);
				result.putExtra("esale.intent.extra.ERROR", (Exception)argument);
				break;
			case 7:
				stopped = true;
				break;
		}

		localBroadcastManager.sendBroadcast(result);
		lastStateIntent = result;
		updateNotification(state, argument);
	}

	public void resumePrinting() {
		if (printer == null) {
			return;
		}

		printer.reset();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		final Intent cancelIntent = new Intent("esale.intent.action.printer.CANCEL");
		// The package restriction keeps these broadcasts inside the app, where the receiver
		// registered below picks them up.
		cancelIntent.setPackage(getPackageName())
				.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);

		final Intent continueIntent = new Intent("esale.intent.action.printer.RESUME");
		continueIntent.setPackage(getPackageName())
				.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);

		final Intent mainIntent = Intent.makeMainActivity(new ComponentName(this, MainActivity.class));
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		controlReceiver = new ControlReceiver(this);
		notificationManager = NotificationManagerCompat.from(this);
		notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		abortAction = new NotificationCompat.Action.Builder(R.drawable.ic_stat_action_abort,
				getString(R.string.button_cancel),
				PendingIntent.getBroadcast(this, 0, cancelIntent, PendingIntent.FLAG_IMMUTABLE)
		).build();

		resumeAction = new NotificationCompat.Action.Builder(R.drawable.ic_stat_action_print,
				getString(R.string.button_continue),
				PendingIntent.getBroadcast(this, 0, continueIntent, PendingIntent.FLAG_IMMUTABLE)
		).build();

		// Removes an error notification left by a previous run.
		notificationManager.cancel(R.id.notify_printing_error);

		// On Android O and later the channel has to exist before startForeground posts its
		// notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.title_print), NotificationManager.IMPORTANCE_DEFAULT));
		}

		notificationBuilder.setContentTitle(getString(R.string.title_print));
		notificationBuilder.setContentText(getString(R.string.notify_print_created));
		notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, mainIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		notificationBuilder.setCategory("service");
		notificationBuilder.setSmallIcon(R.drawable.ic_stat_print);
		notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		notificationBuilder.setWhen(0L);
		notificationBuilder.setShowWhen(false);
		notificationBuilder.setLocalOnly(true);

		startForeground(R.id.notify_printing, notificationBuilder.build());

		// From Android 13 a context-registered receiver must state whether it is exported; this
		// one only takes the app's own broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(controlReceiver, controlReceiver.filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(controlReceiver, controlReceiver.filter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (controlReceiver != null) {
			unregisterReceiver(controlReceiver);
		}
		// Interrupts a running task so its thread stops waiting and the task ends in stage 7.
		if (printer != null) {
			printer.cancel();
		}

		pendingJobs = 0;
		stopForeground(true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (stopped) {
			return;
		}
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		// Only print and test-page actions are handled; anything else is dropped without lowering
		// pendingJobs, matching onStartCommand, which counts only those two actions.
		if (!this.actionFilter.hasAction(action)) {
			return;
		}

		synchronized (this) {
			pendingJobs--;
		}
		// Kept for the error state, which puts it into the broadcast and into the retry
		// notification.
		currentIntent = intent;
		switch (action) {
			case "esale.intent.action.printer.PRINT":
				final Parcelable printable = intent.getParcelableExtra("esale.intent.extra.PRINTABLE");
				if (!(printable instanceof Printable)) {
					break;
				}

				PrinterType printerType = (PrinterType)intent.getSerializableExtra("esale.intent.extra.PRINTER_TYPE");
				// Without an explicit printer type, one is derived from the printable; if that
				// also fails, the job is skipped.
				if (printerType == null) {
					printerType = PrinterType.forPrintable(printable);
				}
				if (printerType == null) {
					break;
				}

				final String printerJobName = intent.getStringExtra("esale.intent.extra.JOB_TITLE");
				// A missing copy count means one copy.
				final int printerCopyCount = intent.getIntExtra("esale.intent.extra.COPIES", 1);
				printer = PrintTaskFactory.create(printerType, this, (Printable)printable, printerJobName, printerCopyCount);
				printer.execute();
				break;
			case "esale.intent.action.printer.TEST_PAGE":
				final PrinterType printerType2 = (PrinterType)intent.getSerializableExtra("esale.intent.extra.PRINTER_TYPE");
				if (printerType2 == null) {
					break;
				}
				// A test page has no document or title and always prints one copy.
				printer = PrintTaskFactory.create(printerType2, this, null, null, 1);
				printer.execute();
				break;
		}
		// Cleared after execute returns, so cancel or resume requests that arrive between jobs do
		// nothing.
		printer = null;
		currentIntent = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action != null) {
			switch (action) {
				case "esale.intent.action.printer.PRINT":
				case "esale.intent.action.printer.TEST_PAGE":
					synchronized (this) {
						pendingJobs++;
					}
					break;
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void updateNotification(int state, Object arg) {
		final boolean isNextCopy;
		final boolean isLastCopy;

		// Actions from the previous state are removed first, so each state shows only the buttons
		// it adds.
		notificationBuilder.mActions.clear();

		switch (state) {
			case 2:
				notificationBuilder.setContentTitle(getString(R.string.title_print));
				notificationBuilder.setContentText(getString(R.string.notify_print_queued));
				notificationBuilder.setCategory("service");
				notificationBuilder.setSmallIcon(R.drawable.ic_stat_print);
				notificationBuilder.setDefaults(0);
				notificationBuilder.addAction(abortAction);
				notificationManager.notify(R.id.notify_printing, notificationBuilder.build());
				break;
			case 3:
				notificationBuilder.setContentTitle(getString(R.string.title_print));
				notificationBuilder.setContentText(getString(R.string.notify_print_started));
				notificationBuilder.setCategory("service");
				notificationBuilder.setSmallIcon(R.drawable.ic_stat_print);
				notificationBuilder.setDefaults(0);
				notificationBuilder.addAction(abortAction);
				notificationManager.notify(R.id.notify_printing, notificationBuilder.build());
				break;
			case 4:
				isNextCopy = (Boolean)arg;
				// Example: after the last copy of a document, stage 4 comes with false. With
				// pendingJobs at 0 the text says printing is finished and only continue is shown;
				// with another job waiting it points to the next document and also shows cancel.
				isLastCopy = pendingJobs <= 0;

				notificationBuilder.setContentTitle(getString(R.string.title_print));
				notificationBuilder.setContentText(getString(isNextCopy ? R.string.notify_print_next_copy : (isLastCopy ? R.string.notify_print_finish : R.string.notify_print_next_document)));
				notificationBuilder.setCategory("service");
				notificationBuilder.setSmallIcon(R.drawable.ic_stat_print);
				notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
				notificationBuilder.addAction(resumeAction);
				if (isNextCopy || !isLastCopy) {
					notificationBuilder.addAction(abortAction);
				}
				notificationManager.notify(R.id.notify_printing, notificationBuilder.build());
				break;
			case 6:
				// The ongoing notification is removed and the error is posted under its own id, so
				// it stays after the foreground notification goes away.
				notificationManager.cancel(R.id.notify_printing);

				final Exception ex = (Exception)arg;
				notificationBuilder.setContentTitle(getString(R.string.title_print_error));
				notificationBuilder.setContentText(ex != null ? ex.toString() : null);
				notificationBuilder.setCategory("err");
				notificationBuilder.setSmallIcon(R.drawable.ic_stat_print_error);
				notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
				// Tapping retry starts the service again with the failed intent, which now carries
				// the copies left.
				notificationBuilder.addAction(0, getString(R.string.button_retry), PendingIntent.getService(this, 0, currentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				notificationManager.notify(R.id.notify_printing_error, notificationBuilder.build());
				break;
		}
	}

	public void cancelPrinting() {
		if (printer == null) {
			return;
		}

		printer.cancel();
	}

	private static final class ControlReceiver extends BroadcastReceiver {

		public final IntentFilter filter;
		/**
		 * Weak so the registered receiver does not keep the service alive after it is destroyed.
		 */
		private WeakReference<PrintingService> serviceRef;

		public ControlReceiver(PrintingService service) {
			this.filter = new IntentFilter();
			this.filter.addAction("esale.intent.action.printer.CANCEL");
			this.filter.addAction("esale.intent.action.printer.RESUME");

			this.serviceRef = new WeakReference<>(service);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			final String action = intent.getAction();
			if (!this.filter.hasAction(action)) {
				return;
			}

			// A null referent means the service is gone, and the request is dropped.
			final PrintingService service = this.serviceRef.get();
			if (service == null) {
				return;
			}

			switch (action) {
				case "esale.intent.action.printer.RESUME":
					service.resumePrinting();
					break;
				case "esale.intent.action.printer.CANCEL":
					service.cancelPrinting();
					break;
			}
		}
	}
}
