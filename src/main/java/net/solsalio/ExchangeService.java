/*
 * Runs one exchange for each EXCHANGE intent: onHandleIntent reads the extras into ExchangeParams,
 * stores a new ExchangeTask in transferTask and runs it on the handling thread. State changes go
 * through setState, which sends a local STATE_CHANGED broadcast, keeps that intent in the static
 * lastStateIntent and redraws the foreground notification. The notification's abort button sends a
 * CANCEL broadcast to CancelReceiver. That calls cancel(), which publishes state 4, clears
 * transferTask, releases the task and stops the service. onCreate builds the notification manager,
 * builder and broadcaster that setState and updateNotification need.
 */
package net.solsalio;

import activities.MainActivity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import app.WakeLockIntentService;
import app.util.FileLogger;

import com.mayer.esale2.R;

import java.lang.ref.WeakReference;

public final class ExchangeService extends WakeLockIntentService {
	private static final String TAG = ExchangeService.class.getSimpleName();

	/**
	 * Last STATE_CHANGED intent sent by any instance, or null before the first one; static and
	 * volatile so getLastStateIntent can read it from any thread, even after the instance is
	 * destroyed.
	 */
	private static volatile Intent lastStateIntent;

	/**
	 * Actions onHandleIntent accepts; the constructor adds only EXCHANGE, so any other action is
	 * ignored.
	 */
	private final IntentFilter filter = new IntentFilter();

	private CancelReceiver cancelReceiver;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationCompat.Action abortAction;
	private NotificationManagerCompat notificationManager;
	private LocalBroadcastManager localBroadcaster;

	/**
	 * Task currently running, or null before the first exchange and after cancel(); volatile
	 * because cancel() runs on the thread delivering the broadcast while the task runs on the
	 * intent-handling thread.
	 */
	private volatile ExchangeTask transferTask;

	/**
	 * Receives the notification's cancel broadcast; it reaches the service through a
	 * WeakReference, so a broadcast arriving after the service was collected does nothing.
	 */
	private static final class CancelReceiver extends BroadcastReceiver {
		public final IntentFilter filter = new IntentFilter();

		private WeakReference<ExchangeService> serviceRef;

		public CancelReceiver(ExchangeService service) {
			filter.addAction("esale.intent.action.exchange.CANCEL");

			serviceRef = new WeakReference<ExchangeService>(service);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;

			String action = intent.getAction();

			// Any action other than CANCEL returns here, before the switch.
			if (!filter.hasAction(action))
				return;

			switch (action) {
				case "esale.intent.action.exchange.CANCEL":
					ExchangeService service = serviceRef.get();
					if (service != null) {
						service.cancel();
					}
			}
		}
	}

	public ExchangeService() {
		super(TAG);

		filter.addAction("esale.intent.action.exchange.EXCHANGE");
	}

	public static Intent getLastStateIntent() {
		return lastStateIntent;
	}

	/**
	 * Synchronized so it cannot interleave with the block in cancel() that clears transferTask;
	 * once that is null, every later state is dropped and lastStateIntent stays unchanged. States
	 * 0, 1, 3 and 4 cast the descriptor to String, so another type throws ClassCastException.
	 * State 4 is broadcast but leaves the notification untouched, since updateNotification handles
	 * only 0, 1 and 3. Example: setState(3, "timeout") sends STATE=3 and DESCRIPTOR="timeout",
	 * then posts the error notification.
	 */
	protected synchronized void setState(int state, Object descriptor) {
		if (transferTask == null) {
			return;
		}
		Intent intent = new Intent("esale.intent.action.exchange.STATE_CHANGED");
		intent.putExtra("esale.intent.extra.STATE", state);

		// these states carry a text descriptor
		if (state == 0
			|| state == 1
			|| state == 3
			|| state == 4)
		{
			intent.putExtra("esale.intent.extra.STATE_DESCRIPTOR", (String) descriptor);
		}

		localBroadcaster.sendBroadcast(intent);
		lastStateIntent = intent;

		updateNotification(state, descriptor);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Limited to this package and to dynamically registered receivers, so only CancelReceiver
		// can pick it up.
		Intent cancelIntent = new Intent("esale.intent.action.exchange.CANCEL");
		cancelIntent.setPackage(getPackageName());
		cancelIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

		Intent activityIntent = Intent.makeMainActivity(new ComponentName(this, MainActivity.class));
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		cancelReceiver = new CancelReceiver(this);

		notificationManager = NotificationManagerCompat.from(this);
		// Android 8 posts notifications only through a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
				new NotificationChannel("exchange", getString(R.string.title_exchange), NotificationManager.IMPORTANCE_LOW));
		notificationBuilder = new NotificationCompat.Builder(this, "exchange");
		localBroadcaster = LocalBroadcastManager.getInstance(this);

