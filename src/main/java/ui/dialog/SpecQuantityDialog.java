/*
 * Shows a dialog for entering the quantity of one merchandise and storing it as an item of the
 * current document, which comes from the host activity's DocumentManager. The dialog edits either
 * an existing DocumentItem or a Merchandise that has no item yet; refreshViews resolves the other
 * half, works out the available maximum and fills the views. Typing in the quantity or packages
 * field recalculates the other field through afterTextChanged, and the updatingText flag stops the
 * two fields from feeding each other. saveItem validates the input, creates or updates the item,
 * recalculates the document and notifies observers. A comments dialog and a feature list run as
 * child dialogs and report back through the DialogListener callbacks, which tell them apart by
 * tag.
 */
package ui.dialog;

import activities.DetailsActivity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mayer.esale2.R;

import app.adapter.FilterableArrayAdapter;
import app.scanner.ActionType;
import app.selection.ViewUtils;
import app.text.DecimalDigitsFilter;
import app.text.DecimalSeparatorTransformationMethod;
import app.text.KeypadKeyListener;
import app.text.StringUtils;
import app.text.TextCleaner;
import app.util.ConversionUtils;
import app.util.MoneyMath;
import app.util.NumberFormatter;
import content.ProfileSettings;
import content.SettingsStore;
import content.ThemeUtils;
import data.AppDatabase;
import data.Document2;
import data.DocumentItem;
import data.DocumentManager;
import data.DocumentType;
import data.Merchandise;
import data.SelectionListener;
import widget.Toaster;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The fragment is the listener for its own toolbar, inputs, buttons and hosting Dialog, and for
 * its child dialogs, so each callback below dispatches on a view id or a fragment tag.
 */
public final class SpecQuantityDialog extends BaseDialogFragment implements View.OnClickListener, View.OnLongClickListener, TextView.OnEditorActionListener, TextWatcher, DialogInterface.OnKeyListener, Toolbar.OnMenuItemClickListener, DialogListener {

	/**
	 * Tags under which the child dialogs are shown. onDialogShown, onButtonClick and onItemClick2
	 * switch on them, so they must stay distinct.
	 */
	private static final String TAG_COMMENTS_DIALOG = "dialog:comments";
	private static final String TAG_FEATURES_DIALOG = "dialog:features";

	/**
	 * Keys inside the argument bundles of the child dialogs. The show methods write them and
	 * onDialogShown reads them back.
	 */
	private static final String BUNDLE_COMMENTS = "comments";
	private static final String BUNDLE_FEATURES = "features";
	private static final String BUNDLE_POSITION = "position";

	/**
	 * Keys for this fragment's saved instance state. PREFS_COMMENTS is the key for the pending
	 * comments.
	 */
	private static final String BUNDLE_ITEM = "esale:item";
	private static final String BUNDLE_MERCHANDISE = "esale:merchandise";
	private static final String PREFS_COMMENTS = "esale:comments";

	/**
	 * Set in onCreate from the host activity's DocumentManager. They are used by refreshViews and
	 * saveItem.
	 */
	private DocumentManager dataController;
	private AppDatabase database;
	private SettingsStore localeSource;
	private ProfileSettings settings;
	private NumberFormatter formatter;

	/**
	 * At most one of item and merchandise is set by setItem or setMerchandise. refreshViews then
	 * fills in merchandise from the database when item is set, and may fill in item in quick-sale
	 * mode. A null item at save time means a new item is created.
	 */
	private Document2 document;
	private DocumentItem item;
	private Merchandise merchandise;

	/**
	 * True while setQuantity or setPackages writes to the inputs, so that afterTextChanged ignores
	 * those programmatic edits.
	 */
	private boolean updatingText;
	private boolean wholeUnits;
	/**
	 * True only when the document type both changes and limits quantities under the current
	 * settings. Only then is maxQuantity checked.
	 */
	private boolean limitedQuantities;
	/**
	 * Decides whether the feature stub is inflated. The feature fields stay null when it is false.
	 */
	private boolean hasFeatures;


	/**
	 * One shared span instance, so setErrorHighlight can test whether it is attached through
	 * getSpanStart.
	 */
	private ForegroundColorSpan errorColorSpan;

	/**
	 * Pending note for the item. It is copied into item.note by saveItem and changed by the
	 * comments dialog before that.
	 */
	private String comments;
	/**
	 * Values offered in the feature list. They are loaded by refreshViews for the current
	 * merchandise's featureId.
	 */
	private ArrayList<String> featureNames;

