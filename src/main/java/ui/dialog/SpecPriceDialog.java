/*
 * Adds or edits one line of the current selling document. onCreate takes the document manager from
 * the host activity and reads the unit and price settings. onCreateView builds the inputs, and
 * refreshViews fills them from either an existing line or a merchandise; setItem and
 * setMerchandise each clear the other, so the last one called decides what is edited.
 * afterTextChanged keeps the quantity and package fields in step, and updatingText stops
 * programmatic edits from echoing back. saveItem checks the inputs, turns a gross price into a net
 * one, writes the line into the document's items, recalculates the document and notifies the
 * manager's observers before dismissing.
 */
package ui.dialog;

import activities.DetailsActivity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mayer.esale2.R;

import app.adapter.DoubleChoiceAdapter;
import app.scanner.ActionType;
import app.selection.ViewUtils;
import app.text.DecimalDigitsFilter;
import app.text.DecimalSeparatorTransformationMethod;
import app.text.KeypadKeyListener;
import app.util.ConversionUtils;
import app.util.MoneyMath;
import app.util.NumberFormatter;
import content.ProfileSettings;
import content.SettingsStore;
import data.AppDatabase;
import data.Document2;
import data.DocumentItem;
import data.DocumentManager;
import data.HistoryEntry;
import data.Merchandise;
import data.RouteItem;
import data.SelectionListener;
import widget.Toaster;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adds or edits one priced line of a selling document: quantity, packages and the unit price
 * (net or gross, after the gross-prices setting). A new line starts at the price the document
 * manager finds for the active counterparty, or at the list price of the document's price number.
 */
public final class SpecPriceDialog extends BaseDialogFragment implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher, DialogInterface.OnKeyListener, Toolbar.OnMenuItemClickListener, DialogListener {

	/**
	 * Comes from the host activity, which must implement DocumentManagerProvider, or the cast in
	 * onCreate fails.
	 */
	private DocumentManager dataController;
	private AppDatabase database;
	private SettingsStore localeSource;
	private ProfileSettings settings;
	private NumberFormatter formatter;

	private Document2 document;
	private DocumentItem item;
	private Merchandise merchandise;

	private String comments;
	/**
	 * Net unit price behind the price field: a line's stored net price, or for a new line the list
	 * price after any special price.
	 */
	private double unitPrice;
	/**
	 * True while setQuantity or setPackages write the other field, so afterTextChanged ignores
	 * those writes and the two fields don't keep updating each other.
	 */
	private boolean updatingText;
	private boolean wholeUnits;
	/**
	 * Only when this is set is the quantity checked against the merchandise's maxQuantity on save.
	 */
	private boolean limitedQuantities;
	private boolean grossPrices;

	private Toolbar toolbar;
	private View titleView;
	private TextView titleText;
	private TextView codeText;
	private TextView nameText;
	private TextView maxQuantityText;
	private TextView priceTypeText;
	private EditText quantityInput;
	private EditText packagesInput;
	private EditText priceInput;

	public SpecPriceDialog() {
	}

