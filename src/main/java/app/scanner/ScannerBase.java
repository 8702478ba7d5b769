/*
 * Shared base for scanner sources. It holds the application context, settings, feedback objects
 * and result listener, and every decoded value goes through report. report drops empty values,
 * values that arrive while disabled, and formats not enabled in settings. It then calls the
 * listener on the main thread, posting to it from other threads. emitResult adds metadata that
 * PatternParser extracts using the profile's patterns. Subclasses override hooks such as
 * usesSurface, shouldUpdateTexture, canEnable, isReady and handleCommand.
 */
package app.scanner;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.util.ArraySet;
import android.view.KeyEvent;

import com.mayer.esale2.R;

import java.lang.ref.WeakReference;
import java.util.Set;

public abstract class ScannerBase {
	private Context appContext;
	private Ringtone ringtone;
	private Handler handler;
	private Vibrator vibrator;
    private AudioManager audioManager;
	private BarcodeSettings prefs;
	private ResultListener listener;
	private PatternParser parser;
	private SurfaceTexture surfaceTexture;
	private boolean enabled;
	
	ScannerBase(Context context, BarcodeSettings prefs) {
		if (context == null)
			throw new IllegalArgumentException("Context is null");		
		if (prefs == null)
			throw new IllegalArgumentException("Prefs is null");
		
		// Subclasses register receivers on this application context, which outlives any activity
		// that creates the scanner.
		this.appContext = context.getApplicationContext();
		this.prefs = prefs;
		this.parser = new PatternParser(context);
		// Bound to the main looper, so posted results reach the listener on the main thread.
		this.handler = new Handler(Looper.getMainLooper());
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (this.prefs.scanSound) {
			this.ringtone = RingtoneManager.getRingtone(context, new Uri.Builder()
					.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
					.authority(context.getPackageName())
					.appendPath(Integer.toString(R.raw.sfx_scan_success))
					.build());
		}
		if (this.prefs.scanVibrate)
			this.vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);				
	}

	public BarcodeSettings getPrefs() {
		return this.prefs;
	}
	
	public Context getContext() {
		return this.appContext;
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
	
	public boolean isKeyCallback() {
		return this instanceof KeyEvent.Callback;
	}
	
	public boolean usesSurface() {
		return false;
	}
	
	public boolean isReady() {
		return true;
	}
	
	@Override
    protected void finalize() throws Throwable {
        try {
        	// Stops the ringtone of an unreleased scanner and, through subclass overrides, closes
        	// the camera or unregisters receivers. Their null checks make this a no-op after an
        	// explicit release.
        	release();
        } finally {
            super.finalize();
        }
    }
	
	public void release() {
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
	}
	
	public void setEnabled(boolean enabled) {
		// A same-value call is a no-op. Any change, enabling or disabling, takes effect only if
		// canEnable returns true.
		if (this.enabled == enabled)
			return;
		
		// Make sure we can enable it
		if (canEnable())
			this.enabled = enabled;
	}
	
	public void playFeedback(boolean isInSuccess) {
        // Neither sound nor vibration runs in silent ringer mode. Success vibrates once for 100
        // ms; failure vibrates 100 ms, pauses 300 ms and vibrates 100 ms again. The -1 means no
        // repeat.
        if (audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
        	if (ringtone != null)
        		ringtone.play();
        	
        	if (vibrator != null && vibrator.hasVibrator())
        		vibrator.vibrate(isInSuccess ? SHORT_VIBRATION : LONG_VIBRATION, -1);
        }
	}
	
	public void setSurfaceTexture(SurfaceTexture surfaceTx) {
		if (!usesSurface())
			return;
		if (this.surfaceTexture == surfaceTx)
			return;
		// The subclass decides whether the new texture is kept; a false return leaves the old one
		// stored.
		if (shouldUpdateTexture(this.surfaceTexture, surfaceTx))
			this.surfaceTexture = surfaceTx;
	}

	public boolean handleCommand(String command, Object... args) {
		return false;
	}

	protected boolean shouldUpdateTexture(
			SurfaceTexture previous, SurfaceTexture updated) {
		return true;
	}

	protected boolean canEnable() {
		return true;
	}
	
	protected final void emitResult(String value, BarcodeFormat format) {
		if (this.listener != null)
			this.listener.onResult(value, format, this.parser.parse(value));
	}	
	
	public void setListener(ResultListener listener) {
		this.listener = listener;
	}
	
	protected final void report(String value, BarcodeFormat format) {
		if (value == null || value.length() == 0 || this.listener == null)
			return;
		if (!this.enabled)
			return;
				
		if (format != null) {
			// Only a non-null format is checked against the enabled list, so sources passing null
			// are not filtered here.
			if (!this.prefs.formats.contains(format)) {				
				return;
			}
		}
		
		// On the main thread the listener runs at once; otherwise a ResultPoster queues the call
		// there.
		if (this.handler.getLooper() == Looper.myLooper())
			emitResult(value, format);
		else
			this.handler.post(new ResultPoster(this, value, format));
	}
	
	private static final long[] SHORT_VIBRATION = { 0, 100 };
	private static final long[] LONG_VIBRATION = { 0, 100, 300, 100 };
	
	public interface ResultListener {
		public void onResult(String data, BarcodeFormat format, Bundle metadata); 
	}
	
	private static final class ResultPoster implements Runnable {
		/**
		 * The weak reference stops a queued post from keeping a discarded scanner reachable; if
		 * the scanner has been collected, the result is dropped.
		 */
		private final WeakReference<ScannerBase> reference;
		private final String data;
		private final BarcodeFormat format;
		
		public ResultPoster(ScannerBase scanner, String data, BarcodeFormat format) {
			this.data = data;
			this.format = format;
			this.reference = new WeakReference<ScannerBase>(scanner);
		}
		
		@Override
		public void run() {
			ScannerBase target = this.reference.get();
			if (target != null)
				target.emitResult(data, format);
		}		
	}

	/**
	 * Preset patterns in PatternParser syntax. Example with 29BBBBXIIiiiX and input 2912347025009:
	 * 29 must match, 1234 becomes the PLU, 7 is skipped, 02 and 500 give quantity 2.5, and the
	 * final 9 is skipped.
	 */
	public static final Set<String> KNOWN_FORMATS = new ArraySet<String>(6);
	
	static {
		// Quantity formats
		KNOWN_FORMATS.add("29BBBBXIIiiiX");
		KNOWN_FORMATS.add("27BBBBXIIiiiX");
		KNOWN_FORMATS.add("25BBBBXIIiiiX");
		
		// Value formats
		KNOWN_FORMATS.add("23BBBBXWWWwwX");
		KNOWN_FORMATS.add("24BBBBXWWWwwX");
		KNOWN_FORMATS.add("26BBBBXWWWwwX");
	}
}
