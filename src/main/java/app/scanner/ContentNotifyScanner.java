/*
 * Receives scan results as broadcasts of a single content-notify action and passes the CONTENT
 * extra to ScannerBase.report. The receiver is registered in the constructor and stays registered
 * until release.
 */
package app.scanner;

import android.content.Context;
import android.os.Build;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

final class ContentNotifyScanner extends ScannerBase {
	private ContentReceiver receiver;

	public ContentNotifyScanner(Context context, BarcodeSettings prefs) {
		super(context, prefs);
		
        this.receiver = new ContentReceiver();        		
		// The scanner's own service sends the broadcasts, from outside the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			getContext().registerReceiver(this.receiver, this.receiver.filter, Context.RECEIVER_EXPORTED);
		else
			getContext().registerReceiver(this.receiver, this.receiver.filter);
	}
	
	@Override
	public void release() {
		super.release();
		
		// Clearing the field lets repeated release calls, including the one from finalize, skip a
		// second unregister.
		if (this.receiver != null) {
			getContext().unregisterReceiver(this.receiver);
			this.receiver = null;
		}
	}

	private final class ContentReceiver extends BroadcastReceiver {
		public final IntentFilter filter = new IntentFilter();
		
        public ContentReceiver() {
			this.filter.addAction("android.intent.action.CONTENT_NOTIFY");
        }
        
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;
			final String action = intent.getAction();
			// Null and unexpected actions are filtered out before the string switch, which would
			// throw on a null action.
			if (!this.filter.hasAction(action))
				return;

			switch (action) {
			default:
				return;
				
			case "android.intent.action.CONTENT_NOTIFY":
                final String decodeData = intent.getStringExtra("CONTENT");
                // A null format skips the format check in report, and a missing or empty extra is
                // dropped there.
                report(decodeData, null);			
				break;
			}			
		}		
	}
}