	private Toolbar toolbar;
	private View titleView;
	private ImageButton featureListButton;
	private TextView codeText;
	private TextView nameText;
	private TextView titleText;
	private EditText quantityInput;
	private EditText packagesInput;
	private EditText featureInput;

	private TextView maxQuantityText;
	private TextView packageSizeView;
	private TextView stockGeneralView;
	private TextView stockAuxView;

	private View featureContainer;
	private TextView featureNameView;

	public SpecQuantityDialog() {
	}

	@Override
	public void onDestroy() {
		// The manager reference is released with the fragment. A new one is obtained in onCreate.
		super.onDestroy();

		this.dataController = null;
	}

	@Override
	public void onDestroyView() {
		// Detaches the listeners attached in onViewStateRestored and drops the view references.
		// The feature listeners exist only when hasFeatures is true.
		super.onDestroyView();

		this.toolbar.setOnMenuItemClickListener(null);
		this.toolbar = null;

		if (this.titleView != null) {
			this.titleView.setOnClickListener(null);
			this.titleView = null;
		}

		this.codeText = null;
		this.nameText = null;

		this.quantityInput.addTextChangedListener(null);
		this.quantityInput.setOnEditorActionListener(null);
		this.quantityInput = null;

		this.packagesInput.addTextChangedListener(null);
		this.packagesInput.setOnEditorActionListener(null);
		this.packagesInput = null;

		if (hasFeatures) {
			this.featureInput.addTextChangedListener(null);
			this.featureInput.setOnEditorActionListener(null);
			this.featureListButton.setOnClickListener(null);
			this.featureListButton.setOnLongClickListener(null);
		}

		this.featureNameView = null;
		this.featureInput = null;
		this.featureListButton = null;
		this.featureContainer = null;

		this.maxQuantityText = null;
		this.packageSizeView = null;

		this.stockGeneralView = null;
		this.stockAuxView = null;

		this.titleText = null;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedState) {
		// hasFeatures and the numbering locale must already be set by onCreate, which runs before
		// this method.
		View view = inflater.inflate(R.layout.dialog_spec_quantity, container, false);

		this.toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		this.codeText = (TextView) view.findViewById(R.id.code);
		this.nameText = (TextView) view.findViewById(R.id.name1);

		this.maxQuantityText = (TextView) view.findViewById(R.id.max_quantity);
		this.packageSizeView = (TextView) view.findViewById(R.id.package_size);

		this.quantityInput = (EditText) view.findViewById(R.id.quantity);
		this.packagesInput = (EditText) view.findViewById(R.id.packages);

		this.titleView = view.findViewById(R.id.title);

		this.titleText = (TextView) this.titleView.findViewById(R.id.action_bar_title);

		this.stockGeneralView = (TextView) view.findViewById(R.id.stock_general);
		this.stockAuxView = (TextView) view.findViewById(R.id.stock_aux);

		// The stub's parent is made visible and the stub is inflated only for document types that
		// have features. refreshViews later hides the inflated container when the merchandise has
		// no feature.
		if (hasFeatures) {
			ViewStub featuresStub = (ViewStub) view.findViewById(R.id.stub1);
			((View) featuresStub.getParent()).setVisibility(View.VISIBLE);

			this.featureContainer = featuresStub.inflate();
			this.featureNameView = (TextView) this.featureContainer.findViewById(R.id.featureName);
			this.featureInput = (EditText) this.featureContainer.findViewById(R.id.feature);
			this.featureListButton = (ImageButton) this.featureContainer.findViewById(R.id.featureList);
		}

		toolbar.inflateMenu(R.menu.spec_quantity_menu);

		// Displays the decimal separator of the numbering locale in the quantity field.
		final DecimalSeparatorTransformationMethod transform = new DecimalSeparatorTransformationMethod(this.localeSource.getLocale());
		quantityInput.setTransformationMethod(transform);

		// Fractional quantities with up to three decimal places are allowed only when settings do
		// not require whole units. The packages field always takes integers.
		if (!wholeUnits) {
			quantityInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			ViewUtils.addInputFilter(quantityInput, DecimalDigitsFilter.THREE_PLACES);
		}

		quantityInput.setKeyListener(KeypadKeyListener.getInstance(false, !wholeUnits));
		packagesInput.setKeyListener(KeypadKeyListener.getInstance(false, false));
		// The views are filled here, before the text listeners are attached, so this initial write
		// does not reach afterTextChanged.
		refreshViews();

		quantityInput.requestFocus();

		return view;
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		// No op.
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		// No op.
	}

