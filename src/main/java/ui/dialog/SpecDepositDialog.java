/*
 * Edits one line of a sales document in a dialog: quantity, returns, package count, net or gross
 * price and a note, for an existing DocumentItem or a new one built from a Merchandise. setItem or
 * setMerchandise reset the shared state, and refreshForm derives the list price, limits and field
 * text from it. Text watchers keep quantity and packages, and net and gross price, in step, while
 * the updatingText flag stops their own writes from echoing back. saveItem validates the fields,
 * writes them into the item, then adds, merges or removes it, recalculates the document and
 * notifies the session. Session state must be loaded in onCreate before the views are built, and
 * listeners are attached only after refreshForm has filled the fields.
 */
package ui.dialog;

import activities.DetailsActivity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mayer.esale2.R;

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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

import app.scanner.ActionType;
import app.selection.ViewUtils;
import app.text.DecimalDigitsFilter;
import app.text.DecimalSeparatorTransformationMethod;
import app.text.KeypadKeyListener;
import app.util.ConversionUtils;
import app.util.MoneyMath;
import app.util.NumberFormatter;

import widget.Toaster;

/**
 * One instance serves as the listener for toolbar menu clicks, title clicks, editor actions, text
 * changes, dialog keys and the comments child dialog, so each callback switches on a view id or
 * dialog tag.
 */
