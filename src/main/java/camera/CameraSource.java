package camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Manages the camera in conjunction with an underlying
 * {@link Detector}. This receives preview frames from the camera at
 * a specified rate, sending those frames to the detector as fast as it is able.
 * <p/>
 * The application is responsible for stopping and releasing the camera
 * resource by calling {@link #stop()} and {@link #close()} in the
 * appropriate activity lifecycle methods.
 *
 * @see CameraSource#start(SurfaceTexture)
 */
public final class CameraSource {

    protected final static String TAG = "a";

    /**
     * Guards camera, thread and the flash setting across start, stop, close and setFlashMode.
     */
    protected final Object lock = new Object();

    private Camera camera;
    private Context context;
    private Thread thread;
    private FrameProcessor frameProcessor;
    private int facing;
    private String flashMode;
    private String focusMode;
    private float fps;
    private int previewWidth;
    private int previewHeight;


    CameraSource(Builder builder) {
        this.context = builder.context;
        // The builder never assigns facing, so it keeps the int default 0, which is
        // CAMERA_FACING_BACK.
        this.facing = builder.facing;
        this.flashMode = builder.flashMode;
        this.focusMode = builder.focusMode;
        this.fps = builder.fps;
        this.previewWidth = builder.previewWidth;
        this.previewHeight = builder.previewHeight;
        this.frameProcessor = new FrameProcessor(builder.detector);
    }


    /**
     * Opens the camera and applies the user settings.
     *
     * @throws RuntimeException if the method fails
     */
    private Camera openCamera() {
        // -1 means no camera has the requested facing.
        int cameraId = findCameraId(facing);
        if (cameraId == -1)
            throw new RuntimeException("Could not find requested camera");

        Camera camera = Camera.open(cameraId);
        try {
        Camera.Parameters parameters = camera.getParameters();
        // Both selectors return null only when the camera reports an empty list.
        Camera.Size previewSize = selectPreviewSize(parameters, previewWidth, previewHeight);
        if (previewSize == null)
            throw new RuntimeException("Could not find suitable preview size");
        int[] previewFpsRange = selectPreviewFpsRange(parameters, fps);
        if (previewFpsRange == null)
            throw new RuntimeException("Could not find suitable preview frames per second range");

        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPreviewFpsRange(
                previewFpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                previewFpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        // setCamera reads this format back to size the callback buffer and describe the frame
        // image data.
        parameters.setPreviewFormat(ImageFormat.NV21);

        // Runs before setParameters so the rotation it sets is applied with the other settings;
        // setCamera later reads "rotation" back to rotate frames.
        configureOrientation(camera, parameters, cameraId);

        if (flashMode != null) {
            List<String> supportedFlashModes = parameters.getSupportedFlashModes();
            if (supportedFlashModes != null && supportedFlashModes.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
            } else
                Log.w(TAG, "Flash mode '" + flashMode + "' is not supported on this device");
        }
        // Read back so getFlashMode reports the mode in effect rather than the requested one.
        flashMode = parameters.getFlashMode();

        if (focusMode != null) {
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            if (supportedFocusModes != null && supportedFocusModes.contains(focusMode)) {
                parameters.setFocusMode(focusMode);
            } else
                Log.w(TAG, "Focus mode '" + focusMode + "' is not supported on this device");
        }
        focusMode = parameters.getFocusMode();

        // All settings are sent in a single call.
        camera.setParameters(parameters);
        } catch (RuntimeException e) {
            camera.release();
            throw e;
        }

        return camera;
    }

    /**
     * Returns the selected flash mode.
     */
    public String getFlashMode() {
        return flashMode;
    }

    /**
     * Stops the camera and releases the underlying detector.
     */
    public void close() {
        synchronized (lock) {
            // Stop first so the processing thread has exited before the detector is released.
            stop();
            frameProcessor.release();
        }
    }

    /**
     * Stops the camera and the frame processing thread.
     */
    public void stop() {
        synchronized (lock) {
            // Clearing running wakes run() so the join below can finish. It must come before
            // setCamera(null), which throws while running.
            frameProcessor.setRunning(false);
            frameProcessor.setCamera(null);

            if (thread != null) {
                try {
                    // Joining while holding this lock is possible because run() only takes the
                    // FrameProcessor's own lock.
                    thread.join();
                } catch (InterruptedException e) {
                    // No problem, we're shutting down anyway.
                }
                thread = null;
            }

            if (camera != null) {
                // Preview is stopped and the callback detached before release, so no frame is
                // delivered for a released camera.
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                try {
                    camera.setPreviewTexture(null);
                    camera.setPreviewDisplay(null);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to clear camera preview", e);
                }
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Opens the camera, starts the preview on the supplied texture and starts processing frames
     * on a separate thread. Does nothing if the camera is already open.
     *
     * @param surfaceTexture the {@link SurfaceTexture} to be used for the preview.
     * @return this camera source
     * @throws IOException if the supplied texture could not be used as the preview display
     */
    public CameraSource start(SurfaceTexture surfaceTexture) throws IOException {
        synchronized (lock) {
            // Already started: returns without applying the new texture.
            if (camera != null)
                return this;

            camera = openCamera();

            camera.setPreviewTexture(surfaceTexture);

            camera.startPreview();
            // Order matters: setCamera throws while running, so it precedes setRunning(true), and
            // the thread starts last so run() finds camera and buffer in place.
            thread = new Thread(frameProcessor);
            frameProcessor.setCamera(camera);
            frameProcessor.setRunning(true);
            thread.start();
            return this;
        }
    }

    /**
     * Sets the flash mode. If the camera is open, the mode is applied immediately when supported,
     * and any mode other than off triggers an auto focus.
     */
    public void setFlashMode(String flashMode) {
        synchronized (lock) {
            // Stored even while closed, so openCamera applies it on the next start.
            this.flashMode = flashMode;
            if (camera != null) {
                final Camera.Parameters parameters = camera.getParameters();
                final List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                if (supportedFlashModes != null && supportedFlashModes.contains(flashMode)) {
                    parameters.setFlashMode(flashMode);
                    camera.setParameters(parameters);
                    // Read back to keep what the driver accepted.
                    this.flashMode = parameters.getFlashMode();
                    if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
                        // A null callback triggers auto focus without waiting for its result.
                        camera.autoFocus(null);
                    }
                } else {
                    Log.w(TAG, "Flash mode '" + flashMode + "' is not supported on this device");
                    this.flashMode = parameters.getFlashMode();
                }
            }
        }
    }

    //==============================================================================================
    // Private
    //==============================================================================================

    private int findCameraId(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Returns the first camera id with a matching facing.
        for (int i = 0, count = Camera.getNumberOfCameras(); i < count; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing)
                return i;
        }
        return -1;
    }


    private int[] selectPreviewFpsRange(Camera.Parameters parameters, float desiredPreviewFps) {
        // The camera API uses integers scaled by a factor of 1000 instead of floating-point frame
        // rates.
        int desiredPreviewFpsScaled = (int) (desiredPreviewFps * 1000.0f);

        // Pick the range with the minimum distance to the desired rate. Closer to 0 is better.
        int selectedIndex = -1;
        int selectedDiff = Integer.MAX_VALUE;

        List<int[]> previewFpsRangeList = parameters.getSupportedPreviewFpsRange();
        for (int i = 0, count = previewFpsRangeList.size(); i < count; i++) {
            int[] range = previewFpsRangeList.get(i);
            int deltaMin = desiredPreviewFpsScaled - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
            int deltaMax = desiredPreviewFpsScaled - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            // Distance is the sum over both ends. Example: for 30000, range [15000, 30000] scores
            // 15000 and [30000, 30000] scores 0.
            int diff = Math.abs(deltaMin) + Math.abs(deltaMax);
            // Strict less-than keeps the earliest of equally close ranges.
            if (diff < selectedDiff) {
                selectedDiff = diff;
                selectedIndex = i;
            }
        }
        return selectedIndex == -1 ? null : previewFpsRangeList.get(selectedIndex);
    }


    private Camera.Size selectPreviewSize(Camera.Parameters parameters, int desiredWidth,
                                          int desiredHeight) {

        // Pick the closest size that has exactly the desired aspect ratio. If there is none,
        // pick the closest size at all. Distance is the summed difference in width and height.
        Camera.Size sameRatioSize = null;
        Camera.Size closestSize = null;

        int sameRatioDifference = Integer.MAX_VALUE;
        int closestDifference = Integer.MAX_VALUE;
        // The builder keeps desiredHeight at 1 or more, so this never divides by zero.
        float desiredRatio = ((float) desiredWidth) / (float) desiredHeight;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // An "exact" size was requested; no search necessary
            if (size.width == desiredWidth && size.height == desiredHeight) {
                return size;
            }

            float ratio = (float) size.width / (float) size.height;
            int widthAndHeightDifference = Math.abs(size.width - desiredWidth)
                    + Math.abs(size.height - desiredHeight);

            // Same ratio wins over smaller distance. Example: for 1024x768, 800x600 (distance 392)
            // is chosen over 1280x720 (distance 304).
            if (ratio == desiredRatio && widthAndHeightDifference < sameRatioDifference) {
                sameRatioSize = size;
                sameRatioDifference = widthAndHeightDifference;
            }
            if (widthAndHeightDifference < closestDifference) {
                closestSize = size;
                closestDifference = widthAndHeightDifference;
            }
        }
        return sameRatioSize != null ? sameRatioSize : closestSize;
    }


    private int configureOrientation(Camera camera, Camera.Parameters parameters, int cameraId) {

        int degrees = 0;
        int rotation = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                // An unknown rotation is logged and treated as 0 degrees.
                Log.e(TAG, "Invalid rotation value: " + rotation);
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        int angle;
        int displayAngle;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera. Example: sensor orientation 270 at rotation 0 gives angle 270 and
            // display angle 90.
            angle = (cameraInfo.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360; // compensate for the mirror
        } else {
            // Back camera; adding 360 keeps the result non-negative. Example: orientation 90 at
            // display rotation 270 gives (90 - 270 + 360) % 360 = 180.
            angle = (cameraInfo.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }

        camera.setDisplayOrientation(displayAngle);
        // setCamera divides this value by 90 to get a frame rotation of 0 to 3.
        parameters.setRotation(angle);
        return angle;
    }

    //==============================================================================================
    // Frame processing
    //==============================================================================================

    /**
     * This runnable controls access to the underlying receiver, calling it to process frames when
     * available from the camera.  This is designed to run detection on frames as fast as possible
     * (i.e., without unnecessary context switching or waiting on the next frame).
     * <p/>
     * While detection is running on a frame, new frames may be received from the camera.  As these
     * frames come in, the most recent frame is held onto as pending.  As soon as detection and its
     * associated processing is done for the previous frame, detection on the mostly recently
     * received frame will immediately start on the same thread.
     */
    private static final class FrameProcessor implements Runnable, Camera.PreviewCallback {
        /**
         * Separate from CameraSource.lock so stop can join this thread while holding its own lock.
         */
        private final Object lock = new Object();
        private Detector<?> detector;

        private long startTime;

        // This lock guards all of the member variables below.

        private boolean running;

        // These pending variables hold the state associated with the new frame awaiting processing.
        private boolean framePending;
        private Frame.Builder frameBuilder;
        private int frameIndex;
        private byte[] frameBuffer;
        private Camera camera;

        public FrameProcessor(Detector<?> detector) {
            this.detector = detector;
            this.frameBuilder = new Frame.Builder();
            this.startTime = SystemClock.elapsedRealtime();
        }


        public void setRunning(boolean running) {
            synchronized (lock) {
                this.running = running;
                this.lock.notify();
            }
        }


        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            synchronized (lock) {
                // Only a flag is set: data is the single frameBuffer already wrapped by
                // frameBuilder, so nothing is copied.
                framePending = true;
                lock.notify();
            }
        }


        @Override
        public void run() {
            // The loop holds lock at all times except inside wait, so detection runs with it held;
            // onPreviewFrame and setRunning block until the current frame is finished.
            synchronized (lock) {
                while (true) {
                    // Hand the frame buffer back to the camera so it can be filled again.
                    if (this.camera != null)
                        this.camera.addCallbackBuffer(this.frameBuffer);

                    // Looping on the condition covers spurious wakeups.
                    while (running && !framePending) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }

                    // Shutdown takes priority over a pending frame.
                    if (!running) {
                        framePending = false;
                        return;
                    }

                    if (this.camera != null) {
                        Frame.Builder frameBuilder = this.frameBuilder;
                        // Ids start at 1; timestamps count from processor creation, not from
                        // camera start.
                        frameBuilder.setId(++frameIndex);
                        frameBuilder.setTimestampMillis(SystemClock.elapsedRealtime() - startTime);
                        Frame outputFrame = frameBuilder.build();

                        try {
                            detector.receiveFrame(outputFrame);
                        } catch (Throwable t) {
                            Log.e(TAG, "Exception thrown from the receiver", t);
                        } finally {
                            // Cleared even when the detector throws, so the thread waits for a new
                            // frame instead of repeating this one.
                            framePending = false;
                        }
                    }
                }
            }
        }


        /**
         * Sets the camera to use to receive frames for processing.
         */
        public void setCamera(Camera camera) {
            synchronized (lock) {
                // The camera can only be swapped while stopped.
                if (running)
                    throw new IllegalStateException("Cannot set camera while active");

                if (this.camera != null)
                    this.camera.setPreviewCallbackWithBuffer(null);

                this.camera = camera;

                if (camera != null) {
                    Camera.Parameters parameters = camera.getParameters();
                    Camera.Size size = parameters.getPreviewSize();
                    int format = parameters.getPreviewFormat();
                    // "rotation" holds 0, 90, 180 or 270 from configureOrientation, giving 0 to 3.
                    int frameRotation = parameters.getInt("rotation") / 90;

                    int dataBufferSize = computeBufferSize(size.width, size.height, format);
                    // Buffer and image data are set only when the required size changes;
                    // an equal size reuses both. Rotation is set every time.
                    if (this.frameBuffer == null || this.frameBuffer.length != dataBufferSize) {
                        this.frameBuffer = new byte[dataBufferSize];
                        this.frameBuilder.setImageData(ByteBuffer.wrap(this.frameBuffer), size.width,
                                size.height, format);
                    }
                    this.frameBuilder.setRotation(frameRotation);

                    camera.setPreviewCallbackWithBuffer(this);
                }
            }
        }


        /**
         * Closes the receiver associated with this processor.
         */
        public void release() {
            // Called by close after stop has joined the thread; detector is null afterwards, so a
            // second call throws.
            detector.release();
            detector = null;
        }

        /**
         * Computes the number of bytes required for the supplied preview format at the supplied
         * width and height using the expected bits per pixel metadata.
         *
         * @param width  width of the frame (in pixels)
         * @param height height of the frame (in pixels)
         * @param format image format constant
         * @return number of bytes required by the frame
         */
        private static int computeBufferSize(int width, int height, int format) {
            // Example: NV21 uses 12 bits per pixel, so 1024x768 needs 1179648 bytes, plus one.
            return (int) Math
                    .ceil(((long) (width * height * ImageFormat.getBitsPerPixel(format))) / 8.0) + 1;
        }
    }

    //==============================================================================================
    // Builder
    //==============================================================================================

    /**
     * Builder for configuring and creating an associated camera source.
     */
    public static final class Builder {
        Context context;
        Detector<?> detector;
        int facing;
        float fps;
        int previewWidth;
        int previewHeight;
        String flashMode;
        String focusMode;

        /**
         * Creates a camera source builder with the supplied receiver.  Camera preview images will be
         * streamed to the associated receiver.
         *
         * @param detector the receiver to be used to process camera frames
         */

        public Builder(Context context, Detector<?> detector) {
            if (context == null)
                throw new IllegalArgumentException("Context is null");
            if (detector == null)
                throw new IllegalArgumentException("Detector is null");

            this.context = context;
            this.detector = detector;
            // Defaults: 30 fps and a 1024x768 preview.
            this.fps = 30.0f;
            this.previewWidth = 1024;
            this.previewHeight = 768;
        }
        /**
         * Sets the focus mode that will be used when the camera is opened.  If the focus mode is not
         * supported, a warning is logged when the camera is opened.  By default, no focus mode is set.
         */
        public Builder setFocusMode(String mode) {
            this.focusMode = mode;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            if (fps <= 0.0f)
                throw new IllegalArgumentException("Invalid fps: " + fps);
            this.fps = fps;
            return this;
        }

        public Builder setPreviewSize(int width, int height) {
            // Both dimensions must lie in 1 to 1000000.
            if (width <= 0 || width > 1000000 || height <= 0 || height > 1000000)
                throw new IllegalArgumentException(
                        "Invalid preview size: " + width + "x" + height);
            this.previewWidth = width;
            this.previewHeight = height;
            return this;
        }

        /**
         * Creates an instance of the camera source.
         */
        public CameraSource build() {
            return new CameraSource(this);
        }
    }
}
