/*
 * Shows a camera preview dialog whose TextureView surface is handed to a ScannerBase set through
 * setCallback. The surface is re-attached whenever either the callback or the surface changes.
 * While the fragment exists, the activity's screen orientation is locked, and an orientation
 * listener rotates the flash button to stay upright as the device turns. The scanner is enabled on
 * resume, disabled on pause, and also follows the user-visible hint. Buttons toggle the flash
 * through the scanner's command interface and switch the window between wrap-content and
 * full-screen size, a choice kept across recreation, while system bars are dimmed on resume and
 * again 1.5 s after they change.
 */
package ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.mayer.esale2.R;
import content.ConfigUtils;
import app.scanner.ScannerBase;
import app.selection.ViewUtils;

public final class PreviewDialogFragment extends BaseDialogFragment implements TextureView.SurfaceTextureListener, View.OnClickListener, View.OnSystemUiVisibilityChangeListener {

	@SuppressWarnings("deprecation")
	private final class OrientationListener extends OrientationEventListener {

		private int rotation;

		public OrientationListener(Context context) {
			super(context);
			WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			switch (display.getRotation()) {
				case Surface.ROTATION_0:
					rotation = 0;
					break;
				case Surface.ROTATION_90:
					rotation = 90;
					break;
				case Surface.ROTATION_180:
					rotation = 180;
					break;
				case Surface.ROTATION_270:
					rotation = 270;
					break;
			}
			return;
		}

		@Override
		public void onOrientationChanged(int orientation) {
			updateRotation(orientation, rotation);
			return;
		}

	}

	private OrientationListener orientationListener;
	private ScannerBase callback;
	private View rootView;
	private TextureView textureView;
	private ImageButton flashButton;
	private ImageButton fullscreenButton;
	private boolean fullscreen;
	private Runnable hideUiRunnable;

	/**
	 * Returns early when nothing changes; the flag is updated only when a window exists, so a
	 * later call can still apply it.
	 */
	private void setFullscreen(boolean fullscreen) {
		if (this.fullscreen == fullscreen) return;
		Dialog dialog = getDialog();
		Window window = dialog.getWindow();
		if (window == null) return;
		this.fullscreen = fullscreen;
		WindowManager.LayoutParams attributes = window.getAttributes();
		if (fullscreen) {
			attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
			attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
			window.setBackgroundDrawableResource(R.drawable.preview_dialog_fullscreen_background);
			window.setAttributes(attributes);
		} else {
			attributes.width = WindowManager.LayoutParams.WRAP_CONTENT;
			attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(attributes);
			window.setBackgroundDrawableResource(R.drawable.preview_dialog_background);
		}
		return;
	}

	private void setOrientationLocked(boolean locked) {
		Activity activity = getActivity();
		if (locked) {
			// From API 18 the current orientation is frozen as it is; older releases can only
			// request plain landscape or portrait matching the current configuration.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			} else {
				Configuration configuration = activity.getResources().getConfiguration();
				boolean landscape = ConfigUtils.isLandscape(configuration);
				if (landscape) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		return;
	}

	public PreviewDialogFragment() {
		super();
		return;
	}

	@Override
	public void onCreate(Bundle arguments) {
		super.onCreate(arguments);
		// The display rotation is read here, before the lock below is requested.
		orientationListener = new OrientationListener(getContext());
		hideUiRunnable = new Runnable() {

			@Override
			public void run() {
				hideSystemUi();
				return;
			}

		};
		setOrientationLocked(true);
		// The bundle is saved state: null means a fresh start, which sets the dialog style, while
		// a saved bundle restores the fullscreen choice written by onSaveInstanceState.
		if (arguments == null) {
			setStyle(DialogFragment.STYLE_NORMAL, R.style.AppThemeOverlay_Dialog_Preview);
		} else {
			fullscreen = arguments.getBoolean("esale:fullscreen");
		}
		return;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unlocking only when the fragment is being removed keeps the lock across a
		// configuration-change recreation.
		if (isRemoving()) setOrientationLocked(false);
		return;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("esale:fullscreen", fullscreen);
		return;
	}

	@Override
	public void onPause() {
		super.onPause();
		orientationListener.disable();
		if (callback != null) callback.setEnabled(false);
		return;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Dims the system bars at once rather than waiting for a visibility change.
		hideUiRunnable.run();
		orientationListener.enable();
		if (callback != null) callback.setEnabled(true);
		return;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The flag is cleared first because setFullscreen returns early when the requested state
		// equals the current one; this applies the saved choice to the new window.
		if (fullscreen) {
			fullscreen = false;
			setFullscreen(true);
		}
		fullscreenButton.setActivated(fullscreen);
		return;
	}

	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		if (callback != null) callback.setEnabled(visible);
		return;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		flashButton.setOnClickListener(null);
		flashButton = null;
		fullscreenButton.setOnClickListener(null);
		fullscreenButton = null;
		textureView.setSurfaceTextureListener(null);
		textureView = null;
		rootView.setOnSystemUiVisibilityChangeListener(null);
		rootView = null;
		return;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.dialog_preview, container, false);
		rootView.setOnSystemUiVisibilityChangeListener(this);
		textureView = (TextureView)rootView.findViewById(R.id.surface);
		flashButton = (ImageButton)rootView.findViewById(R.id.flash_toggle_button);
		fullscreenButton = (ImageButton)rootView.findViewById(R.id.fullscreen_toggle_button);
		textureView.setSurfaceTextureListener(this);
		// After 200 ms, showPreview hides the first child of the texture's parent, shows the
		// texture, and reveals the flash button's container.
		textureView.postDelayed(new Runnable() {

			@Override
			public void run() {
				showPreview();
				return;
			}

		}, 200); // 200ms
		// Flash can be toggled only on devices that report a camera flash.
		flashButton.setEnabled(getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
		flashButton.setOnClickListener(this);
		fullscreenButton.setOnClickListener(this);
		return rootView;
	}