public final class SpecDepositDialog extends BaseDialogFragment implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher,
		DialogInterface.OnKeyListener, Toolbar.OnMenuItemClickListener, DialogListener {
	private Toolbar toolbar;
	private View titleContainer;
	private TextView codeView;
	private TextView nameView;
	private TextView maxQuantityView;
	private TextView packageSizeView;
	private TextView priceTypeView;
	private EditText quantityEdit;
	private EditText returnsEdit;
	private EditText packagesEdit;
	private EditText netPriceEdit;
	private EditText grossPriceEdit;
	private TextView stockGeneralView;
	private TextView stockAuxView;
	private TextView stockDepositView;
	private TextView actionBarTitleView;

	private AppDatabase database;
	private DocumentManager session;
	private ProfileSettings saleSettings;
	private NumberFormatter formatter;
	/**
	 * Source of the display locale and the persisted gross-price mode.
	 */
	private SettingsStore preferences;
	private Document2 document;
	/**
	 * Line being edited; null means saveItem creates a new DocumentItem. When non-null,
	 * refreshForm reloads merchandise from the database by its merchandiseUid.
	 */
	private DocumentItem currentItem;
	private Merchandise merchandise;
	/**
	 * Note for the line, edited through the comments dialog; an empty note is stored as null on
	 * save.
	 */
	private String comments;

	/**
	 * A single span instance is reused for every field, and setErrorHighlight detects it with
	 * getSpanStart.
	 */
	private ForegroundColorSpan errorSpan;
	/**
	 * editFlag becomes 1 once the user types in a price field; it is copied to the item only when
	 * the saved net price differs from the list price.
	 */
	private int priceLevel, editFlag;
	/**
	 * Rounded list price at the chosen price level; it is the base for discounts and for
	 * converting an amount into a quantity.
	 */
	private double unitPrice;
	/**
	 * limitedQuantities is true only when the document type both changes and limits quantities;
	 * wholeUnits switches quantity fields to integer input and integer display.
	 */
	private boolean limitedQuantities, grossPrices, wholeUnits;
	/**
	 * True while setQuantity, setPackages or setPrice write fields; afterTextChanged then returns
	 * at once, so a derived write cannot start another round.
	 */
	private boolean updatingText;

	/**
	 * The current note travels in the arguments; onDialogShown reads it back into the InputDialog,
	 * and the result arrives in onButtonClick.
	 */
	private void showCommentsDialog() {
		Bundle args = new Bundle(1);
		args.putString("comments", comments);

		InputDialog frag = new InputDialog();
		frag.setArguments(args);
		frag.show(getChildFragmentManager(), "dialog:comments");
	}

	/**
	 * Returns early when the mode is unchanged. It swaps which price field is visible, moves focus
	 * with the caret at the end if the hidden field had it, and redirects quantity's forward focus
	 * to the visible field.
	 */
	private void setGrossMode(boolean gross) {
		if (grossPrices == gross) {
			return;
		}

		grossPrices = gross;

		if (gross) {
			boolean netFocus = netPriceEdit.isFocused();
			priceTypeView.setText(R.string.amount_gross_price);
			grossPriceEdit.setVisibility(View.VISIBLE);
			netPriceEdit.setVisibility(View.GONE);

			if (netFocus) {
				grossPriceEdit.requestFocus();
				grossPriceEdit.setSelection(grossPriceEdit.length());
			}

			quantityEdit.setNextFocusForwardId(R.id.gross_price);
		} else {
			boolean grossFocus = grossPriceEdit.isFocused();
			priceTypeView.setText(R.string.amount_net_price);
			netPriceEdit.setVisibility(View.VISIBLE);
			grossPriceEdit.setVisibility(View.GONE);

			if (grossFocus) {
				netPriceEdit.requestFocus();
				netPriceEdit.setSelection(netPriceEdit.length());
			}

			quantityEdit.setNextFocusForwardId(R.id.net_price);
		}
	}

	/**
	 * Nonzero only when the arguments carry "plu". An explicit quantity wins, else an amount is
	 * divided by the list price, else 1. Example: value 12.5 with unitPrice 2.5 gives 5; the
	 * unitPrice > 0 guard avoids dividing by zero.
	 */
	private double getQuantity() {
		Bundle args = getArguments();
		if (args != null && args.containsKey("plu")) {
			if (args.containsKey("quantity")) {
				return args.getDouble("quantity");
			} else if (args.containsKey("value") && unitPrice > 0.0) {
				// Compute quantity from amount
				double money = args.getDouble("value");
				return MoneyMath.roundToMilli(money / unitPrice).doubleValue();
			}

			// Add 1 unit by default
			return 1.0;
		}

		return 0.0;
	}

	/**
	 * Reads the fields, validates them, and either removes the current line or writes the values
	 * into it. On any validation failure it focuses the bad field, shows a toast and leaves the
	 * dialog open.
	 */
	private void saveItem(boolean editing) {
		ArrayList<DocumentItem> items = document.getItems();
		if (items == null) {
			throw new IllegalStateException("Document has no items");
		}

		double quantity = ConversionUtils.parseDoubleOrZero(quantityEdit.getText());
		double returns = ConversionUtils.parseDoubleOrZero(returnsEdit.getText());
		int packages = ConversionUtils.parseIntOrZero(packagesEdit.getText());

		// Verify quantity validity
		if (quantity < 0.0 || (limitedQuantities && merchandise.quantityLimitMode != 1 && quantity > merchandise.maxQuantity)) {
			quantityEdit.requestFocus();
			Toaster.makeText(getContext(), R.string.toast_item_invalid_amount, Toast.LENGTH_LONG).show();
			return;
		}

		// Zero quantity with zero returns means delete: an existing line is removed from the
		// document, while a new line has nothing to delete and is reported as an invalid amount.
		if (quantity == 0.0 && returns == 0.0) {
			// Remove item
			if (currentItem == null) {
				quantityEdit.requestFocus();
				Toaster.makeText(getContext(), R.string.toast_item_invalid_amount, Toast.LENGTH_LONG).show();
			} else {
				items.remove(currentItem);
				document.recalculate(saleSettings);

				// The same two notifications follow a save, so observers refresh after both
				// removal and update.
				session.notifyObservers((SelectionListener) null, 23);
				session.notifyObservers((SelectionListener) null, 22);

				dismiss();
			}
			return;
		}

		// Validity is checked on the net price only, because gross mode keeps the net field
		// current through setPrice. Focus goes to whichever price field is visible.
		double price = ConversionUtils.parseDoubleOrZero(netPriceEdit.getText());
		double gross = ConversionUtils.parseDoubleOrZero(grossPriceEdit.getText());
		if ((price == 0.0 && !saleSettings.isZeroPrice()) || price < 0.0) {
			(grossPrices ? grossPriceEdit : netPriceEdit).requestFocus();
			Toaster.makeText(getContext(), R.string.toast_item_invalid_price, Toast.LENGTH_LONG).show();
			return;
		}

		// Store empty comments as null
		if (TextUtils.isEmpty(comments)) {
			comments = null;
		}

		// Remembers whether the line is new, since only a new line may be appended below.
		boolean addItem = false;
		if (currentItem == null) {
			// Add new item
			addItem = true;
			currentItem = new DocumentItem(document, merchandise);
		}

		// Update data
		currentItem.quantity = quantity;
		currentItem.returns = returns;
		currentItem.packageCount = packages;
		currentItem.listPrice = unitPrice;
		currentItem.netPrice = MoneyMath.roundToCents(price).doubleValue();
		currentItem.grossPrice = MoneyMath.roundToCents(gross).doubleValue();
		// Discount fields are derived from the rounded net price against the list price; the gross
		// discount adds the line's taxRate to the net discount amount.
		currentItem.discount = MoneyMath.discountPercentage(currentItem.netPrice, unitPrice).doubleValue();
		currentItem.discountAmount = MoneyMath.amountLeft(currentItem.netPrice, currentItem.listPrice).doubleValue();
		currentItem.grossDiscountAmount = MoneyMath.addPercentage(currentItem.discountAmount, currentItem.taxRate).doubleValue();

		// Update other fields
		currentItem.note = comments;
		currentItem.priceLevel = priceLevel;

		// Set editor flags
		if (currentItem.netPrice != unitPrice) {
			currentItem.editFlags = editFlag;
		} else {
			currentItem.editFlags = 0;
		}

		// In quick-sale mode mergeItem is skipped by short-circuit and a new line is appended.
		// Otherwise mergeItem is tried first, and a new line is appended only when it returns
		// false. A line that already existed is never appended again.
		if (saleSettings.isQuickSale() || !document.mergeItem(currentItem)) {
			// Add item to document only if a similar one does not already exist
			if (addItem) {
				items.add(currentItem);
			}
		}

		// Recalculate document
		document.recalculate(saleSettings);

		session.notifyObservers((SelectionListener) null, 23);
		session.notifyObservers((SelectionListener) null, 22);

		// Only the immediate store path started from onActivityCreated() passes false; editor and menu saves pass
		// true.
		if (!editing) {
			onDismiss(getDialog());
			// The plural resource gets 1 both as the selector and as the format argument.
			Toaster.makeText(getContext(), getResources().getQuantityString(R.plurals.toast_item_stored, 1, 1), Toast.LENGTH_SHORT).show();
		}

		dismiss();
	}

	/**
	 * Derives list price, price level, limits and note from currentItem or merchandise, then fills
	 * every field and stock label. It runs from onCreateView and from the setters once the view
	 * exists.
	 */
	private void refreshForm() {
		if (currentItem != null) {
			// Init fields from selected item
			merchandise = database.findMerchandise(currentItem.merchandiseUid);
			merchandise.maxQuantity = MoneyMath.availableQuantity(document, merchandise, saleSettings, currentItem.quantity).doubleValue();

			priceLevel = currentItem.priceLevel;
			unitPrice = currentItem.listPrice;
		} else if (merchandise != null) {
			// Price level -4 is tried first, and level 0 is used when that price is not positive.
			priceLevel = -4;
			unitPrice = MoneyMath.roundToCents(merchandise.priceAt(priceLevel)).doubleValue();

			// Fall back to price level 0
			if (unitPrice <= 0.0) {
				priceLevel = 0;
				unitPrice = MoneyMath.roundToCents(merchandise.priceAt(priceLevel)).doubleValue();
			}

			// In quick sale the first line with the same product becomes the current line. Adding
			// a product already on the document therefore edits that line, and its quantity is
			// shown raised by getQuantity().
			if (saleSettings.isQuickSale()) {
				ArrayList<DocumentItem> items = document.getItems();
				if (items != null) {
					for (DocumentItem item : items) {
						if (item.merchandiseUid == merchandise.rowId) {
							// Use first matched record
							currentItem = item;
							comments = item.note;
							merchandise.maxQuantity = MoneyMath.availableQuantity(document, merchandise, saleSettings, currentItem.quantity).doubleValue();
							break;
						}
					}
				}
			}

			// A new line gets its note from the merchandise column named in the settings, when one
			// is set; the value is cast to String.
			if (currentItem == null) {
				String column = saleSettings.getItemCommentsField();
				if (!TextUtils.isEmpty(column)) {
					Object value = merchandise.getField(column);
					comments = (String) value;
				}

				merchandise.maxQuantity = MoneyMath.availableQuantity(document, merchandise, saleSettings, 0.0).doubleValue();
			}
		}

		toolbar.setTitle(currentItem != null ? R.string.title_edit_item : R.string.title_add_item);
		if (actionBarTitleView != null) {
			actionBarTitleView.setText(toolbar.getTitle());
		}

		String measurementUnits = getString(R.string.measurement_units);
		Locale locale = preferences.getLocale();
		if (merchandise != null && !TextUtils.isEmpty(merchandise.unit)) {
			measurementUnits = merchandise.unit;
		}

		if (currentItem != null) {
			// Shows the line's quantity plus getQuantity(). Example: a line of 4 opened with "plu"
			// arguments and no quantity or value shows 5; without "plu" it shows 4.
			setQuantity(currentItem.quantity + getQuantity(), true);
			returnsEdit.setText(formatter.formatDecimal(MoneyMath.roundToMilli(currentItem.returns), -1));
			netPriceEdit.setText(formatter.format("%.2f", MoneyMath.roundToCents(currentItem.netPrice)));
			grossPriceEdit.setText(formatter.format("%.2f", MoneyMath.roundToCents(currentItem.grossPrice)));

			// setPrice is not called on this path, so the price highlight is refreshed here
			// directly.
			updateEditState();
		} else if (merchandise != null) {
			setQuantity(getQuantity(), true);
			returnsEdit.setText(null);
			// changeText true writes the net field and derives the gross one from the list price.
			setPrice(unitPrice, false, true);
		} else {
			quantityEdit.setText(null);
			packagesEdit.setText(null);
			returnsEdit.setText(null);
			netPriceEdit.setText(null);
			grossPriceEdit.setText(null);
		}

		if (merchandise != null) {
			if (titleContainer != null) {
				codeView.setText(merchandise.code);
				nameView.setText(merchandise.name);
			} else {
				toolbar.setSubtitle(merchandise.name);
			}

			// Quantity held for this document's client and product, shown in the deposit stock
			// view.
			double qty = database.queryDouble("SELECT ilosc FROM kaucje WHERE idklienta = ? AND idtowaru = ?",
					document.clientId, merchandise.id);

			if (wholeUnits) {
				// In whole-unit mode values are truncated by the int cast; for example 7.9 is
				// shown as 7.
				maxQuantityView.setText(formatter.format(locale, "%d %s", (int) merchandise.maxQuantity, measurementUnits));
				stockGeneralView.setText(formatter.format(locale, "%d %s", (int) merchandise.generalStock, measurementUnits));
				stockAuxView.setText(formatter.format(locale, "%d %s", (int) merchandise.auxStock, measurementUnits));
				stockDepositView.setText(formatter.format(locale, "%d %s", (int) qty, measurementUnits));

				// A positive package size reads as 1 package = N units, a negative one as |N|
				// packages = 1 unit. For example, 12 shows "1 = 12" and -4 shows "4 = 1".
				if (merchandise.packageSize != 0.0) {
					int packageMainUnits = merchandise.packageSize > 0.0 ? 1 : (int) Math.abs(merchandise.packageSize);
					int packageAuxUnits = merchandise.packageSize > 0.0 ? (int) merchandise.packageSize : 1;
					packageSizeView.setText(formatter.format(locale, "%d = %d %s", packageMainUnits, packageAuxUnits, measurementUnits));
				} else {
					packageSizeView.setText(null);
				}
			} else {
				maxQuantityView.setText(formatter.format(locale, "%s %s", formatter.formatDecimal(locale,
						MoneyMath.roundToMilli(merchandise.maxQuantity), -1), measurementUnits));
				stockGeneralView.setText(formatter.format(locale, "%s %s",
						formatter.formatDecimal(locale, MoneyMath.roundToMilli(merchandise.generalStock),
								-1), measurementUnits));
				stockAuxView.setText(formatter.format(locale, "%s %s", formatter.formatDecimal(locale, MoneyMath.roundToMilli(merchandise.auxStock),
						-1), measurementUnits));
				stockDepositView.setText(formatter.format(locale, "%s %s", formatter.formatDecimal(locale, MoneyMath.roundToMilli(qty),
						-1), measurementUnits));

				if (merchandise.packageSize != 0.0) {
					BigDecimal packageMainUnits = merchandise.packageSize > 0.0 ? BigDecimal.ONE : MoneyMath.roundToMilli(Math.abs(merchandise.packageSize));
					BigDecimal packageAuxUnits = merchandise.packageSize > 0.0 ? MoneyMath.roundToMilli(merchandise.packageSize) : BigDecimal.ONE;

					packageSizeView.setText(formatter.format("%s = %s %s", formatter.formatDecimal(locale, packageMainUnits,
							-1), formatter.formatDecimal(locale, packageAuxUnits,
							-1), measurementUnits));
				} else {
					packageSizeView.setText(null);
				}
			}
		} else {
			if (titleContainer != null) {
				codeView.setText(null);
				nameView.setText(null);
			} else {
				toolbar.setSubtitle(null);
			}

			maxQuantityView.setText(null);
			packageSizeView.setText(null);
		}

		// Visibility is reapplied here rather than through setGrossMode, which returns early when
		// the flag is unchanged and so would skip a freshly built view.
		if (grossPrices) {
			priceTypeView.setText(R.string.amount_gross_price);
			netPriceEdit.setVisibility(View.GONE);
			grossPriceEdit.setVisibility(View.VISIBLE);
			quantityEdit.setNextFocusForwardId(R.id.gross_price);
		} else {
			priceTypeView.setText(R.string.amount_net_price);
			netPriceEdit.setVisibility(View.VISIBLE);
			grossPriceEdit.setVisibility(View.GONE);
			quantityEdit.setNextFocusForwardId(R.id.net_price);
		}
	}

	/**
	 * Opens the product details screen for the current product. It does nothing without a product
	 * or while the fragment is not resumed.
	 */
	private void openDetails() {
		if (merchandise == null) {
			// No product selected
			return;
		}

		if (!isResumed()) {
			return;
		}

		Bundle args = new Bundle(1);
		args.putLong("esale:ID", merchandise.rowId);

		Intent intent = new Intent(getContext(), DetailsActivity.class);
		intent.putExtra("com.mayer.esale2.extra.DETAILS", 6).putExtra("com.mayer.esale2.extra.DATA", args);
		startActivity(intent);
	}

	/**
	 * Net and gross fields are highlighted together from the net value, using the same rule
	 * saveItem enforces.
	 */
	private void updateEditState() {
		double price = ConversionUtils.parseDoubleOrZero(netPriceEdit.getText());
		boolean invalidPrice = price < 0.0 || (price == 0.0 && !saleSettings.isZeroPrice());

		setErrorHighlight(netPriceEdit, invalidPrice);
		setErrorHighlight(grossPriceEdit, invalidPrice);
	}

	/**
	 * Zero is accepted only when editing an existing line, where saving it with no returns removes
	 * the line. The limit test mirrors saveItem.
	 */
	private void updateQuantityState() {
		double quantity = ConversionUtils.parseDoubleOrZero(quantityEdit.getText());
		boolean invalidQuantity = (quantity < 0.0 || (quantity == 0.0 && currentItem == null));
		if ((!invalidQuantity) && limitedQuantities) {
			// Verify quantity limit
			invalidQuantity = (merchandise.quantityLimitMode != 1) && (quantity > merchandise.maxQuantity);
		}

		setErrorHighlight(quantityEdit, invalidQuantity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The session comes from the activity in onCreate, so the reference is dropped with the
		// fragment.
		session = null;
	}

	@Override
	public void onDestroyView() {
		// Detaches exactly the listeners onViewStateRestored attached. returnsEdit never gets a
		// text watcher, so only its editor listener is removed.
		super.onDestroyView();

		toolbar.setOnMenuItemClickListener(null);
		toolbar = null;

		if (titleContainer != null) {
			titleContainer.setOnClickListener(null);
			titleContainer = null;
		}

		codeView = null;
		nameView = null;
		quantityEdit.removeTextChangedListener(this);
		quantityEdit.setOnEditorActionListener(null);
		quantityEdit = null;
		returnsEdit.setOnEditorActionListener(null);
		returnsEdit = null;
		packagesEdit.removeTextChangedListener(this);
		packagesEdit.setOnEditorActionListener(null);
		packagesEdit = null;
		netPriceEdit.removeTextChangedListener(this);
		netPriceEdit.setOnEditorActionListener(null);
		netPriceEdit = null;
		grossPriceEdit.removeTextChangedListener(this);
		grossPriceEdit.setOnEditorActionListener(null);
		grossPriceEdit = null;
		maxQuantityView = null;
		packageSizeView = null;
		priceTypeView = null;
		stockGeneralView = null;
		stockAuxView = null;
		stockDepositView = null;
		actionBarTitleView = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Builds and configures the form. It must run after onCreate, because it reads the
		// document type, settings and preferences loaded there.
		View root = inflater.inflate(R.layout.dialog_spec_deposit, container, false);

		// Action bar
		toolbar = (Toolbar) root.findViewById(R.id.toolbar);

		// Init views
		codeView = (TextView) root.findViewById(R.id.code);
		nameView = (TextView) root.findViewById(R.id.name1);
		maxQuantityView = (TextView) root.findViewById(R.id.max_quantity);
		packageSizeView = (TextView) root.findViewById(R.id.package_size);
		priceTypeView = (TextView) root.findViewById(R.id.price_type);
		quantityEdit = (EditText) root.findViewById(R.id.quantity);
		returnsEdit = (EditText) root.findViewById(R.id.returns);
		packagesEdit = (EditText) root.findViewById(R.id.packages);
		netPriceEdit = (EditText) root.findViewById(R.id.net_price);
		grossPriceEdit = (EditText) root.findViewById(R.id.gross_price);
		titleContainer = root.findViewById(R.id.title);
		actionBarTitleView = (TextView) titleContainer.findViewById(R.id.action_bar_title);

		// Init auxiliary forms
		stockGeneralView = (TextView) root.findViewById(R.id.stock_general);
		stockAuxView = (TextView) root.findViewById(R.id.stock_aux);
		stockDepositView = (TextView) root.findViewById(R.id.stock_deposit);

		// Show deposit stock
		stockDepositView.setVisibility(View.VISIBLE);
		root.findViewById(R.id.stock_deposit_label).setVisibility(View.VISIBLE);

		// For this document type the package fields are hidden and returns are shown. INVISIBLE
		// keeps the package size label's space in the layout.
		if (document.type == DocumentType.WPO) {
			// Hide packages view
			root.findViewById(R.id.packages_label).setVisibility(View.GONE);
			packagesEdit.setVisibility(View.GONE);
			packageSizeView.setVisibility(View.INVISIBLE);

			// Show returns view
			root.findViewById(R.id.returns_label).setVisibility(View.VISIBLE);
			returnsEdit.setVisibility(View.VISIBLE);
		}

		// Update action bar
		toolbar.inflateMenu(R.menu.spec_deposit_menu);

		// Specify transformation method for number input
		DecimalSeparatorTransformationMethod method = new DecimalSeparatorTransformationMethod(preferences.getLocale());
		quantityEdit.setTransformationMethod(method);
		returnsEdit.setTransformationMethod(method);
		netPriceEdit.setTransformationMethod(method);
		grossPriceEdit.setTransformationMethod(method);

		// Fractional quantities and returns allow decimal input limited to three places; packages
		// always use the integer keypad.
		if (!wholeUnits) {
			// Specify number filters for quantity text fields
			quantityEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			ViewUtils.addInputFilter(quantityEdit, DecimalDigitsFilter.THREE_PLACES);
			returnsEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			ViewUtils.addInputFilter(returnsEdit, DecimalDigitsFilter.THREE_PLACES);
		}

		// Specify key listener for every number field
		quantityEdit.setKeyListener(KeypadKeyListener.getInstance(false, !wholeUnits));
		returnsEdit.setKeyListener(KeypadKeyListener.getInstance(false, !wholeUnits));
		packagesEdit.setKeyListener(KeypadKeyListener.getInstance(false, false));

		// When bit 0x20 of the access type is clear, both price fields are disabled. Otherwise
		// they accept decimals limited to two places.
		if ((saleSettings.getAccessType() & 0x20) == 0) {
			ViewUtils.setEnabledAndFocusable(netPriceEdit, false);
			ViewUtils.setEnabledAndFocusable(grossPriceEdit, false);
		} else {
			KeypadKeyListener listener = KeypadKeyListener.getInstance(false, true);
			netPriceEdit.setKeyListener(listener);
			grossPriceEdit.setKeyListener(listener);

			// Currency fields
			ViewUtils.addInputFilter(netPriceEdit, DecimalDigitsFilter.TWO_PLACES);
			ViewUtils.addInputFilter(grossPriceEdit, DecimalDigitsFilter.TWO_PLACES);
		}

		// Runs before the listeners are attached in onViewStateRestored(...), so filling the fields does not trigger
		// afterTextChanged.
		refreshForm();

		// Must follow refreshForm, and takes its state from grossPrices, which onCreate(...) loaded from
		// preferences.
		toolbar.getMenu().findItem(R.id.menu_item_gross_prices).setChecked(grossPrices);

		quantityEdit.requestFocus();
		return root;
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (updatingText) {
			return;
		}

		View view = ViewUtils.findViewByText(getView(), s);
		if (view == null) {
			return;
		}

		switch (view.getId()) {
			case R.id.gross_price:
				// Update net price to reflect changes in gross price
				setPrice(ConversionUtils.parseDoubleOrZero(s), true, false);
				// Marks the price as edited by hand; saveItem keeps this flag only when the result
				// differs from the list price.
				editFlag = 1;
				break;
			case R.id.net_price:
				// Update gross price to reflect changes in net price
				setPrice(ConversionUtils.parseDoubleOrZero(s), false, false);
				editFlag = 1;
				break;
			case R.id.packages:
				// Update main quantity to reflect changes in package amount
				setPackages(ConversionUtils.parseIntOrZero(s), false);
				break;
			case R.id.quantity:
				// Update package amount to reflect changes in main quantity
				setQuantity(ConversionUtils.parseDoubleOrZero(s), false);
				break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Store the item right away when the caller asks for it
		Bundle args = getArguments();
		if (args != null && args.containsKey("plu") && args.getSerializable("action") == ActionType.STORE) {
			saveItem(false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These fields must be set before super.onCreate and before the form is built, because onCreateView(...) and
		// refreshForm read them.
		session = ((DocumentManager.DocumentManagerProvider) getActivity()).getDocumentManager();
		database = session.getDatabase();
		saleSettings = session.getSettings();
		preferences = session.getNumbering();
		formatter = new NumberFormatter();
		document = session.getDocument();
		wholeUnits = saleSettings.isIntegerAmounts();
		errorSpan = new ForegroundColorSpan(ThemeUtils.resolveColor(getContext(), R.attr.textColorError, Color.RED));
		limitedQuantities = document.type.isChangingQuantities(saleSettings) && document.type.hasLimitedQuantities(saleSettings);
		grossPrices = preferences.isGrossPrices();

		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			comments = savedInstanceState.getString("esale:comments");
			// The saved item replaces the one set before recreation; refreshForm later rebuilds
			// the form from it.
			currentItem = savedInstanceState.getParcelable("esale:item");

			if (currentItem == null) {
				merchandise = savedInstanceState.getParcelable("esale:merchandise");
			}
		} else {
			// The dialog style is set only on first creation; after recreation the superclass
			// state is relied on instead.
			setStyle(DialogFragment.STYLE_NORMAL, R.style.AppThemeOverlay_DialogWhenLarge);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys must match the ones read back in onCreate(...).
		outState.putString("esale:comments", comments);
		outState.putParcelable("esale:item", currentItem);
		outState.putParcelable("esale:merchandise", merchandise);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// Listeners are attached after the superclass restores view state, so restored field text
		// does not run afterTextChanged or overwrite derived fields.
		super.onViewStateRestored(savedInstanceState);

		toolbar.setOnMenuItemClickListener(this);
		if (titleContainer != null) {
			titleContainer.setOnClickListener(this);
		}

		quantityEdit.addTextChangedListener(this);
		quantityEdit.setOnEditorActionListener(this);
		returnsEdit.setOnEditorActionListener(this);
		packagesEdit.addTextChangedListener(this);
		packagesEdit.setOnEditorActionListener(this);
		netPriceEdit.addTextChangedListener(this);
		netPriceEdit.setOnEditorActionListener(this);
		grossPriceEdit.addTextChangedListener(this);
		grossPriceEdit.setOnEditorActionListener(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The key listener lets the hardware menu key open the overflow menu; onDialogDismissed
		// removes it.
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// Add key listener
		dialog.setOnKeyListener(this);

		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title:
				// Show product details
				openDetails();
				break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
			case EditorInfo.IME_ACTION_UNSPECIFIED:
				// Specify focus on next editor field
				View next = v.focusSearch(View.FOCUS_DOWN);
				if (next != null) {
					// If next editor field will handle this action, do not process further
					if (next.onCheckIsTextEditor()) {
						return false;
					}
				}
			case EditorInfo.IME_ACTION_DONE:
				// One shot action - only process ACTION_UP to prevent double triggering
				if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
					// Save item and editing status
					saveItem(true);
				}
				return true;
			default:
				// Other actions are not supported
				return false;
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_MENU) {
			// Ignore key events other than menu
			return false;
		}

		if (event.getAction() == KeyEvent.ACTION_UP) {
			// Display popup menu
			toolbar.showOverflowMenu();
			return true;
		}

		// Do not trigger on key downs
		return false;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_gross_prices:
				// Toggle gross price mode
				boolean gross = !item.isChecked();
				item.setChecked(gross);

				// Save current gross mode
				preferences.setGrossPrices(gross);
				setGrossMode(gross);
				break;
			case R.id.menu_item_note:
				// Edit comments for this item
				showCommentsDialog();
				break;
			case R.id.menu_item_save:
				// Save item
				saveItem(true);
				break;
			default:
				return false;
		}

		return true;
	}

	@Override
	public void onDialogDismissed(Dialog dialog) {
		super.onDialogDismissed(dialog);

		// Remove key listener
		dialog.setOnKeyListener(null);
	}

	@Override
	public void onDialogShown(DialogFragment dialog) {
		final String tag = dialog.getTag();
		switch (tag) {
			case "dialog:comments":
				// Initialize fields of input dialog
				String text = dialog.getArguments().getString("comments");
				InputDialog input = (InputDialog) dialog;
				input.setTitle(R.string.title_comments);
				input.setHintRes(R.string.hint_enter_comments);
				input.setText(text);
				input.setInputType(InputType.TYPE_CLASS_TEXT |
						InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				input.setIgnoredChars("\n\r\t");
				input.setCloseable(true);
				input.setListener(this);
				input.setMaxLength(200);
				input.setMaxLines(3);

				break;
		}
	}

	@Override
	public void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {
		// Do nothing by default
	}

	@Override
	public void onButtonClick(DialogFragment dialog, int which) {
		String tag = dialog.getTag();
		switch (tag) {
			case "dialog:comments":
				if (which != DialogInterface.BUTTON_POSITIVE) {
					// Ignore events other than positive button click
					dialog.dismiss();
					return;
				}

				// Dismiss dialog and save comments
				dialog.dismiss();
				comments = ((InputDialog) dialog).getText();
				break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Do nothing
	}

	/**
	 * The same instance is ignored. Otherwise price level and list price are reset to placeholders
	 * that refreshForm replaces, and merchandise is cleared because refreshForm reloads it from
	 * the item.
	 */
	public void setItem(DocumentItem item) {
		if (currentItem == item) {
			// Same item set
			return;
		}

		if (item != null) {
			// Update fields
			currentItem = item;
			merchandise = null;
			priceLevel = Integer.MIN_VALUE;
			unitPrice = 0.0;
			comments = currentItem.note;
		} else {
			// Clear fields
			currentItem = null;
			merchandise = null;
			priceLevel = Integer.MIN_VALUE;
			unitPrice = 0.0;
			comments = null;
		}

		// When getView() returns null, the new state is applied later, because onCreateView(...) calls refreshForm
		// while building the form.
		if (getView() != null) {
			refreshForm();
		}
	}

	/**
	 * Setting a product clears any current line. refreshForm then picks a fresh list price and, in
	 * quick sale, may adopt an existing line for that product.
	 */
	public void setMerchandise(Merchandise merchandise) {
		if (this.merchandise == merchandise) {
			// Same product set
			return;
		}

		if (merchandise != null) {
			// Update fields
			this.merchandise = merchandise;
			currentItem = null;
			priceLevel = Integer.MIN_VALUE;
			unitPrice = 0.0;
			comments = null;
		} else {
			// Clear fields
			currentItem = null;
			this.merchandise = null;
			priceLevel = Integer.MIN_VALUE;
			unitPrice = 0.0;
			comments = null;
		}

		if (getView() != null) {
			refreshForm();
		}
	}

	/**
	 * Packages are floor(quantity / packageSize), or 0 when the size is 0; for example, 20 with
	 * size 6 gives 3. The packages field uses setTextKeepState so its caret survives, and the
	 * quantity field is rewritten only when changeText is set.
	 */
	private void setQuantity(double quantity, boolean changeText) {
		updatingText = true;

		int packageAmount = merchandise.packageSize != 0.0 ? (int) Math.floor(quantity / merchandise.packageSize) : 0;
		if (changeText) {
			if (wholeUnits) {
				quantityEdit.setText(formatter.format("%d", (int) quantity));
			} else {
				quantityEdit.setText(formatter.formatDecimal(MoneyMath.roundToMilli(quantity), -1));
			}

			quantityEdit.setSelection(quantityEdit.length());
		}

		packagesEdit.setTextKeepState(formatter.format("%d", packageAmount));

		updateQuantityState();
		updatingText = false;
	}

	/**
	 * Quantity is packageSize times the package count; for example, 3 packages of 6 give 18.
	 * Because updatingText is set, this write does not recompute packages from the new quantity.
	 */
	private void setPackages(int packageAmount, boolean changeText) {
		updatingText = true;

		double quantity = merchandise.packageSize * packageAmount;
		if (wholeUnits) {
			quantityEdit.setTextKeepState(formatter.format("%d", (int) quantity));
		} else {
			quantityEdit.setTextKeepState(formatter.formatDecimal(MoneyMath.roundToMilli(quantity), -1));
		}

		if (changeText) {
			packagesEdit.setText(formatter.format("%d", packageAmount));
			packagesEdit.setSelection(packagesEdit.length());
		}

		updateQuantityState();
		updatingText = false;
	}

	/**
	 * The source value is rounded to cents and the other price is derived with the product's VAT
	 * rate. Only the source field is rewritten when changeText is set, and the derived field keeps
	 * its caret.
	 */
	private void setPrice(double value, boolean grossSource, boolean changeText) {
		updatingText = true;

		BigDecimal net, gross;

		// Convert between net and gross price
		if (grossSource) {
			gross = MoneyMath.roundToCents(value);
			net = MoneyMath.removeMarkup(gross, merchandise.vatRate);
		} else {
			net = MoneyMath.roundToCents(value);
			gross = MoneyMath.applyMarkup(net, merchandise.vatRate);
		}

		if (grossSource) {
			if (changeText) {
				grossPriceEdit.setText(formatter.formatDecimal(gross, -1));
				grossPriceEdit.setSelection(grossPriceEdit.length());
			}

			netPriceEdit.setTextKeepState(formatter.formatDecimal(net, -1));
		} else {
			if (changeText) {
				netPriceEdit.setText(formatter.formatDecimal(net, -1));
				netPriceEdit.setSelection(netPriceEdit.length());
			}

			grossPriceEdit.setTextKeepState(formatter.formatDecimal(gross, -1));
		}

		updateEditState();
		updatingText = false;
	}

	/**
	 * The span is added once and removed only when present, so repeated calls do not stack.
	 * INCLUSIVE_INCLUSIVE makes text typed at either end take the error color, and a null Editable
	 * is skipped.
	 */
	private void setErrorHighlight(EditText editText, boolean error) {
		Editable text = editText.getText();
		if (text == null) {
			return;
		}

		boolean present = text.getSpanStart(errorSpan) > -1;
		if (error) {
			if (!present) {
				text.setSpan(errorSpan, 0, editText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}
		} else if (present) {
			text.removeSpan(errorSpan);
		}
	}
}
