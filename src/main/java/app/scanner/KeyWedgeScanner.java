package app.scanner;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

final class KeyWedgeScanner extends ScannerBase
	implements KeyEvent.Callback, Handler.Callback {
	private Handler handler;
	private StringBuilder buffer;
	private int timeoutMs;
	private int triggerKey;
	private int endKey;
	private boolean collecting;
	
	public KeyWedgeScanner(Context context, BarcodeSettings prefs) {
		super(context, prefs);

		this.buffer = new StringBuilder(30);
		this.handler = new Handler(this);		
		
		this.triggerKey = prefs.triggerKey;
		this.endKey = prefs.endKey;
		this.timeoutMs = prefs.keyTimeout;
	}
	
	@Override
	public void release() {
		super.release();
		this.handler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1: // Timeout
			final String value = this.buffer.toString().trim();
			this.collecting = false;
			this.buffer.setLength(0);
			report(value, null);
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event == null || event.isSystem())
			return false;
		
		// Got non-system key event, which can be a keyboard scan event
		if (!this.collecting && this.triggerKey != 0) {
			// Only the specific trigger key starts a scan
			if (keyCode != this.triggerKey)
				return false; // Let it propagate down
		}
		
		return true;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return false;
	}
	
	@Override
	public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (event == null || event.isSystem())
			return false;
		
		// Got non-system key event, which can be a keyboard scan event
		if (this.collecting) {
			this.handler.removeMessages(1); // MSG_TIMEOUT
			if (keyCode == this.endKey) {
				final String value = this.buffer.toString().trim();
				this.collecting = false;
				this.buffer.setLength(0);
				report(value, null);
			} else {		
				char c = (char)event.getUnicodeChar();
				if (c != 0)
					this.buffer.append(c);			
				this.handler.sendEmptyMessageDelayed(1, this.timeoutMs);				
			}
			
			return true;
		}
		
		if (this.triggerKey != 0) {
			// Only the specific trigger key starts a scan
			if (keyCode != this.triggerKey)
				return false; // Let it propagate down
		}
		
		this.collecting = true;
		this.buffer.setLength(0);
		if (this.triggerKey == 0) {
			// We don't have specific trigger key, which means that current key
			// is a part of character key sequence. Extract it's character code.
			char c = (char)event.getUnicodeChar();
			if (c != 0)
				this.buffer.append(c);
		}		
		this.handler.sendEmptyMessageDelayed(1, this.timeoutMs);
		
		return true;
	}	
}