		// Abort button for the progress notification; updateNotification adds it again for states
		// 0 and 1.
		abortAction = new NotificationCompat.Action.Builder(R.drawable.ic_stat_action_abort
			, getString(R.string.button_cancel)
			, PendingIntent.getBroadcast(this, 0, cancelIntent, PendingIntent.FLAG_IMMUTABLE)
		).build();

		// Removes an error notification that an earlier state 3 left behind before the new run
		// starts.
		notificationManager.cancel(R.id.notify_exchange_error);
		notificationBuilder.setContentTitle(getString(R.string.title_exchange));
		notificationBuilder.setContentText(getString(R.string.notify_exchange_queued));
		notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		notificationBuilder.setSmallIcon(R.drawable.ic_stat_sync);
		notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
		notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		// A zero time with setShowWhen(false) keeps the timestamp off the notification.
		notificationBuilder.setWhen(0L);
		notificationBuilder.setShowWhen(false);
		notificationBuilder.setLocalOnly(true);

		// Goes to the foreground with the "queued" text, which stays until the first state 0 or 1
		// replaces it.
		startForeground(R.id.notify_exchange, notificationBuilder.build());

		// Only the app's own notification sends the cancel broadcast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(cancelReceiver, cancelReceiver.filter, RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(cancelReceiver, cancelReceiver.filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Null only if onCreate stopped before creating the receiver.
		if (cancelReceiver != null)
			unregisterReceiver(cancelReceiver);

		// Removes the progress notification; the error notification uses its own id, so it
		// survives the service.
		stopForeground(true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		String action = intent.getAction();

		if (!filter.hasAction(action))
			return;

		switch (action) {
			case "esale.intent.action.exchange.EXCHANGE":
				ExchangeParams params = new ExchangeParams();
				// Missing extras default to -1 for action and content type, null for trace and
				// class, and false for incremental.
				params.actionType = intent.getIntExtra("esale.intent.extra.ACTION", -1);
				params.dataType = intent.getIntExtra("esale.intent.extra.CONTENT_TYPE", -1);
				params.trace = intent.getStringExtra("esale.intent.extra.TRACE");
				params.className = intent.getStringExtra("esale.intent.extra.CLASS");
				params.incremental = intent.getBooleanExtra("esale.intent.extra.INCREMENTAL", false);

				// The task is stored before run(), so a cancel arriving during run() finds it and
				// can release it; run() blocks the handling thread until the exchange ends.
				ExchangeTask task = new ExchangeTask(this, params);
				transferTask = task;
				task.run();
		}
	}

    private void updateNotification(int state, Object descriptor) {
		// Actions are cleared on every update, so the abort button is never added twice and the
		// error notification carries none.
		notificationBuilder.mActions.clear();

		switch(state) {
			case 0:
			case 1:
				notificationBuilder.setContentText((String) descriptor);
				notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
				notificationBuilder.setSmallIcon(R.drawable.ic_stat_sync);
				notificationBuilder.setDefaults(0);
				notificationBuilder.addAction(abortAction);

				notificationManager.notify(R.id.notify_exchange, notificationBuilder.build());
				break;
			// The progress notification is removed, and the error is posted under a separate id
			// with sound and vibration, so it outlives stopForeground.
			case 3:
				notificationManager.cancel(R.id.notify_exchange);

				notificationBuilder.setContentText((String) descriptor);
				notificationBuilder.setCategory(Notification.CATEGORY_ERROR);
				notificationBuilder.setSmallIcon(R.drawable.ic_stat_sync_error);
				notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);

				notificationManager.notify(R.id.notify_exchange_error, notificationBuilder.build());
				break;
		}
    }

	/**
	 * setState(4) runs inside the lock before transferTask is cleared, because setState drops
	 * every state once the field is null. The task is released outside the lock, and then the
	 * service stops itself.
	 */
	public void cancel() {
		FileLogger.log("Exchange canceled");

		ExchangeTask task;
		synchronized (this) {
			setState(4, getString(R.string.exchange_error));

			task = transferTask;
			transferTask = null;
		}
		if (task != null) {
			task.release();
		}

		stopSelf();
	}
}
