/*
 * Receives decoded barcodes as broadcast intents for two actions and passes each one to
 * ScannerBase.report. The receiver is registered in the constructor and stays registered until
 * release runs.
 */
package app.scanner;

import android.content.Context;
import android.os.Build;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

final class BroadcastScanner extends ScannerBase {
	private IntentReceiver receiver;

	public BroadcastScanner(Context context, BarcodeSettings prefs) {
		super(context, prefs);
		
        this.receiver = new IntentReceiver();        		
		// The scanner's own service sends the broadcasts, from outside the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			getContext().registerReceiver(this.receiver, this.receiver.filter, Context.RECEIVER_EXPORTED);
		else
			getContext().registerReceiver(this.receiver, this.receiver.filter);
	}
	
	@Override
	public void release() {
		super.release();
		
		// The null check turns a second release, such as the one from finalize, into a no-op
		// instead of unregistering a receiver that is no longer registered.
		if (this.receiver != null) {
			getContext().unregisterReceiver(this.receiver);
			this.receiver = null;
		}
	}

	private final class IntentReceiver extends BroadcastReceiver {
		public final IntentFilter filter = new IntentFilter();
		
        public IntentReceiver() {
			this.filter.addAction("com.se4500.onDecodeComplete");
            this.filter.addAction("com.jb.action.GET_SCANDATA");
        }
        
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;
			final String action = intent.getAction();
			// Null and unexpected actions are rejected here, before the string switch, which would
			// throw on a null action.
			if (!this.filter.hasAction(action))
				return;

			switch (action) {
			default:
				return;
				
			case "com.se4500.onDecodeComplete":
				// Each action carries its text under a different extra. No format is passed, so
				// report skips its format-list check.
				final String barcode = intent.getStringExtra("se4500");
                report(barcode, null);
				break;						
			
			case "com.jb.action.GET_SCANDATA":
                final String decodeData = intent.getStringExtra("data");
                report(decodeData, null);			
				break;
			}			
		}		
	}
}