	@Override
	public void afterTextChanged(final Editable s) {
		// The programmatic writes in setQuantity and setPackages would otherwise call each other
		// back and forth without end.
		if (updatingText) {
			return;
		}

		// The three inputs share this listener, so the view that owns the changed Editable is
		// looked up to find which field changed.
		View view = ViewUtils.findViewByText(getView(), s);

		if (view == null) {
			return;
		}

		switch (view.getId()) {
			case R.id.quantity:
				// Passing false keeps the user's own text as typed. Only the other field is
				// rewritten. An unparsable value counts as zero.
				setQuantity(ConversionUtils.parseDoubleOrZero(s), false);
				break;
			case R.id.packages:
				setPackages(ConversionUtils.parseIntOrZero(s), false);
				break;
			case R.id.feature:
				// Feature values may not contain tabs or line breaks, including pasted ones.
				TextCleaner.clean(s, "\t\r\n");
				break;
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedState) {
		super.onActivityCreated(savedState);

		// Arguments with a "plu" key and a STORE action save at once with keep false. The item is
		// stored, a toast is shown and the dialog closes without user input.
		Bundle arguments = getArguments();
		if (arguments != null) {
			if (arguments.containsKey("plu")) {
				Object action = arguments.getSerializable("action");
				if (action == ActionType.STORE) {
					saveItem(false);
				}
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedState) {
		// The host activity must implement DocumentManagerProvider, or the cast throws.
		DocumentManager.DocumentManagerProvider provider = (DocumentManager.DocumentManagerProvider) getActivity();
		this.dataController = provider.getDocumentManager();
		this.database = dataController.getDatabase();
		this.settings = dataController.getSettings();
		this.localeSource = dataController.getNumbering();
		this.formatter = new NumberFormatter();

		this.document = dataController.getDocument();
		this.wholeUnits = settings.isIntegerAmounts();

		final Context context = getContext();
		// Falls back to opaque red when the theme does not define the error text color.
		errorColorSpan = new ForegroundColorSpan(ThemeUtils.resolveColor(context, R.attr.textColorError, 0xFFFF0000));

		final DocumentType type = this.document.type;

		limitedQuantities = type.isChangingQuantities(settings) && type.hasLimitedQuantities(settings);
		hasFeatures = settings.getFeatureTypes().contains(type);

		super.onCreate(savedState);

		// The merchandise is read from saved state only when no item was saved, because
		// refreshViews reloads the merchandise of an item from the database.
		if (savedState != null) {
			this.comments = savedState.getString(PREFS_COMMENTS);
			this.item = savedState.getParcelable(BUNDLE_ITEM);
			if (this.item == null) {
				this.merchandise = savedState.getParcelable(BUNDLE_MERCHANDISE);
			}
		} else {
			setStyle(DialogFragment.STYLE_NORMAL, R.style.AppThemeOverlay_DialogWhenLarge);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Both fields are written even when one is null. onCreate then chooses between them.
		outState.putString(PREFS_COMMENTS, comments);
		outState.putParcelable(BUNDLE_ITEM, item);
		outState.putParcelable(BUNDLE_MERCHANDISE, merchandise);
	}

	@Override
	public void onViewStateRestored(final Bundle savedState) {
		super.onViewStateRestored(savedState);

		// Listeners are attached here, after the views exist and their saved text is restored.
		// Restored text therefore does not pass through afterTextChanged.
		toolbar.setOnMenuItemClickListener(this);

		if (titleView != null) {
			titleView.setOnClickListener(this);
		}

		quantityInput.addTextChangedListener(this);
		quantityInput.setOnEditorActionListener(this);

		packagesInput.addTextChangedListener(this);
		packagesInput.setOnEditorActionListener(this);

		if (hasFeatures) {
			featureInput.addTextChangedListener(this);
			featureInput.setOnEditorActionListener(this);

			featureListButton.setOnClickListener(this);
			featureListButton.setOnLongClickListener(this);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedState) {
		Dialog dialog = super.onCreateDialog(savedState);
		// The key listener on the hosting Dialog handles the hardware menu key in onKey.
		dialog.setOnKeyListener(this);
		return dialog;
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.title:
				openDetails();
				break;
			case R.id.featureList:
				showFeatureList();
				break;
		}
	}

	@Override
	public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
		switch (actionId) {
			// IME_NULL comes from the Enter key. It only moves focus while a text field lies
			// below. From the last field it falls through and saves like Done.
			case EditorInfo.IME_NULL:
				View nextView = v.focusSearch(View.FOCUS_DOWN);
				if (nextView != null && nextView.onCheckIsTextEditor()) {
					break;
				}
				// $FALL-THROUGH$

			case EditorInfo.IME_ACTION_DONE:
				// A hardware key sends a down and an up event. Saving only on the up event, or
				// when there is no event, saves once, while returning true consumes both events.
				if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
					// accepted
					saveItem(true);
				}
				return true;
		}
		return false;
	}

	@Override
	public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				// The menu key opens the toolbar overflow on release.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					toolbar.showOverflowMenu();
					return true;
				}
				break;
		}
		return false;
	}

	@Override
	public boolean onLongClick(final View view) {
		switch (view.getId()) {
			case R.id.featureList:
				// A long press on the list button clears the feature value.
				this.featureInput.setText(null);
				return true;
		}
		return false;
	}

	@Override
	public boolean onMenuItemClick(final MenuItem item) {

		switch (item.getItemId()) {
			case R.id.menu_item_save:
				saveItem(true);
				return true;
			case R.id.menu_item_note:
				showCommentsDialog();
				return true;
		}
		return false;
	}

	@Override
	public void onDialogDismissed(final Dialog dialog) {
		super.onDialogDismissed(dialog);
		// Removes the key listener that onCreateDialog attached.
		dialog.setOnKeyListener(null);
	}

	@Override
	public void onDialogShown(final DialogFragment dialog) {
		Bundle bundle;
		InputDialog input;
		ListDialog list;

		// Each child dialog is configured from its own arguments bundle, not from this fragment's
		// fields.
		String tag = dialog.getTag();
		switch (tag) {
			case TAG_COMMENTS_DIALOG:
				bundle = dialog.getArguments();
				String comments = bundle.getString(BUNDLE_COMMENTS);

				input = (InputDialog) dialog;
				input.setTitle(R.string.title_comments);
				input.setHintRes(R.string.hint_enter_comments);
				input.setText(comments);
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				input.setIgnoredChars("\n\r\t");
				input.setCloseable(true);
				input.setListener(this);
				// Comments are limited to 200 characters on at most three lines, and tabs and line
				// breaks are ignored.
				input.setMaxLength(200);
				input.setMaxLines(3);
				break;
			case TAG_FEATURES_DIALOG:
				bundle = dialog.getArguments();

				ArrayList<String> features = bundle.getStringArrayList(BUNDLE_FEATURES);
				// A position of -1 leaves no row checked.
				int position = bundle.getInt(BUNDLE_POSITION, -1);

				FilterableArrayAdapter<String> adapter = new FilterableArrayAdapter<>(R.layout.listitem_single_choice, features);

				list = (ListDialog) dialog;
				list.setTitle(R.string.title_select_feature);
				list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				list.setCheckedPosition(position);
				list.setCloseable(true);
				list.setListener(this);
				list.setAdapter(adapter);
				break;
		}
	}

	@Override
	public void onButtonClick(final DialogFragment dialog, final int button) {
		InputDialog input;

		String tag = dialog.getTag();
		switch (tag) {
			case TAG_COMMENTS_DIALOG:
				// Every button closes the comments dialog. Only the positive button keeps the
				// text. It reaches the item only when saveItem runs.
				switch (button) {
					default:
						dialog.dismiss();
						break;
					case DialogInterface.BUTTON_POSITIVE:
						dialog.dismiss();
						input = (InputDialog) dialog;
						comments = input.getText();
						break;
				}
				break;
		}
	}

	@Override
	public void onItemClick2(final DialogFragment dialog, final AdapterView<?> parent, final View view, final int position, final long id) {
		String tag = dialog.getTag();
		switch (tag) {
			case TAG_FEATURES_DIALOG:
				dialog.dismiss();
				String feature = (String) parent.getItemAtPosition(position);
				// Setting the text goes through afterTextChanged, which removes tabs and line
				// breaks from the value.
				this.featureInput.setText(feature);
				break;
		}
	}

	public void setItem(final DocumentItem item) {
		// Passing the same instance again does nothing. Otherwise merchandise is cleared so
		// refreshViews reloads it from the database, and the item's note becomes the pending
		// comments.
		if (this.item == item) {
			return;
		}

		this.item = item;
		this.merchandise = null;
		this.comments = this.item != null ? this.item.note : null;

		// Views are refreshed only once getView() is non-null; otherwise the new state is picked up by
		// the first refreshViews.
		if (getView() != null) {
			refreshViews();
		}
	}

	public void setMerchandise(final Merchandise merchandise) {
		// Clearing item makes the dialog add a new item. refreshViews may still pick an existing
		// one in quick-sale mode, and may set comments from a merchandise field.
		if (this.merchandise == merchandise) {
			return;
		}

		this.merchandise = merchandise;
		this.item = null;
		this.comments = null;

		if (getView() != null) {
			refreshViews();
		}
	}

	private void setQuantity(final double value, final boolean updateInput) {
		updatingText = true;

		// Whole packages are rounded down, e.g. 25 units with packageQuantity 12 give 2. With
		// packageQuantity 0 there are no packages.
		int packages = merchandise.packageSize != 0.0 ? (int) Math.floor(value / merchandise.packageSize) : 0;

		// When updateInput is true the quantity text is also rewritten. In whole units it is
		// truncated, so 2.7 shows as 2. Otherwise it is rounded to thousandths. The cursor is then
		// moved to the end.
		if (updateInput) {
			if (wholeUnits) {
				quantityInput.setText(formatter.format("%d", (int) value));
			} else {
				quantityInput.setText(formatter.formatDecimal(MoneyMath.roundToMilli(value), -1));
			}
			quantityInput.setSelection(quantityInput.length());
		}

		// setTextKeepState keeps the cursor in the packages field.
		packagesInput.setTextKeepState(Integer.toString(packages));

		updateErrorHighlight();

		updatingText = false;
	}

	private void setPackages(final int value, final boolean updateInput) {
		updatingText = true;

		// Three packages of size 12 give 36. In fractional mode the product is rounded to
		// thousandths before display.
		double quantity = merchandise.packageSize * value;

		if (wholeUnits) {
			quantityInput.setTextKeepState(Integer.toString((int) quantity));
		} else {
			quantityInput.setTextKeepState(formatter.formatDecimal(MoneyMath.roundToMilli(quantity), -1));
		}

		if (updateInput) {
			packagesInput.setText(formatter.format("%d", value));
			packagesInput.setSelection(packagesInput.length());
		}

		updateErrorHighlight();

		updatingText = false;
	}

	private void setErrorHighlight(EditText inputField, boolean error) {
		Editable text = inputField.getText();
		if (text == null) {
			return;
		}

		// getSpanStart returns -1 when the span is not attached. setText creates a new Editable,
		// which drops the span, so the flag is recomputed on each call.
		boolean highlighted = text.getSpanStart(errorColorSpan) > -1;

		if (error) {
			if (!highlighted) {
				// Inclusive ends make text typed at either edge of the field take the error color
				// too.
				text.setSpan(errorColorSpan, 0, inputField.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}
		} else {
			if (highlighted) {
				text.removeSpan(errorColorSpan);
			}
		}
	}

	private void saveItem(boolean keep) {
		ArrayList<DocumentItem> items = this.document.getItems();
		if (items == null) {
			throw new IllegalStateException("Document has no items");
		}

		double quantity = ConversionUtils.parseDoubleOrZero(quantityInput.getText());
		int packages = ConversionUtils.parseIntOrZero(packagesInput.getText());

		// Quantity checks are skipped for DocumentType.IN. For other types a negative quantity, or
		// one above maxQuantity when limits apply and quantityLimitMode is not 1, is rejected with
		// a toast.
		if (document.type != DocumentType.IN) {
			if (quantity < 0 || (limitedQuantities && merchandise.quantityLimitMode != 1 && quantity > merchandise.maxQuantity)) {
				quantityInput.requestFocus();
				Toaster.makeText(getContext(), R.string.toast_item_invalid_amount, Toast.LENGTH_LONG).show();
				return;
			}

			// Zero is rejected for a new item. For an existing item it removes the item from the
			// document.
			if (quantity == 0) {
				if (this.item == null) {
					quantityInput.requestFocus();
					Toaster.makeText(getContext(), R.string.toast_item_invalid_amount, Toast.LENGTH_LONG).show();
				} else {
					items.remove(this.item);
					this.document.recalculate(settings);
					dataController.notifyObservers((SelectionListener) null, 23);
					dataController.notifyObservers((SelectionListener) null, 22);
					dismiss();
				}
				return;
			}
		}

		String feature = null;
		// With hasFeatures and a featureMode other than 0, tabs and line breaks in the feature
		// become spaces, so "red\nblue" is stored as "red blue". An empty feature becomes null.
		if (hasFeatures && merchandise.featureMode != 0) {
			feature = ViewUtils.getTextOrNull(featureInput);
			if (feature != null) {
				feature = feature.replaceAll("(\r\n|\r|\n|\n\r|\t)", " ");
			}
			if (TextUtils.isEmpty(feature)) {
				feature = null;
			}
			// A feature is mandatory for this merchandise on document types with strict features
			if (merchandise.featureMode == 2 && document.type.hasStrictFeatures() && feature == null) {
				// A list-only feature field is not focusable, so only the toast is shown.
				if (merchandise.featureInputMode != 2) {
					featureInput.requestFocus();
				}
				Toaster.makeText(getContext(), R.string.toast_item_invalid_feature, Toast.LENGTH_LONG).show();
				return;
			}
		}

		if (TextUtils.isEmpty(this.comments)) {
			this.comments = null;
		}

		boolean added = false;

		if (item == null) {
			added = true;
			item = new DocumentItem(document, merchandise);
		}

		item.quantity = quantity;
		item.packageCount = packages;

		// The list price is the merchandise price at the document's price number, rounded to
		// cents. For WG documents the net and gross prices are set to 0.
		item.listPrice = MoneyMath.roundToCents(merchandise.priceAt(document.priceNumber)).doubleValue();
		item.price = document.type != DocumentType.WG ? item.listPrice : 0;
		item.grossPrice = document.type != DocumentType.WG ? MoneyMath.applyMarkup(item.listPrice, merchandise.vatRate).doubleValue() : 0;

		// Discount and values are reset here and computed by document.recalculate below.
		item.discount = 0;
		item.netValue = 0;
		item.grossValue = 0;

		item.note = this.comments;
		item.priceLevel = -1;
		item.feature = feature;

		// In quick-sale mode items are never merged. Otherwise a merge that succeeds means the new
		// item is not added. An existing item is already in the list, so it is never added again.
		if (this.settings.isQuickSale() || !this.document.mergeItem(item)) {
			if (added) {
				items.add(item);
			}
		}

		document.recalculate(settings);

		dataController.notifyObservers((SelectionListener) null, 23);
		dataController.notifyObservers((SelectionListener) null, 22);

		// An automatic store, with keep false, also reports a single stored item in a toast.
		if (!keep) {
			onDismiss(getDialog());

			Context context = getContext();
			Resources res = getResources();
			Toaster.makeText(context, res.getQuantityString(R.plurals.toast_item_stored, 1, 1), Toast.LENGTH_SHORT).show();
		}

		dismiss();
	}

	private double getRequestedQuantity() {
		Bundle bundle = getArguments();
		// Without a "plu" argument nothing is added. With one, the argument quantity is added, or
		// 1 when none is given. For example, an item at 3 units shows 4.
		if (bundle == null || !bundle.containsKey("plu")) {
			return 0;
		}

		return bundle.containsKey("quantity")? bundle.getDouble("quantity") : 1;
	}

	private void refreshViews() {
		// For an existing item the merchandise is reloaded by uid, and the maximum is computed
		// with the item's current quantity passed in.
		if (this.item != null) {
			AppDatabase db = this.database;
			this.merchandise = db.findMerchandise(this.item.merchandiseUid);
			this.merchandise.maxQuantity = MoneyMath.availableQuantity(this.document, this.merchandise, this.settings, this.item.quantity).doubleValue();
		} else if (this.merchandise != null) {
			boolean found = false;

			// In quick-sale mode an item already in the document for the same merchandise is
			// edited rather than duplicated, and its note becomes the pending comments.
			if (settings.isQuickSale()) {
				ArrayList<DocumentItem> items = document.getItems();
				if (items != null) {
					for (DocumentItem item : items) {
						if (item.merchandiseUid == this.merchandise.rowId) {
							found = true;
							this.item = item;
							this.comments = this.item.note;
							this.merchandise.maxQuantity = MoneyMath.availableQuantity(this.document, this.merchandise, this.settings, this.item.quantity).doubleValue();
							break;
						}
					}
				}
			}

			// For a new item the comments default to the merchandise field named in settings, when
			// one is configured.
			if (!found) {
				String commentsField = this.settings.getItemCommentsField();
				if (!TextUtils.isEmpty(commentsField)) {
					this.comments = (String) this.merchandise.getField(commentsField);
				}
				this.merchandise.maxQuantity = MoneyMath.availableQuantity(this.document, this.merchandise, this.settings, 0).doubleValue();
			}
		}

		this.toolbar.setTitle(this.item != null ? R.string.title_edit_item : R.string.title_add_item);

		if (titleText != null) {
			titleText.setText(this.toolbar.getTitle());
		}

		// Sets both inputs and the error highlight. getRequestedQuantity adds any scanned amount.
		if (this.item != null) {
			setQuantity(this.item.quantity + getRequestedQuantity(), true);
		} else {
			setQuantity(getRequestedQuantity(), true);
		}

		if (this.merchandise != null) {
			// The code and name go into the custom title view when the layout has one, and
			// otherwise into the toolbar subtitle.
			if (titleView != null) {
				codeText.setText(this.merchandise.code);
				nameText.setText(this.merchandise.name);
			} else {
				toolbar.setSubtitle(this.merchandise.name);
			}

			Locale locale = this.localeSource.getLocale();
			String units = this.merchandise.unit;
			if (TextUtils.isEmpty(units)) {
				units = getString(R.string.measurement_units);
			}
			if (wholeUnits) {
				this.maxQuantityText.setText(this.formatter.format(locale, "%d %s", (int) this.merchandise.maxQuantity, units));
				this.stockGeneralView.setText(this.formatter.format(locale, "%d %s", (int) this.merchandise.generalStock, units));
				this.stockAuxView.setText(this.formatter.format(locale, "%d %s", (int) this.merchandise.auxStock, units));

				double packageSize = this.merchandise.packageSize;
				if (packageSize != 0) {
					// A positive size of 12 reads "1 = 12 units". A negative size of -4 reads "4 =
					// 1 units", with the absolute value on the left.
					int smallUnits = packageSize > 0 ? 1 : (int) Math.abs(packageSize);
					int largeUnits = packageSize > 0 ? (int) packageSize : 1;
					this.packageSizeView.setText(this.formatter.format(locale, "%d = %d %s", smallUnits, largeUnits, units));
				} else {
					this.packageSizeView.setText(null);
				}
			} else {
				// In fractional mode stock and maximum values are rounded to thousandths and
				// formatted for the numbering locale.
				this.maxQuantityText.setText(this.formatter.format(locale, "%s %s", this.formatter.formatDecimal(locale, MoneyMath.roundToMilli(this.merchandise.maxQuantity), -1) , units));
				this.stockGeneralView.setText(this.formatter.format(locale, "%s %s", this.formatter.formatDecimal(locale, MoneyMath.roundToMilli(this.merchandise.generalStock), -1) , units));
				this.stockAuxView.setText(this.formatter.format(locale, "%s %s", this.formatter.formatDecimal(locale, MoneyMath.roundToMilli(this.merchandise.auxStock), -1) , units));

				double packageSize = this.merchandise.packageSize;
				if (packageSize != 0) {
					BigDecimal smallUnits = packageSize > 0 ? BigDecimal.ONE : MoneyMath.roundToMilli(Math.abs(packageSize));
					BigDecimal largeUnits = packageSize > 0 ? MoneyMath.roundToMilli(packageSize) : BigDecimal.ONE;
					this.packageSizeView.setText(this.formatter.format("%s = %s %s", this.formatter.formatDecimal(locale, smallUnits, -1) , this.formatter.formatDecimal(locale, largeUnits, -1) , units));
				} else {
					this.packageSizeView.setText(null);
				}
			}
		} else {
			if (titleView != null) {
				codeText.setText(null);
				nameText.setText(null);
			} else {
				toolbar.setSubtitle(this.merchandise.name);
			}

			this.maxQuantityText.setText(null);
			this.packageSizeView.setText(null);
		}

		if (hasFeatures) {
			// The forward focus order leads from both numeric inputs to the feature field.
			quantityInput.setNextFocusForwardId(R.id.feature);
			packagesInput.setNextFocusForwardId(R.id.feature);

			if (this.merchandise.featureMode != 0) {

				if (featureContainer.getVisibility() != View.VISIBLE) {
					featureContainer.setVisibility(View.VISIBLE);
				}

				if (this.item != null) {
					featureInput.setText(this.item.feature);
				}

				String feature_id = this.merchandise.featureId;
				if (feature_id != null) {
					// The display name of the feature comes from the database and is capitalized.
					// When the name is missing or empty a generic label is shown.
					String name = this.database.queryString("SELECT nazwa FROM cechy WHERE id = ?", new Object[]{ feature_id });
					if (!TextUtils.isEmpty(name)) {
						featureNameView.setText(StringUtils.capitalize(name));
					} else {
						featureNameView.setText(R.string.amount_feature);
					}

					featureNames = this.database.getFeatureValues(this.merchandise.featureId);

					// featureInputMode 2 makes the field list-only, 1 allows typing and the list,
					// and any other value allows typing only. The list button is enabled only when
					// there are values to pick.
					switch (this.merchandise.featureInputMode) {
						case 2:
							// Value can only be picked from the list
							if (featureInput.isFocusable()) {
								featureInput.setFocusable(false);
								featureInput.setInputType(InputType.TYPE_NULL);
							}
							if (featureListButton.getVisibility() != View.VISIBLE) {
								featureListButton.setVisibility(View.VISIBLE);
							}
							featureListButton.setEnabled(featureNames != null && !featureNames.isEmpty());
							break;
						case 1:
							// Value can be typed or picked from the list
							if (!featureInput.isFocusable()) {
								featureInput.setFocusableInTouchMode(true);
								featureInput.setInputType(InputType.TYPE_CLASS_TEXT);
							}

							if (featureListButton.getVisibility() != View.VISIBLE) {
								featureListButton.setVisibility(View.VISIBLE);
							}

							featureListButton.setEnabled(featureNames != null && !featureNames.isEmpty());
							break;
						default:
							if (!featureInput.isFocusable()) {
								featureInput.setFocusableInTouchMode(true);
								featureInput.setInputType(InputType.TYPE_CLASS_TEXT);
							}
							if (featureListButton.getVisibility() != View.GONE) {
								featureListButton.setVisibility(View.GONE);
							}
					}
				} else {
					if (!featureInput.isFocusable()) {
						featureInput.setFocusableInTouchMode(true);
						featureInput.setInputType(InputType.TYPE_CLASS_TEXT);
					}
					if (featureListButton.getVisibility() != View.GONE) {
						featureListButton.setVisibility(View.GONE);
					}
				}
			} else {
				featureContainer.setVisibility(View.GONE);
			}
		}
	}

	private void updateErrorHighlight() {
		double quantity = ConversionUtils.parseDoubleOrZero(quantityInput.getText());
		boolean error;

		// Mirrors the checks in saveItem: negative, zero for a new item, or above maxQuantity when
		// limits apply and quantityLimitMode is not 1. With a maximum of 10, typing 12 turns the
		// field red.
		if (quantity < 0 || (quantity == 0 && this.item == null)) {
			error = true;
		} else {
			error = limitedQuantities
					&& !(merchandise.quantityLimitMode == 1 || !(quantity > merchandise.maxQuantity));
		}

		setErrorHighlight(quantityInput, error);
	}

	private void openDetails() {
		// Does nothing without merchandise, or while isResumed() is false.
		if (merchandise == null) {
			return;
		}

		if (!isResumed()) {
			return;
		}

		// The details activity receives the merchandise rowId inside a nested bundle.
		Bundle bundle = new Bundle(1);
		bundle.putLong("esale:ID", this.merchandise.rowId);

		Intent i = new Intent(getContext(), DetailsActivity.class);
		i.putExtra("com.mayer.esale2.extra.DETAILS", 6)
				.putExtra("com.mayer.esale2.extra.DATA", bundle);

		startActivity(i);
	}

	private void showCommentsDialog() {
		Bundle bundle = new Bundle(1);
		// The current comments travel in the child dialog's arguments, and onDialogShown copies
		// them into the input.
		bundle.putString(BUNDLE_COMMENTS, comments);

		InputDialog dialog = new InputDialog();
		dialog.setArguments(bundle);
		dialog.show(getChildFragmentManager(), TAG_COMMENTS_DIALOG);
	}

	private void showFeatureList() {
		// The current value checks its list entry when the two match ignoring case. It stays -1
		// when no entry matches or the field is empty.
		int position = -1;

		String value = ViewUtils.getTextOrNull(featureInput);
		if (value != null) {
			for (int i = 0, count = this.featureNames.size(); i < count; i += 1) {
				if (value.equalsIgnoreCase(this.featureNames.get(i))) {
					position = i;
					break;
				}
			}
		}

		Bundle bundle = new Bundle(2);
		bundle.putStringArrayList(BUNDLE_FEATURES, this.featureNames);
		bundle.putInt(BUNDLE_POSITION, position);

		ListDialog dialog = new ListDialog();
		dialog.setArguments(bundle);
		dialog.show(getChildFragmentManager(), TAG_FEATURES_DIALOG);
	}
}