	@Override
	public void onCreate(final Bundle savedState) {
		DocumentManager.DocumentManagerProvider provider = (DocumentManager.DocumentManagerProvider) getActivity();
		this.dataController = provider.getDocumentManager();
		this.database = dataController.getDatabase();
		this.settings = dataController.getSettings();
		this.localeSource = dataController.getNumbering();
		this.formatter = new NumberFormatter();

		this.document = dataController.getDocument();
		this.wholeUnits = settings.isIntegerAmounts();
		this.grossPrices = localeSource.isGrossPrices();
		this.limitedQuantities = document.type.isChangingQuantities(settings) && document.type.hasLimitedQuantities(settings);

		// The settings are read before super.onCreate, because the base class hands the dialog to
		// its host from there.
		super.onCreate(savedState);

		if (savedState != null) {
			this.comments = savedState.getString("esale:comments");
			// A saved line wins; the merchandise is restored only when there was no line, matching
			// setItem and setMerchandise, which keep just one of the two.
			this.item = savedState.getParcelable("esale:item");
			if (this.item == null) {
				this.merchandise = savedState.getParcelable("esale:merchandise");
			}
		} else {
			// DialogFragment saves its own style and theme, so they are set only on first
			// creation.
			setStyle(DialogFragment.STYLE_NORMAL, R.style.AppThemeOverlay_DialogWhenLarge);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedState) {
		View view = inflater.inflate(R.layout.dialog_spec_price, container, false);

		this.toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		this.codeText = (TextView) view.findViewById(R.id.code);
		this.nameText = (TextView) view.findViewById(R.id.name1);
		this.maxQuantityText = (TextView) view.findViewById(R.id.max_quantity);
		this.priceTypeText = (TextView) view.findViewById(R.id.price_type);
		this.quantityInput = (EditText) view.findViewById(R.id.quantity);
		this.packagesInput = (EditText) view.findViewById(R.id.packages);
		this.priceInput = (EditText) view.findViewById(R.id.net_price);
		this.titleView = view.findViewById(R.id.title);
		this.titleText = (TextView) this.titleView.findViewById(R.id.action_bar_title);

		toolbar.inflateMenu(R.menu.spec_quantity_menu);
		// The payer's earlier purchases of the merchandise, when the profile shows them.
		toolbar.getMenu().add(0, R.id.menu_item_history, 0, R.string.modules_history)
				.setVisible(settings.isShowPayerHistory() && document.payerId != null);

		final DecimalSeparatorTransformationMethod transform = new DecimalSeparatorTransformationMethod(this.localeSource.getLocale());
		quantityInput.setTransformationMethod(transform);
		priceInput.setTransformationMethod(transform);

		// Unless whole units are set, the quantity accepts decimals with up to three places,
		// matching the milli rounding used when the field is filled.
		if (!wholeUnits) {
			quantityInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			ViewUtils.addInputFilter(quantityInput, DecimalDigitsFilter.THREE_PLACES);
		}
		quantityInput.setKeyListener(KeypadKeyListener.getInstance(false, !wholeUnits));
		packagesInput.setKeyListener(KeypadKeyListener.getInstance(false, false));

		// The price is editable only with access bit 0x20, as the header's discount is.
		if ((settings.getAccessType() & 0x20) == 0) {
			ViewUtils.setEnabledAndFocusable(priceInput, false);
		} else {
			priceInput.setKeyListener(KeypadKeyListener.getInstance(false, true));
			ViewUtils.addInputFilter(priceInput, DecimalDigitsFilter.TWO_PLACES);
		}
		priceTypeText.setText(grossPrices ? R.string.amount_gross_price : R.string.amount_net_price);

		// The fields are filled now. The text watchers are attached only in onViewStateRestored,
		// after the view state is back, so neither this text nor the restored text reaches
		// afterTextChanged.
		refreshViews();

		quantityInput.requestFocus();
		return view;
	}

	@Override
	public void onViewStateRestored(final Bundle savedState) {
		super.onViewStateRestored(savedState);

		toolbar.setOnMenuItemClickListener(this);
		titleView.setOnClickListener(this);
		quantityInput.addTextChangedListener(this);
		quantityInput.setOnEditorActionListener(this);
		packagesInput.addTextChangedListener(this);
		packagesInput.setOnEditorActionListener(this);
		priceInput.setOnEditorActionListener(this);
	}

	@Override
	public void onActivityCreated(final Bundle savedState) {
		super.onActivityCreated(savedState);

		// A scanned code with the STORE action is stored at once.
		Bundle arguments = getArguments();
		// This runs after the view exists, because saveItem reads the inputs that refreshViews
		// filled; keep is false here, so the stored toast is shown.
		if (arguments != null && arguments.containsKey("plu") && arguments.getSerializable("action") == ActionType.STORE) {
			saveItem(false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("esale:comments", comments);
		outState.putParcelable("esale:item", item);
		// Both are written; onCreate reads the merchandise back only when item is null.
		outState.putParcelable("esale:merchandise", merchandise);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		toolbar.setOnMenuItemClickListener(null);
		toolbar = null;
		titleView.setOnClickListener(null);
		titleView = null;
		quantityInput.removeTextChangedListener(this);
		quantityInput = null;
		packagesInput.removeTextChangedListener(this);
		packagesInput = null;
		priceInput = null;
		codeText = nameText = titleText = maxQuantityText = priceTypeText = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.dataController = null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedState) {
		Dialog dialog = super.onCreateDialog(savedState);
		// Lets the menu key open the toolbar's overflow menu; onDialogDismissed removes the
		// listener again.
		dialog.setOnKeyListener(this);
		return dialog;
	}

	@Override
	public void onDialogDismissed(final Dialog dialog) {
		super.onDialogDismissed(dialog);
		dialog.setOnKeyListener(null);
	}

	public void setItem(final DocumentItem item) {
		// The same instance returns at once and leaves the fields as edited.
		if (this.item == item) {
			return;
		}
		this.item = item;
		// refreshViews loads the merchandise again from the line's merchandiseUid.
		this.merchandise = null;
		this.comments = item != null ? item.note : null;
		// Before the view exists, onCreateView runs refreshViews instead.
		if (getView() != null) {
			refreshViews();
		}
	}

	public void setMerchandise(final Merchandise merchandise) {
		if (this.merchandise == merchandise) {
			return;
		}
		this.merchandise = merchandise;
		this.item = null;
		// A new line has no comments until refreshViews reads them from the merchandise field
		// named in the settings.
		this.comments = null;
		if (getView() != null) {
			refreshViews();
		}
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}

	@Override
	public void afterTextChanged(final Editable s) {
		if (updatingText) {
			return;
		}
		// Both watched fields share this watcher, so the edited field is found by the Editable it
		// holds; its own text stays as typed because updateInput is false.
		View view = ViewUtils.findViewByText(getView(), s);
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.quantity:
				setQuantity(ConversionUtils.parseDoubleOrZero(s), false);
				break;
			case R.id.packages:
				setPackages(ConversionUtils.parseIntOrZero(s), false);
				break;
		}
	}

	@Override
	public void onClick(final View view) {
		if (view.getId() == R.id.title) {
			openDetails();
		}
	}

	@Override
	public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
		switch (actionId) {
			case EditorInfo.IME_NULL:
				// For IME_NULL, as from a hardware Enter, the method returns false when a text
				// field lies below, leaving the default handling; from the last field it falls
				// through and saves as Done does.
				View nextView = v.focusSearch(View.FOCUS_DOWN);
				if (nextView != null && nextView.onCheckIsTextEditor()) {
					break;
				}
				// $FALL-THROUGH$
			case EditorInfo.IME_ACTION_DONE:
				// A hardware key sends both a down and an up event, so saving only on up, or when
				// there is no event, saves once.
				if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
					saveItem(true);
				}
				return true;
		}
		return false;
	}

