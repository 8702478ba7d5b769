/*
 * Shows one merchandise record as a header with a photo above a list of detail cards, and lets the
 * user attach, replace or remove that record's photo. onCreate loads the record named by the
 * "esale:ID" argument and resolves its photo file from the record field chosen in profile
 * settings; createHeaderView and createCards then render it, with each card built by buildCard
 * from a card type constant. Camera shots land in a temporary file that is renamed into place,
 * while gallery picks are copied; both paths end in replacePhoto, which swaps the stored file and
 * reloads the header image through Glide. When an image loads, PhotoLoadListener picks a palette
 * color and tints the label area through setHeaderColor.
 */
package ui2;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v4.os.EnvironmentCompat;
import android.support.v7.graphics.Palette;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.EmptySignature;
import com.mayer.esale2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import content.ConfigUtils;
import content.IntentFactory;
import content.ProfileSettings;
import content.SettingsStore;
import data.Merchandise;
import ui.dialog.MessageDialog;
import app.graphics.ColorEvaluator;
import app.graphics.LongKey;
import app.graphics.PngImageLoader;
import app.files.FileFilters;
import app.files.FileUtils;
import app.util.FileLogger;
import app.util.NumberFormatter;

/**
 * Serves as the click listener for its own header view and as a KeyEvent.Callback, where the
 * camera key starts the camera on a short press and the gallery on a long press.
 */