	protected void hideSystemUi() {
		// rootView is null once the view is destroyed, so a late run of the posted runnable does
		// nothing.
		if (rootView != null) rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		return;
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.flash_toggle_button:
				if (callback != null) {
					// The activated look flips only when the scanner reports that it handled the
					// command.
					if (callback.handleCommand("toggleFlashMode", new Object[0])) {
						flashButton.setActivated(!flashButton.isActivated());
					}
				}
				break;
			case R.id.fullscreen_toggle_button:
				// The button's activated state drives the toggle and is kept equal to the window
				// state.
				boolean fullscreen = fullscreenButton.isActivated();
				setFullscreen(!fullscreen);
				fullscreenButton.setActivated(!fullscreen);
				break;
		}
		return;
	}

	/**
	 * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureAvailable(android.graphics.SurfaceTexture,
	 * int, int)
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// The surface may become available after setCallback has run, so the attachment happens
		// here in that case.
		if (callback != null) callback.setSurfaceTexture(surface);
		return;
	}

	/**
	 * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureDestroyed(android.graphics.SurfaceTexture)
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// The scanner is detached before the texture goes away; returning true lets the
		// TextureView release the SurfaceTexture.
		if (callback != null) callback.setSurfaceTexture(null);
		textureView.setVisibility(View.INVISIBLE);
		return true;
	}

	/**
	 * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture,
	 * int, int)
	 */
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		// Do nothing
		return;
	}

	/**
	 * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureUpdated(android.graphics.SurfaceTexture)
	 */
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		// Do nothing
		return;
	}

	protected void updateRotation(int deviceOrientation, int defaultOrientation) {
		if (flashButton == null || deviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
		// Example: sensor reading 80 snaps to 90, and with reference 0 the button turns to (360 -
		// 90 - 0) % 360 = 270. A reading of 350 snaps to 360, giving 0, and the rotation is set
		// only when it differs.
		deviceOrientation = (deviceOrientation + 45) / 90 * 90; // Snap to the nearest multiple of 90
		int interfaceOrientation = (360 - deviceOrientation - defaultOrientation) % 360;
		if ((int)flashButton.getRotation() != interfaceOrientation) {
			flashButton.setRotation(interfaceOrientation);
		}
		return;
	}

	protected void showPreview() {
		if (textureView != null) {
			ViewGroup parentView = ViewUtils.getParentView(textureView);
			View progressView = parentView.getChildAt(0);
			progressView.setVisibility(View.GONE);
			textureView.setVisibility(View.VISIBLE);
		}
		if (flashButton != null) {
			ViewGroup parentView = ViewUtils.getParentView(flashButton);
			parentView.setVisibility(View.VISIBLE);
		}
		return;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		Window window = dialog.getWindow();
		// Marks the focusable dialog window as not needing to interact with the input method.
		if (window != null) window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		return dialog;
	}

	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		// Any change away from low profile, such as a touch revealing the bars, schedules a
		// re-dim.
		if (visibility != View.SYSTEM_UI_FLAG_LOW_PROFILE) {
			rootView.postDelayed(hideUiRunnable, 1500); // 1.5 seconds
		}
		return;
	}

	public void setCallback(ScannerBase callback) {
		// The previous scanner is detached from the surface first. The new one gets the current
		// surface at once if it is available; otherwise onSurfaceTextureAvailable delivers it
		// later.
		if (this.callback == callback) return;
		if (this.callback != null) this.callback.setSurfaceTexture(null);
		this.callback = callback;
		if (callback != null) {
			if (textureView != null && textureView.isAvailable()) {
				callback.setSurfaceTexture(textureView.getSurfaceTexture());
			}
		}
		return;
	}

}
