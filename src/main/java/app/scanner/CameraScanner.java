/*
 * Scans barcodes from the camera preview with the Play services vision detector. The detector is
 * built only when Play services are available and the device has a camera; otherwise isReady stays
 * false and no preview starts. A surface texture set through ScannerBase starts the preview,
 * creating the camera and its tracker chain once. Each newly tracked barcode passes a repeat
 * filter before reaching report. An optional wrapper reruns empty frames with inverted grayscale.
 */
package app.scanner;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.SparseArray;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.FocusingProcessor;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import camera.CameraSource;
import app.util.FileLogger;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;

final class CameraScanner extends ScannerBase {
	private CameraSource camera;
	private Detector<Barcode> detector;
	
	public CameraScanner(Context context, BarcodeSettings prefs) {
		super(context, prefs);
		
		// Initialize barcode detector 
		Detector<Barcode> _detector = null;
		GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
		int status = googleApi.isGooglePlayServicesAvailable(context);
	    // Zero is the success status. Any other status shows the library's error notification and
	    // leaves the detector null.
	    if (status == 0) {
	    	PackageManager pm = context.getPackageManager();
	    	if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
		        BarcodeDetector processor = new BarcodeDetector.Builder(getContext())
		        	.setBarcodeFormats(toVisionFlags(prefs.formats))
		        	.build();
		        
		        InvertingDetector detector = new InvertingDetector(processor);
		        detector.setInverted(prefs.invertColors);
		        _detector = detector;
	    	}
	    } else {
	    	googleApi.showErrorNotification(context, status);
	    }
	    
