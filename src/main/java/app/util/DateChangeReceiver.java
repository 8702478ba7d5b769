/*
 * A BroadcastReceiver that calls refresh on its listener after a date, time or time zone
 * broadcast, but only when the remembered check time no longer falls on today. The caller
 * registers it with the public filter; the listener is held weakly, so once it has been collected
 * the change is skipped.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateUtils;

import java.lang.ref.WeakReference;

/**
 * Manager zmian daty.
 *
 * <p>Notifies the owner when a date, time or time zone change moves the current day.
 */
public final class DateChangeReceiver extends BroadcastReceiver {

	public final IntentFilter filter = new IntentFilter();
	private WeakReference<DateChangeListener2> owner;
	private long lastCheckMillis;

	public DateChangeReceiver(final DateChangeListener2 owner) {

		filter.addAction(Intent.ACTION_DATE_CHANGED);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

		lastCheckMillis = System.currentTimeMillis();
		this.owner = new WeakReference<>(owner);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {

		if (intent==null)
			return;

		final String action = intent.getAction();
		if (action==null)
			return;

		switch (action) {
		case Intent.ACTION_DATE_CHANGED:
		case Intent.ACTION_TIME_CHANGED:
		case Intent.ACTION_TIMEZONE_CHANGED:
			// The timestamp is reset only when the day has changed, so repeated clock adjustments
			// within one day never call refresh.
			if (!DateUtils.isToday(lastCheckMillis)) {
				lastCheckMillis = System.currentTimeMillis();
				final DateChangeListener2 listener = owner.get();

				if (listener!=null) listener.refresh();
			}
		break;
		default:
		}
	}

	public interface DateChangeListener2 {
		void refresh();
	}
}