	@Override
	public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP) {
			toolbar.showOverflowMenu();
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
			case R.id.menu_item_history:
				// Shown as a child, so BaseDialogFragment finds this dialog as its parent and
				// sends onDialogShown and onItemClick2 here.
				new ListDialog().show(getChildFragmentManager(), "dialog:history");
				return true;
		}
		return false;
	}

	@Override
	public void onDialogShown(final DialogFragment dialog) {
		// The comment text comes from the arguments that showCommentsDialog set, and fragment
		// arguments survive recreation.
		if ("dialog:comments".equals(dialog.getTag())) {
			InputDialog input = (InputDialog) dialog;
			input.setTitle(R.string.title_comments);
			input.setHintRes(R.string.hint_enter_comments);
			input.setText(dialog.getArguments().getString("comments"));
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			input.setIgnoredChars("\n\r\t");
			input.setCloseable(true);
			input.setListener(this);
			input.setMaxLength(200);
			input.setMaxLines(3);
		} else if ("dialog:history".equals(dialog.getTag())) {
			ListDialog list = (ListDialog) dialog;
			list.setTitle(R.string.modules_history);
			list.setCloseable(true);
			list.setListener(this);
			// Asks the database for the payer's history of this merchandise and shows it with the
			// merchandise.
			list.setAdapter(new DoubleChoiceAdapter(database.findHistoryItems(document.payerId, merchandise.id, 10), merchandise));
		}
	}

	@Override
	public void onButtonClick(final DialogFragment dialog, final int which) {
		if ("dialog:comments".equals(dialog.getTag())) {
			dialog.dismiss();
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Every button dismisses the dialog, but only the positive one keeps the edited
				// text.
				comments = ((InputDialog) dialog).getText();
			}
		}
	}

	@Override
	public void onItemClick2(final DialogFragment dialog, final AdapterView<?> parent, final View view, final int position, final long id) {
		if ("dialog:history".equals(dialog.getTag())) {
			dialog.dismiss();
			double price = ((HistoryEntry) parent.getItemAtPosition(position)).unitPrice;
			// A history price is handled as net, like unitPrice in refreshViews, and gets the
			// markup only when gross prices are shown.
			price = grossPrices ? MoneyMath.applyMarkup(price, merchandise.vatRate).doubleValue() : price;
			priceInput.setText(formatter.format("%.2f", MoneyMath.roundToCents(price)));
		}
	}

	private void setQuantity(final double value, final boolean updateInput) {
		updatingText = true;
		// The package count is the floor of quantity over package size; e.g. 25 units with
		// packages of 12 gives 2.
		int packages = (int) Math.floor(value / packageSize());
		if (updateInput) {
			if (wholeUnits) {
				// The int cast truncates, so 2.9 shows as 2 with whole units.
				quantityInput.setText(formatter.format("%d", (int) value));
			} else {
				quantityInput.setText(formatter.formatDecimal(MoneyMath.roundToMilli(value), -1));
			}
			quantityInput.setSelection(quantityInput.length());
		}
		// setTextKeepState keeps the cursor position in the field the user is not typing in.
		packagesInput.setTextKeepState(Integer.toString(packages));
		updatingText = false;
	}

	private void setPackages(final int value, final boolean updateInput) {
		updatingText = true;
		// e.g. 3 packages of 12 give a quantity of 36.
		double quantity = packageSize() * value;
		if (wholeUnits) {
			quantityInput.setTextKeepState(Integer.toString((int) quantity));
		} else {
			quantityInput.setTextKeepState(formatter.formatDecimal(MoneyMath.roundToMilli(quantity), -1));
		}
		if (updateInput) {
			packagesInput.setText(formatter.format("%d", value));
			packagesInput.setSelection(packagesInput.length());
		}
		updatingText = false;
	}

	private double packageSize() {
		// No merchandise, or a package size of zero or below, counts as a size of 1, so
		// setQuantity never divides by zero.
		return merchandise != null && merchandise.packageSize > 0 ? merchandise.packageSize : 1.0;
	}

	/**
	 * The quantity a scan asks for: "quantity", else 1; 0 without a scan.
	 */
	private double getRequestedQuantity() {
		Bundle bundle = getArguments();
		if (bundle == null || !bundle.containsKey("plu")) {
			return 0;
		}
		// e.g. a scan without a quantity adds 1 to the line's quantity in refreshViews.
		return bundle.containsKey("quantity") ? bundle.getDouble("quantity") : 1;
	}

	private void refreshViews() {
		// In quick sale, merchandise that already has a line switches to editing that line.
		if (this.item == null && this.merchandise != null && settings.isQuickSale() && document.getItems() != null) {
			// The first line whose merchandiseUid equals the merchandise's rowId is taken.
			for (DocumentItem line : document.getItems()) {
				if (line.merchandiseUid == this.merchandise.rowId) {
					this.item = line;
					this.comments = line.note;
					break;
				}
			}
		}
		if (this.item != null) {
			// The merchandise is reloaded for the line; availableQuantity gets the line's own
			// quantity here, where a new line passes 0.
			this.merchandise = database.findMerchandise(this.item.merchandiseUid);
			this.merchandise.maxQuantity = MoneyMath.availableQuantity(document, merchandise, settings, item.quantity).doubleValue();
			unitPrice = item.netPrice;
		} else if (this.merchandise != null) {
			// A new line takes its comments from the merchandise field named in the settings.
			String commentsField = settings.getItemCommentsField();
			if (!TextUtils.isEmpty(commentsField)) {
				this.comments = (String) this.merchandise.getField(commentsField);
			}
			// The counterparty's fixed price or discount wins over the list price.
			unitPrice = merchandise.priceAt(document.priceNumber);
			RouteItem special = dataController.getPrice(merchandise);
			if (special != null) {
				if (!Double.isNaN(special.price)) {
					unitPrice = special.price;
				} else if (!Double.isNaN(special.percent)) {
					unitPrice = MoneyMath.applyDiscount(special.percent, unitPrice).doubleValue();
				}
			}
			this.merchandise.maxQuantity = MoneyMath.availableQuantity(document, merchandise, settings, 0).doubleValue();
		}

		this.toolbar.setTitle(this.item != null ? R.string.title_edit_item : R.string.title_add_item);
		titleText.setText(this.toolbar.getTitle());

		// The quantity shown is the line's quantity plus any scanned amount; e.g. a line of 4 and
		// a scan without a quantity shows 5.
		setQuantity((this.item != null ? this.item.quantity : 0) + getRequestedQuantity(), true);

		if (this.merchandise != null) {
			codeText.setText(merchandise.code);
			nameText.setText(merchandise.name);
			String units = TextUtils.isEmpty(merchandise.unit) ? getString(R.string.measurement_units) : merchandise.unit;
			Locale locale = localeSource.getLocale();
			maxQuantityText.setText(formatter.format(locale, "%s %s",
					formatter.formatDecimal(locale, MoneyMath.roundToMilli(merchandise.maxQuantity), -1), units));
			// With gross prices the net unitPrice gets the VAT markup for display; either way it
			// is rounded to cents.
			double price = grossPrices ? MoneyMath.applyMarkup(unitPrice, merchandise.vatRate).doubleValue() : unitPrice;
			priceInput.setText(formatter.format("%.2f", MoneyMath.roundToCents(price)));
		} else {
			codeText.setText(null);
			nameText.setText(null);
			maxQuantityText.setText(null);
			priceInput.setText(null);
		}
	}

	private void saveItem(boolean keep) {
		ArrayList<DocumentItem> items = this.document.getItems();
		if (items == null) {
			throw new IllegalStateException("Document has no items");
		}

		double quantity = ConversionUtils.parseDoubleOrZero(quantityInput.getText());
		int packages = ConversionUtils.parseIntOrZero(packagesInput.getText());
		double price = ConversionUtils.parseDoubleOrZero(priceInput.getText());

		// A negative quantity is always refused; a quantity above maxQuantity is refused only with
		// limited quantities.
		if (quantity < 0 || (limitedQuantities && quantity > merchandise.maxQuantity)) {
			quantityInput.requestFocus();
			Toaster.makeText(getContext(), R.string.toast_item_invalid_amount, Toast.LENGTH_LONG).show();
			return;
		}
		// Zero on an existing line removes it; on a new line it is refused.
		if (quantity == 0) {
			if (this.item == null) {
				quantityInput.requestFocus();
				Toaster.makeText(getContext(), R.string.toast_item_invalid_amount, Toast.LENGTH_LONG).show();
			} else {
				items.remove(this.item);
				document.recalculate(settings);
				// The same two observer notifications follow a normal save.
				dataController.notifyObservers((SelectionListener) null, 23);
				dataController.notifyObservers((SelectionListener) null, 22);
				dismiss();
			}
			return;
		}
		// A zero price passes only when the settings allow zero prices.
		if (price < 0 || (price == 0 && !settings.isZeroPrice())) {
			priceInput.requestFocus();
			Toaster.makeText(getContext(), R.string.toast_item_invalid_price, Toast.LENGTH_LONG).show();
			return;
		}

		boolean added = false;
		if (item == null) {
			added = true;
			item = new DocumentItem(document, merchandise);
		}
		// A gross entry is turned back into net with the line's tax rate, then rounded to cents
		// before setPrice.
		double netPrice = grossPrices ? MoneyMath.removeMarkup(price, item.taxRate).doubleValue() : price;
		item.quantity = quantity;
		item.packageCount = packages;
		item.setPrice(MoneyMath.roundToCents(netPrice).doubleValue());
		// 1 marks a line whose net price differs from its list price.
		item.editFlags = item.netPrice != item.listPrice ? 1 : 0;
		item.netValue = MoneyMath.scaledValue(quantity, item.netPrice).doubleValue();
		item.grossValue = MoneyMath.scaledValue(quantity, item.grossPrice).doubleValue();
		item.note = TextUtils.isEmpty(comments) ? null : comments;

		// In quick sale lines are not merged. Otherwise mergeItem may fold the line into another,
		// and only a new line that was not merged is added; an existing line already holds these
		// changes in the list.
		if (settings.isQuickSale() || !document.mergeItem(item)) {
			if (added) {
				items.add(item);
			}
		}
		// Recalculated after the items change, so the document's totals include this line.
		document.recalculate(settings);

		dataController.notifyObservers((SelectionListener) null, 23);
		dataController.notifyObservers((SelectionListener) null, 22);

		// Only the scanned STORE path passes false and shows the stored toast; both paths dismiss.
		if (!keep) {
			Toaster.makeText(getContext(), getResources().getQuantityString(R.plurals.toast_item_stored, 1, 1), Toast.LENGTH_SHORT).show();
		}
		dismiss();
	}

	private void openDetails() {
		// Details open only while the dialog is resumed and has a merchandise.
		if (merchandise == null || !isResumed()) {
			return;
		}
		Bundle bundle = new Bundle(1);
		bundle.putLong("esale:ID", merchandise.rowId);

		Intent i = new Intent(getContext(), DetailsActivity.class);
		i.putExtra("com.mayer.esale2.extra.DETAILS", 6)
				.putExtra("com.mayer.esale2.extra.DATA", bundle);
		startActivity(i);
	}

	private void showCommentsDialog() {
		Bundle bundle = new Bundle(1);
		bundle.putString("comments", comments);

		// Shown as a child with the current comments in its arguments; onButtonClick reads the
		// result back.
		InputDialog dialog = new InputDialog();
		dialog.setArguments(bundle);
		dialog.show(getChildFragmentManager(), "dialog:comments");
	}
}