	    this.detector = _detector;
	}
	
	@Override
	public boolean usesSurface() {
		return true;
	}
	
	@Override
	protected boolean shouldUpdateTexture(SurfaceTexture previous, SurfaceTexture updated) {
		if (previous != null)
			stopPreview();
		if (updated != null)
			startPreview(updated);
		return true;
	}

	@Override
	public boolean isReady() {
		return this.detector != null && this.detector.isOperational();
	}
	
	@Override
	public void release() {
		super.release();
		
		if (camera != null) {
			camera.close();
			camera = null;
		}
	}
	
	@Override
	public boolean handleCommand(String command, Object... args) {		
		switch (command) {
		case "toggleFlashMode":
			if (camera == null)
				return false;
			// Any mode other than off, including a null reading, switches to off, and off switches
			// to torch. The return value tells whether the camera now reports the requested mode.
			String value = Camera.Parameters.FLASH_MODE_OFF.equals(camera.getFlashMode()) ?
					Camera.Parameters.FLASH_MODE_TORCH :
					Camera.Parameters.FLASH_MODE_OFF;
			camera.setFlashMode(value);
			return value.equals(camera.getFlashMode());
		}
		
		return super.handleCommand(command, args);
	}
	
	private void startPreview(SurfaceTexture surfaceTexture) {
		if (!isReady())
			return;		
        
		// The camera and its processor chain are built once and reused for later textures. After
		// release clears the field, they are built again on the next start.
		if (camera == null) {
			// Attach focusing processor with result tracker
	        this.detector.setProcessor(new DetectionTracker(this.detector, new DetectionProcessor(this)));
			
	        // Initialize camera
	        CameraSource.Builder builder = new CameraSource.Builder(getContext(), this.detector);
	        builder.setPreviewSize(1280, 960);
	        builder.setRequestedFps(30.0f);
	        builder.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			
			camera = builder.build();			
		}
		
		try {
			camera.start(surfaceTexture);
		} catch (SecurityException ex) {
            ex.printStackTrace();
            FileLogger.logError(ex);
		} catch (Exception ex) {
            ex.printStackTrace();
            FileLogger.logError(ex);
            release();
		}
	}
	
	private void stopPreview() {
		if (camera != null)
			camera.stop();
	}
	
	private static int toVisionFlags(ArrayList<BarcodeFormat> formats) {
		int result = 0;
		// Combines the vision flag of each chosen format with OR, so an empty list gives 0.
		for (BarcodeFormat format: formats)
			result |= format.toVisionFormat();	
		return result;
	}
	
	private static final class DetectionTracker extends FocusingProcessor<Barcode> {
		public DetectionTracker(Detector<Barcode> detector, Tracker<Barcode> tracker) {
			super(detector, tracker);
		}
		
		/** Focuses on the first detected item. */
		@Override
		public int selectFocus(Detector.Detections<Barcode> item) {
			// Picks the item at index 0 of the detections as the one handed to the tracker.
			SparseArray<Barcode> data = item.getDetectedItems();	
			return data.keyAt(0);
		}
	}
	
	private static final class DetectionProcessor extends Tracker<Barcode> {
		private WeakReference<ScannerBase> listenerRef;
		private String lastText;
		private long lastTime;
		
		public DetectionProcessor(ScannerBase listener) {
			super();
			this.listenerRef = new WeakReference<ScannerBase>(listener);
		}

		@Override
		public void onNewItem(int ignore, Barcode item) {
			super.onNewItem(ignore, item);
			
			long timestamp = System.currentTimeMillis();
			// The same text seen within 3000 ms of the last reported scan is dropped. Example: a
			// code reported at t=1000 and seen again at t=3500 (2500 ms later) is ignored. Because
			// lastTime stays 1000, a sighting at t=4100 is reported.
			if (lastText != null && lastText.equals(item.rawValue)) {
				if (timestamp - lastTime < 3000)
					return; // Got same code last time, should ignore it
			}
			
			this.lastText = item.rawValue;
			this.lastTime = timestamp;
			
			// The weak reference does not keep the scanner reachable; once it has been collected,
			// results are dropped.
			ScannerBase target = this.listenerRef.get();
			if (target != null)
				target.report(item.rawValue, BarcodeFormat.fromVisionFormat(item.format));
		}		
	}
	
	// Inverting detector will try to re-run the frame with inverted colors
	// if original image yields no results.
	private static final class InvertingDetector extends Detector<Barcode> {
		private Detector<Barcode> delegate;
		private boolean inverted;
		
		public InvertingDetector(Detector<Barcode> delegate) {
			super();
			this.delegate = delegate;
		}

		@Override
		public boolean isOperational() {
			return this.delegate.isOperational();
		}		
		
		@Override
		public void release() {
			super.release();
			this.delegate.release();
		}		

		@Override
		public boolean setFocus(int barcodeTypes) {
			return this.delegate.setFocus(barcodeTypes);
		}

		public void setInverted(boolean enable) {
			this.inverted = enable;
		}
		
		private ByteBuffer invertFrame(Frame frame) {
	        if (frame == null)
	            return null;
	        
	        // Only array-backed grayscale data is inverted. Returning null tells detect to keep
	        // the first result.
	        ByteBuffer buffer = frame.getGrayscaleImageData();
	        if (buffer == null || !buffer.hasArray())
	        	return null;
	        
	        int length;
	        byte[] data = buffer.array();
	        for (int i = 0, limit = data.length; i < limit; i++) {
	            length = 255;
	            // Subtracting the signed byte from 255 and truncating inverts the unsigned value:
	            // 10 becomes 245, and -1 (unsigned 255) gives 256, which is stored as 0.
	            length -= data[i];
	            data[i] = (byte) (length);
	        }
	        
	        return buffer;
		}

		@Override
		public SparseArray<Barcode> detect(Frame frame) {
			SparseArray<Barcode> result = this.delegate.detect(frame);
			
			if (this.inverted) {
				// The retry runs only when inversion is on and the first pass found nothing, so
				// frames with results cost one detection.
				if (result == null || result.size() == 0) {
					ByteBuffer buffer = invertFrame(frame);
					if (buffer != null) {
						Frame.Metadata metadata = frame.getMetadata();
						// The inverted buffer is wrapped in a new frame with the source's id,
						// rotation, timestamp, size and format, so results line up with the
						// original frame.
						Frame.Builder builder = new Frame.Builder()
							.setId(metadata.getId())
				            .setRotation(metadata.getRotation())
				            .setTimestampMillis(metadata.getTimestampMillis())
				            .setImageData(buffer, metadata.getWidth(), metadata.getHeight(), metadata.getFormat());
						
						result = this.delegate.detect(builder.build());
					}
				}
			}
			
			return result;
		}
	}

}