final public class MerchandiseFragment extends CardFragment
		implements KeyEvent.Callback, View.OnClickListener {
	/**
	 * Read from the settings store in onCreate and used only to build the number formatter, so it
	 * fixes decimal separators in every formatted card value.
	 */
	private Locale locale;
	private SettingsStore preferences;
	// Parameters
	private Merchandise merchandise;
	/**
	 * Temporary capture target handed to the camera app. It is saved under "esale:cameraPath" so
	 * it survives recreation while the camera app is in front, and replacePhoto compares against
	 * it to choose renaming over copying.
	 */
	private File cameraFile;
	/**
	 * Stored photo of the current record, or null when none exists on disk; a non-null value
	 * enables the remove menu item and its file is deleted when the photo is replaced.
	 */
	private File photoFile;
	/**
	 * Name of the merchandise field whose value becomes the photo file name.
	 */
	private String photoName;
	// View references
	private View headerView;
	/**
	 * Background target of setHeaderColor; it is set to null in onDestroyView, so a Glide callback
	 * arriving after the view is gone skips tinting.
	 */
	private View labelContainer;
	private TextView titleView;
	private TextView subtitleView;
	private ImageView photoView;
	// Dialogs
	private static final String DIALOG_PHOTO_REMOVAL =
			"dialog:photoRemove";
	// Request codes
	private static final int ACTIVITY_REQUEST_GALLERY = 1;
	private static final int ACTIVITY_REQUEST_CAMERA = 2;
	/**
	 * Permission request codes are delivered to onRequestPermissionsResult, apart from activity
	 * results, so it may share the value 1 with the gallery request code.
	 */
	private static final int PERMISSIONS_REQUEST_CAMERA = 1;
	// Card types
	private static final int CARD_BASIC = 1;
	/**
	 * Card ids accepted by buildCard; the order in which createCards adds them fixes the display
	 * order, not these values.
	 */
	private static final int CARD_TAX = 2;
	private static final int CARD_UNITS = 3;
	private static final int CARD_INVENTORY = 4;
	private static final int CARD_CODES = 5;
	private static final int CARD_DISCOUNTS = 6;
	private static final int CARD_LIMITS = 7;
	private static final int CARD_PERMITS = 8;
	private static final int CARD_STATE = 9;
	private static final int CARD_MEMORANDA = 10;
	/**
	 * Formats card numbers with the configured locale, so "%.3f" on 12.5 yields "12.500" or
	 * "12,500" depending on that locale.
	 */
	private NumberFormatter formatter;
	// Image utils
	private PhotoLoadListener photoListener;
	/**
	 * Passed to each Glide request's encoder() in loadPhotoView; which cached result a request
	 * matches is decided by the signature set there, not by this object.
	 */
	private PngImageLoader signature;
	private Drawable placeholderDrawable;
	private Drawable errorDrawable;

	/**
	 * Returns a fixed "camera.jpg" path inside a hidden .temp folder of app-specific external
	 * storage, so each capture overwrites the previous temporary shot. Returns null when no record
	 * is loaded or that storage is not mounted, and launchCamera then shows a storage snackbar.
	 */
	private File createCameraFile() {
		if (merchandise == null) return null;

		final File dir = getContext()
				.getExternalFilesDir("photos/merchandise/.temp");
		if (dir != null && Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(dir)))
			// Return file in temporary directory
			return new File(dir, "camera.jpg");
		else return null;
	}

	/**
	 * Builds photos/merchandise/<sanitized field value>.jpg without checking that the file exists;
	 * callers test existence themselves. Returns null when no record is loaded, storage is not
	 * mounted, or the configured field has no value.
	 */
	private File getPhotoFile() {
		if (merchandise == null) return null;

		File dir = getContext().getExternalFilesDir("photos/merchandise");
		if (dir != null && Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(dir))) {
			// Use the identity field to create the file name
			Object obj = merchandise.getField(photoName);

			// Abort if identifier is unavailable
			if (obj == null) return null;
			dir = new File(dir, FileFilters.sanitize(obj.toString()) + ".jpg");
		} else dir = null;

		return dir;
	}

	/**
	 * Glide's signature is the file's modification time, so after a rename or copy the new
	 * timestamp keeps the earlier cropped result from being reused; with no photo an empty
	 * signature is used instead.
	 */
	private void loadPhotoView() {
		final DrawableTypeRequest<File> request = Glide.with(this).load(photoFile);

		request.encoder(signature);
		request.signature(photoFile != null ?
				new LongKey(photoFile.lastModified()) :
				EmptySignature.obtain()); // No item specific key required
		request.diskCacheStrategy(DiskCacheStrategy.RESULT); // Cache only the final result on disk
		request.centerCrop();

		request.error(errorDrawable);
		request.placeholder(placeholderDrawable);
		// Tints the label area once the image is ready, or resets it to the scrim color when
		// loading fails.
		request.listener(photoListener);

		request.into(photoView);
	}

	/**
	 * Acts only on an existing regular file while the fragment is attached, and does nothing when
	 * no installed app can view images.
	 */
	private void openPhoto() {
		if (photoFile == null || !photoFile.exists()
				|| !photoFile.isFile() || !isAdded())
			return;

		final Intent intent = IntentFactory
				.createViewIntent(photoFile, "image/*");
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		if (IntentFactory.canResolveIntent(getContext(), intent))
			startActivity(intent);
	}

	/**
	 * The temporary file is resolved before the permission check, so a missing storage is reported
	 * even without the permission. When the permission is missing the request is issued and the
	 * method returns; onRequestPermissionsResult calls it again on grant, which resolves the file
	 * anew.
	 */
	private void launchCamera() {
		cameraFile = createCameraFile();

		if (cameraFile == null) {
			Snackbar.make(rootView2,
					R.string.toast_no_external_storage, Snackbar.LENGTH_LONG)
					.show();
			return;
		}

		final int result = PermissionChecker.checkSelfPermission(getContext(),
				Manifest.permission.CAMERA);

		if (result != PermissionChecker.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.CAMERA},
					PERMISSIONS_REQUEST_CAMERA);
			return;
		}

		// Check if the directory exists
		final File parent = cameraFile.getParentFile();
		if (parent != null && !parent.exists()) parent.mkdirs();

		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// EXTRA_OUTPUT makes the camera app write the full image into cameraFile, and the grant
		// flags let that app read and write the URI; the result arrives in onActivityResult as
		// ACTIVITY_REQUEST_CAMERA.
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				FileUtils.getFileUri(cameraFile));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
				.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
				.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		if (IntentFactory.canResolveIntent(getContext(), intent))
			startActivityForResult(intent, ACTIVITY_REQUEST_CAMERA);
	}

	/**
	 * Picks from the device image collection; EXTRA_LOCAL_ONLY asks pickers for on-device items,
	 * and the chosen URI is handled in onActivityResult as ACTIVITY_REQUEST_GALLERY.
	 */
	private void launchGallery() {
		final Intent intent = new Intent(Intent.ACTION_PICK);

		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
				.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
				.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		if (IntentFactory.canResolveIntent(getContext(), intent))
			startActivityForResult(intent, ACTIVITY_REQUEST_GALLERY);
	}

	private void openWebpage() {
		if (!isAdded()) return;
		String href = merchandise.webpage;
		if (href == null) return;

		// Prepend scheme
		if (!href.contains("://"))
			href = "http://" + href;
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		if (IntentFactory.canResolveIntent(getContext(), intent))
			startActivity(intent);
	}

	/**
	 * Returns at once when source is already the current photo or both are null. The old file is
	 * removed first; when the new file cannot be resolved, copied or renamed, the method returns
	 * with photoFile left null and without reloading the view. Passing null removes the photo and
	 * reloads the header.
	 */
	private void replacePhoto(File source) {
		if ((photoFile != null) ? photoFile.equals(source) : source == null)
			return;

		// Remove existing file as well as the reference
		if (photoFile != null) {
			photoFile.delete();
			photoFile = null;
		}

		if (source != null) {
			// Get a reference to target file
			final File target = getPhotoFile();

			// Abort if the file could not be resolved
			if (target == null) return;

			final boolean success;
			// A camera shot is moved into place because its temporary file is no longer needed; a
			// gallery file is copied so the user's original stays where it was.
			if (!source.equals(cameraFile))
				success = FileUtils.copyFile(source, target);
			else {
				target.delete(); // Ensure that renaming will succeed
				success = cameraFile.renameTo(target);
			}

			if (!success) return;
			photoFile = target;
		}

		// Update photo view
		loadPhotoView();
	}

	/**
	 * With smooth set, the background drawable's "color" property is animated from its current
	 * value over 200 ms through ColorEvaluator; otherwise the color is set at once. The background
	 * was mutated in createHeaderView, so tinting does not change other views sharing that
	 * drawable.
	 */
	protected void setHeaderColor(int color, boolean smooth) {
		final View view = labelContainer;

		// abort if no view to work with
		if (view == null) return;

		if (smooth) {
			final ObjectAnimator animator = ObjectAnimator.ofObject(
					view.getBackground(), "color",
					ColorEvaluator.getInstance(), color);
			animator.setDuration(200L);
			animator.start();
		} else view.setBackgroundColor(color);
	}

	/**
	 * Maps type codes 0 to 3 to labels; any other code yields null, which the basic card receives
	 * as its value.
	 */
	private String typeName(int value) {
		switch (value) {
			case 0:
				return getString(R.string.merchandise_standard);
			case 1:
				return getString(R.string.merchandise_service);
			case 2:
				return getString(R.string.merchandise_package);
			case 3:
				return getString(R.string.merchandise_set);
			// Invalid type
			default:
				return null;
		}
	}

	/**
	 * Drops view references so callbacks after the view is destroyed see nulls, and detaches the
	 * header click listener before releasing it.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Set instance references to null
		photoView = null;
		labelContainer = null;
		titleView = null;
		subtitleView = null;

		if (headerView != null) {
			headerView.setOnClickListener(null);
			headerView = null;
		}
	}

	/**
	 * Only camera and gallery results are handled here; other request codes go to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Handle camera
			case ACTIVITY_REQUEST_CAMERA:
				// After recreation cameraFile comes from the saved state restored in onCreate, so
				// the shot taken before recreation is still found.
				if (resultCode != Activity.RESULT_OK) return;

				// Replace the old photo
				replacePhoto(cameraFile);
				break;

			// Handle gallery
			case ACTIVITY_REQUEST_GALLERY:
				if (resultCode != Activity.RESULT_OK) return;

				// Process provided data
				final Uri source = data.getData();
				if (source == null) return;

				// Ensure that external storage is mounted
				final File target = getPhotoFile();
				if (target == null) {
					Snackbar.make(rootView2,
							R.string.toast_no_external_storage, Snackbar.LENGTH_LONG)
							.show();
					return;
				}

				final String scheme = source.getScheme();
				if (scheme == null) return;

				final File photo;
				final ContentResolver resolver;
				Cursor cursor = null;

				switch (scheme) {
					case ContentResolver.SCHEME_CONTENT:
						resolver = getContext().getContentResolver();

						try {
							// Work out photo path from content URI
							cursor = resolver.query(source,
									new String[]{MediaStore.MediaColumns.DATA},
									null, null, null);
							if (cursor != null && cursor.moveToFirst()
									&& !cursor.isNull(0))
								photo = new File(cursor.getString(0));
							else photo = null;
						} finally {
							// Closing in finally releases the cursor even when reading the column
							// throws.
							if (cursor != null) cursor.close();
						}
						break;

					case ContentResolver.SCHEME_FILE:
						photo = new File(source.getPath());
						break;

					// Leave other schemes
					default:
						return;
				}

				if (photo != null && photo.exists())
					replacePhoto(photo);
				break;

			// Fallback
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Enable removal action only if photo file exists
		menu.findItem(R.id.menu_item_remove)
				.setEnabled(photoFile != null);
	}

	/**
	 * Settings, formatter and image helpers are set up before the arguments are read, so they
	 * exist even when no record is loaded. Without an "esale:ID" argument merchandise stays null,
	 * and createHeaderView and createCards then return null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		final Context context = getContext();

		// Create a new settings store
		preferences = new SettingsStore(context);

		// Get the locale
		locale = preferences.getLocale();

		// Instantiate a new number formatter
		formatter = new NumberFormatter(locale);

		final ProfileSettings settings = new ProfileSettings(context);
		photoName = settings.getMerchPhotoField();

		// image loading utils
		photoListener = new PhotoLoadListener();
		signature = new PngImageLoader(context);

		errorDrawable = ContextCompat.getDrawable(context,
				R.drawable.ic_image_broken_96dp);
		placeholderDrawable = ContextCompat.getDrawable(context,
				R.drawable.ic_image_96dp);

		// Restore state
		if (savedInstanceState != null) {
			cameraFile = (File) savedInstanceState
					.getSerializable("esale:cameraPath");
		}

		// Get the arguments
		final Bundle arguments = getArguments();

		// Abort if there are no arguments
		if (arguments == null || !arguments.containsKey("esale:ID"))
			return;

		// Get the identifier
		final long id = arguments.getLong("esale:ID", -1);
		// Get the resulting merchandise data
		merchandise = repository.findMerchandise(id);
		// Get merchandise photo file
		photoFile = getPhotoFile();

		// A resolved path without a file counts as no photo, which keeps the remove action
		// disabled.
		if (photoFile != null && !photoFile.exists())
			photoFile = null; // Photo file does not exist
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save state between configuration changes
		outState.putSerializable("esale:cameraPath", cameraFile);
	}

	/**
	 * Expects merchandise to be loaded, since every case reads its fields; an id outside the card
	 * constants throws IllegalArgumentException.
	 */
	protected CardSection buildCard(int id) {
		CardSection card = new CardSection(clickListener);

		switch (id) {
			case CARD_BASIC:
				card.addItem(getString(R.string.column_towary_id), merchandise.id);
				card.addItem(getString(R.string.column_towary_typ), typeName(merchandise.type));
				card.addItem(getString(R.string.column_towary_producent), merchandise.producer);
				card.addItem(getString(R.string.column_towary_opis), merchandise.description);
				break;

			case CARD_TAX:
				card.setTitle(getString(R.string.details_tax_info));

				// Calculate value for VAT
				final double vat = merchandise.vatRate;
				final String value;

				// A rate of 23.0 shows as "23.0 %" in the locale's format, exactly -1.0 shows the
				// exempted label, and any other negative, such as -2.0, shows the not-taxable
				// label.
				if (vat >= 0.0)
					value = formatter.format("%.1f %%", vat);
				else if (vat == -1.0)
					value = getString(R.string.tax_rate_exempted); // zw.
				else
					value = getString(R.string.tax_rate_not_taxable); // nd.

				card.addItem(getString(R.string.column_towary_vatstawka), value);
				card.addItem(getString(R.string.column_towary_swwpkwiu), merchandise.swwpkwiu);
				break;

			case CARD_UNITS:
				// A null unit becomes an empty string, so a package size of 12 prints as "12.000 "
				// rather than "12.000 null".
				final String unit = merchandise.unit == null ? "" : merchandise.unit;

				card.setTitle(getString(R.string.details_units));

				card.addItem(getString(R.string.column_towary_jm), unit);
				card.addItem(getString(R.string.column_towary_opak),
						formatter.format("%.3f %s", merchandise.packageSize, unit));
				break;

			case CARD_INVENTORY:
				final String unit2 = merchandise.unit == null ? "" : merchandise.unit;

				card.setTitle(getString(R.string.details_inventory));

				card.addItem(getString(R.string.column_towary_stan),
						formatter.format("%.3f %s", merchandise.stock, unit2));
				card.addItem(getString(R.string.column_towary_stanpomocniczy),
						formatter.format("%.3f %s", merchandise.auxStock, unit2));
				card.addItem(getString(R.string.column_towary_stanogolny),
						formatter.format("%.3f %s", merchandise.generalStock, unit2));
				break;

			case CARD_CODES:
				card.addItem(getString(R.string.column_towary_grupa), merchandise.group);
				card.addItem(getString(R.string.column_towary_klasa), merchandise.classCode);
				// Given the card_item_webpage id so onCardItemClick can open the link when the
				// item is tapped.
				card.addItem(
						R.id.card_item_webpage, 0,
						getString(R.string.column_towary_link), merchandise.webpage,
						R.drawable.ic_public, 0);
				card.addItem(getString(R.string.column_towary_barkod), merchandise.barcode);
				break;

			case CARD_DISCOUNTS:
				card.setTitle(getString(R.string.details_discounts));
				card.addItem(getString(R.string.column_towary_idr), merchandise.discountId);
				card.addItem(getString(R.string.column_towary_grupar), merchandise.discountGroup);
				break;

			case CARD_LIMITS:
				card.setTitle(getString(R.string.details_limits));
				card.addItem(getString(R.string.column_towary_rabatmax),
						formatter.format("%.2f %%", merchandise.maxDiscount));

				// An infinite minimum margin is shown as a null value rather than a formatted
				// number.
				final String minMargin = Double.isInfinite(merchandise.minMargin)
						? null : formatter.format("%.2f %%", merchandise.minMargin);
				card.addItem(getString(R.string.column_towary_marzamin), minMargin);
				break;

			case CARD_PERMITS:
				card.setTitle(getString(R.string.details_permits_required));

				// Iterate over set of bits
				for (int i = 0; i < 32; i++) {
					final int current = 1 << i;

					// Skip bits that do not match
					if ((merchandise.permits & current) != current) continue;

					// One or more required permits
					final String name = repository.queryString(
							"SELECT nazwa FROM zezwolenia" +
									" WHERE id = ?", current);

					if (name != null) card.addItem(0, 1, name, null);
				}
				break;

			case CARD_STATE:
				card.setTitle(getString(R.string.details_status));

				card.addItem(getString(R.string.column_towary_promocja),
						merchandise.promotion ? getString(R.string.button_yes)
								: getString(R.string.button_no));
				card.addItem(getString(R.string.column_towary_blokada),
						merchandise.blocked ? getString(R.string.button_yes)
								: getString(R.string.button_no));
				card.addItem(getString(R.string.column_towary_nowy),
						merchandise.isNew ? getString(R.string.button_yes)
								: getString(R.string.button_no));
				break;

			case CARD_MEMORANDA:
				card.setTitle(getString(R.string.details_extra_info));

				card.addItem(getString(R.string.column_towary_info1), merchandise.info1);
				card.addItem(getString(R.string.column_towary_info2), merchandise.info2);
				card.addItem(getString(R.string.column_towary_info3), merchandise.info3);
				card.addItem(getString(R.string.column_towary_uwagi), merchandise.remarks);
				break;

			// Invalid parameter
			default:
				throw new IllegalArgumentException("Unknown card type: " + id);
		}

		return card;
	}

	@Override
	public ArrayList<CardSection> createCards() {
		if (merchandise == null) return null;
		// The capacity of 11 is only an initial size; at most ten cards are added.
		ArrayList<CardSection> cards = new ArrayList<>(11);

		// Basic info
		cards.add(buildCard(CARD_BASIC));
		// Tax info
		cards.add(buildCard(CARD_TAX));
		// Units
		cards.add(buildCard(CARD_UNITS));
		// Inventory
		cards.add(buildCard(CARD_INVENTORY));
		// Codes and description
		cards.add(buildCard(CARD_CODES));
		// Discounts
		cards.add(buildCard(CARD_DISCOUNTS));
		// Limitations
		cards.add(buildCard(CARD_LIMITS));
		// Required permits
		if (merchandise.permits != 0L)
			cards.add(buildCard(CARD_PERMITS));
		// Current status
		cards.add(buildCard(CARD_STATE));
		// Extra information
		cards.add(buildCard(CARD_MEMORANDA));

		return cards;
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();

		// Handle header clicks
		switch (id) {
			// Open the photo in a viewer
			case R.id.header:
				openPhoto();
				break;
		}
	}

	/**
	 * startTracking is needed so the system reports a held camera key through onKeyLongPress and
	 * marks the later release as canceled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle camera button
		switch (keyCode) {
			case KeyEvent.KEYCODE_CAMERA:
				// Allow key long press
				event.startTracking();
				return true;
		}

		return false;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// Handle camera button
		switch (keyCode) {
			case KeyEvent.KEYCODE_CAMERA:
				// Launch image selection intent
				launchGallery();
				return true;
		}

		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Handle camera button
		switch (keyCode) {
			case KeyEvent.KEYCODE_CAMERA:
				// Skip the release that ends a long press
				if (event.isCanceled()) return true;
				// Launch camera
				launchCamera();
				return true;
		}

		return false;
	}

	/**
	 * On grant launchCamera runs again from the start; on denial or an empty result a snackbar
	 * offers a shortcut to this app's system settings page.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Handle camera permission request
			case PERMISSIONS_REQUEST_CAMERA:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					launchCamera(); // Permission is granted
				} else {
					Snackbar sb = Snackbar.make(rootView2,
							R.string.toast_no_permission, Snackbar.LENGTH_LONG)
							.setAction(R.string.button_settings, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Launch application settings
									final Intent intent = new Intent(
											Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
											Uri.fromParts("package",
													getContext().getPackageName(), null));
									intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
											.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

									// Check for resolution failure
									if (IntentFactory.canResolveIntent(
											getContext(), intent))
										startActivity(intent);
								}
							});
					sb.show();
				}
				break;

			// Fallback
			default:
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
		}
	}

	/**
	 * Returns null when no record is loaded. The view references taken here are the ones
	 * setHeaderColor and loadPhotoView rely on, so this must run before the first image load.
	 */
	@Override
	public View createHeaderView(LayoutInflater inflater,
	                             ViewGroup container, Bundle savedInstanceState) {
		if (merchandise == null) return null;

		final View view = inflater.inflate(R.layout.header_merchandise,
				container, false);

		// Assign header view reference
		headerView = view;
		// Set header click listener
		headerView.setOnClickListener(this);

		// Get references to views inside of the layout
		labelContainer = view.findViewById(R.id.label_container);
		titleView = (TextView) labelContainer.findViewById(R.id.text1);
		subtitleView = (TextView) labelContainer.findViewById(R.id.text2);
		photoView = (ImageView) view.findViewById(R.id.image);

		// Enable color tinting of the background
		labelContainer.getBackground().mutate();

		// Update heading information
		titleView.setText(merchandise.name);
		subtitleView.setText(merchandise.code);
		// Load image into the view
		loadPhotoView();

		return view;
	}

	/**
	 * The camera item is hidden on devices without a camera feature, leaving only the gallery and
	 * removal actions.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.details_merchandise_menu, menu);
		final boolean hasCamera = getContext().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA);

		// Hide launch camera when camera is disabled
		menu.findItem(R.id.menu_item_photo_camera).setVisible(hasCamera);
	}

	/**
	 * The removal dialog is created bare in onOptionsItemSelected and configured here each time it
	 * is shown, including after recreation. It defaults to the negative button and sends its
	 * answer to onButtonClick through this fragment.
	 */
	@Override
	public void onDialogShown(DialogFragment dialog) {
		final String tag = dialog.getTag();
		final MessageDialog messageDialog;

		switch (tag) {
			// Handle photo removal
			case DIALOG_PHOTO_REMOVAL:
				// Modify message dialog appearance
				messageDialog = (MessageDialog) dialog;
				messageDialog.setTitleRes(R.string.title_question);
				messageDialog.setMessageRes(R.string.message_photo_removal);

				// Button configuration
				messageDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
				messageDialog.setPositiveTextRes(R.string.button_yes);
				messageDialog.setNegativeTextRes(R.string.button_no);

				// Enable confirmation sound
				messageDialog.setSoundEnabled(true);
				messageDialog.setListener(this);
				break;

			// Fallback
			default:
				super.onDialogShown(dialog);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Launch camera
			case R.id.menu_item_photo_camera:
				launchCamera();
				return true;

			// Launch gallery
			case R.id.menu_item_photo_gallery:
				launchGallery();
				return true;

			// Remove photo
			case R.id.menu_item_remove:
				new MessageDialog().show(getFragmentManager(),
						DIALOG_PHOTO_REMOVAL);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only a positive answer deletes the photo, through replacePhoto(null); any other button just
	 * dismisses the dialog.
	 */
	@Override
	public void onButtonClick(DialogFragment dialog, int which) {
		final String tag = dialog.getTag();

		switch (tag) {
			// Handle photo removal
			case DIALOG_PHOTO_REMOVAL:
				if (which != DialogInterface.BUTTON_POSITIVE) {
					dialog.dismiss();
				} else {
					dialog.dismiss();
					// Remove photographic file
					replacePhoto(null);
				}
				break;

			// Fallback
			default:
				super.onButtonClick(dialog, which);
		}
	}

	/**
	 * Short and long clicks are treated alike, and only the webpage item reacts.
	 */
	@Override
	public void onCardItemClick(View v, CardItem item,
	                            boolean longClick) {

		switch (item.getId()) {
			// Open webpage URL in a browser
			case R.id.card_item_webpage:
				openWebpage();
				break;
		}
	}

	/**
	 * Repeated key events are not handled, so they fall through to other handlers.
	 */
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return false;
	}

	/**
	 * Its fields are computed when it is constructed in onCreate, where resources and context are
	 * available. Both callbacks return false, so Glide still shows its error drawable or sets the
	 * loaded image itself.
	 */
	private final class PhotoLoadListener
			implements RequestListener<File, GlideDrawable> {
		private final boolean isLargeScreen = ConfigUtils
				.isLargeScreen(getResources().getConfiguration());
		private final int scrimColor = ContextCompat
				.getColor(getContext(), R.color.scrim);

		@Override
		public boolean onException(Exception e, File file,
		                           Target<GlideDrawable> target,
		                           boolean isFirstResource) {
			if (e != null) {
				e.printStackTrace();
				FileLogger.logError(e);
			}

			// Reset label overlay color
			setHeaderColor(scrimColor, false);
			// Error loading image file
			return false;
		}

		@Override
		public boolean onResourceReady(GlideDrawable resource,
		                               File model, Target<GlideDrawable> target,
		                               boolean isFromMemoryCache,
		                               boolean isFirstResource) {
			final Bitmap bitmap = toBitmap(resource);

			// Abort on unsupported bitmap
			if (bitmap == null) return false;
			int color = scrimColor; // Default

			// Extract color from photo
			final Palette palette = new
					Palette.Builder(bitmap).generate();
			Palette.Swatch swatch;
			// Large screens try the dark muted swatch, then dark vibrant; other screens try
			// vibrant, then muted; the scrim color is kept when neither exists.
			if (isLargeScreen)
				swatch = palette.getDarkMutedSwatch();
			else swatch = palette.getVibrantSwatch();

			if (swatch != null) color = swatch.getRgb();
			else {
				// Attempt to get secondary swatch
				if (isLargeScreen)
					swatch = palette.getDarkVibrantSwatch();
				else swatch = palette.getMutedSwatch();

				if (swatch != null) color = swatch.getRgb();
			}

			// Set colored label overlay
			setHeaderColor(color, !isFromMemoryCache);
			return false;
		}

		/**
		 * A GIF is sampled from its first frame; any other drawable type yields null, and
		 * onResourceReady then leaves the header color unchanged.
		 */
		private Bitmap toBitmap(GlideDrawable resource) {
			final Bitmap bitmap;

			if (resource instanceof GlideBitmapDrawable) {
				bitmap = ((GlideBitmapDrawable) resource).getBitmap();
			} else if (resource instanceof GifDrawable) {
				bitmap = ((GifDrawable) resource).getFirstFrame();
			} else bitmap = null;

			return bitmap;
		}
	}
}
