/*
 * Edits one client record, or creates a new one, in the app database, and returns the saved row id
 * to the hosting activity. onCreate loads settings and any existing client, onCreateView fills the
 * form, and onViewStateRestored attaches the listeners. Saving runs saveClient's checks, copies
 * the form into the Client, and hands it to SaveClientTask, which calls persistClient off the UI
 * thread. Payer and buyer come from a picker activity through onActivityResult. A tax-number
 * lookup runs through a loader with progress and result dialogs, and onDialogShown and
 * onButtonClick tell those dialogs apart by their tags.
 */
package ui2;

import activities.FragmentHostActivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.adapter.CurrencyItemAdapter;
import app.adapter.FilterableArrayAdapter;
import app.adapter.ItemSpinnerAdapter;
import app.adapter.LocaleAdapter;
import app.LocalBackupHelper;
import app.text.DecimalDigitsFilter;
import app.text.DecimalSeparatorTransformationMethod;
import app.text.RangeTextWatcher;
import app.text.TextCleaner;
import app.util.Analytics;
import app.util.ConversionUtils;
import app.util.FileLogger;
import app.selection.ViewUtils;

import com.mayer.esale2.R;

import content.FragmentTask;
import content.IntentFactory;
import content.ProfileSettings;
import content.SettingsStore;
import content.ViesLookupLoader;
import content.ViesLookupLoader.ViesResult;

import data.AppDatabase;
import data.ChoiceItem;
import data.Client;
import data.PaymentType;
import data.PhoneNumber;

import net.NetworkUtils;

import ui.dialog.DialogListener;
import ui.dialog.MessageDialog;
import ui.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.Locale;

public final class ClientEditorFragment extends Fragment
		implements
				View.OnClickListener,
				View.OnLongClickListener,
				AdapterView.OnItemSelectedListener,
				DialogListener,
				LoaderManager.LoaderCallbacks<ViesLookupLoader.ViesResult> {

	/**
	 * Dialog tags do two jobs: they name each dialog in the fragment manager, and onDialogShown
	 * and onButtonClick switch on them to pick each dialog's texts and button handling.
	 */
	private static final String	DIALOG_DUPLICATE_TIN		= "dialog:duplicateTin";
	private static final String	DIALOG_PROGRESS				= "dialog:progress";
	private static final String	DIALOG_VIES_REQUEST			= "dialog:viesRequest";
	private static final String	DIALOG_VIES_RESULT			= "dialog:viesResult";
	
	/**
	 * Bundle key that carries the parsed tax number from validateTin to onCreateLoader.
	 */
	private static final String	EXTRA_TAX_NUMBER			= "tax-number";
	
	/**
	 * The lookup runs on this single loader id, so restartLoader in validateTin replaces any
	 * lookup still running, and onActivityCreated reconnects only to this id.
	 */
	private static final int	LOADER_ID_VIES				= 0;
	
	/**
	 * Upper bounds given to RangeTextWatcher for the discount and payment-term fields. The debt
	 * limit takes its bound from the profile settings instead.
	 */
	private static final double	MAX_DISCOUNT				= 95.0;		// max discount 95%
	private static final double	MAX_PAYMENT_TERM			= 999.0;	// max payment term
	
	/**
	 * Request codes for the picker activity, used in onActivityResult to tell which of buyer or
	 * payer was chosen.
	 */
	private static final int	REQUEST_SELECT_BUYER		= 2;
	
	private static final int	REQUEST_SELECT_PAYER		= 1;
	
	/**
	 * Holds the latest save task started by saveClient.
	 */
	private SaveClientTask saveTask;
	
	/**
	 * The chosen buyer. It is kept across recreation under "esale:buyer", and only its id is
	 * written to the client on save.
	 */
	private Client				buyer;
	private EditText			commentsInput, paymentTermInput, webpageInput;
	private EditText			addressInput, streetNumberInput, apartmentNumberInput;
	private EditText			extra1Input, extra2Input, extra3Input;
	private Spinner				groupSpinner, priceTypeSpinner, traceSpinner;
	private Spinner				paymentTypeSpinner;
	// Data provider.
	private AppDatabase			database;
	// Data flags.
	private int					duplicateTinMode;
	// Edited object.
	private Client				client;
	private EditText			idInput, name1Input, name2Input, tinInput, emailInput, phoneInput;
	private EditText			discountInput;
	/**
	 * Flags read once from ProfileSettings in onCreate. The required flags drive both the label
	 * asterisks and the save checks. tinEnabled turns on the tax-number checks in saveClient, and
	 * paymentTypeLocked forces a zero term for type G.
	 */
	private boolean				groupRequired, traceRequired, paymentTypeLocked, tinEnabled;
	// Shared preferences.
	private ProfileSettings	preferences;
	private SettingsStore	config;

	// Editors.
	private AutoCompleteTextView	cityInput, provinceInput, districtInput, subdistrictInput, postOfficeBoxInput;
	private EditText			limitInput;
	private View				rootView;
	private TextView			buyerView, idLabel, groupLabel, name1Label, traceLabel;
	
	/**
	 * The chosen payer. It is kept across recreation under "esale:payer", and a null value saves
	 * as a null payerId.
	 */
	private Client				payer;
	private TextView			payerView;
	private Spinner				countrySpinner;
	private EditText			zipCodeInput;

	/**
	 * Each bit of enabledMask unlocks one group of controls, and each cleared bit disables that
	 * group: 1 tax number, 2 names, 4 payer, 0x80 buyer, 8 address and country, 0x10 group and
	 * trace, 0x20 price, payment and limits, 0x40 contact and extra fields. For example, with a
	 * mask of 0x21 only the tax-number and financial controls stay editable. The method only ever
	 * disables, so controls under set bits keep their layout state.
	 */
	private void applyEnabledMask(int enabledMask) {
		// Disable the controls whose permission bit is not set.
		if ((enabledMask & 1) == 0) {
			ViewUtils.setEnabledAndFocusable(tinInput, false);
		}
		if ((enabledMask & 2) == 0) {
			ViewUtils.setEnabledAndFocusable(name1Input, false);
			ViewUtils.setEnabledAndFocusable(name2Input, false);
		}
		if ((enabledMask & 4) == 0) {
			ViewUtils.setEnabledAndFocusable(payerView, false);
		}
		if ((enabledMask & 0x80) == 0) {
			ViewUtils.setEnabledAndFocusable(buyerView, false);
		}
		if ((enabledMask & 8) == 0) {
			ViewUtils.setEnabledAndFocusable(addressInput, false);
			ViewUtils.setEnabledAndFocusable(streetNumberInput, false);
			ViewUtils.setEnabledAndFocusable(apartmentNumberInput, false);
			ViewUtils.setEnabledAndFocusable(zipCodeInput, false);
			ViewUtils.setEnabledAndFocusable(cityInput, false);
			ViewUtils.setEnabledAndFocusable(provinceInput, false);
			ViewUtils.setEnabledAndFocusable(districtInput, false);
			ViewUtils.setEnabledAndFocusable(subdistrictInput, false);
			ViewUtils.setEnabledAndFocusable(postOfficeBoxInput, false);
			countrySpinner.setEnabled(false);
		}
		if ((enabledMask & 0x10) == 0) {
			groupSpinner.setEnabled(false);
			traceSpinner.setEnabled(false);
		}
		if ((enabledMask & 0x20) == 0) {
			priceTypeSpinner.setEnabled(false);
			paymentTypeSpinner.setEnabled(false);
			ViewUtils.setEnabledAndFocusable(paymentTermInput, false);
			ViewUtils.setEnabledAndFocusable(limitInput, false);
			ViewUtils.setEnabledAndFocusable(discountInput, false);
		}
		if ((enabledMask & 0x40) == 0) {
			ViewUtils.setEnabledAndFocusable(phoneInput, false);
			ViewUtils.setEnabledAndFocusable(emailInput, false);
			ViewUtils.setEnabledAndFocusable(webpageInput, false);
			ViewUtils.setEnabledAndFocusable(extra1Input, false);
			ViewUtils.setEnabledAndFocusable(extra2Input, false);
			ViewUtils.setEnabledAndFocusable(extra3Input, false);
			ViewUtils.setEnabledAndFocusable(commentsInput, false);
		}
	}

	/**
	 * Starts the tax-number lookup from the options menu. It parses the field against the selected
	 * country and stops on a bad number or when the network is down. Otherwise it shows the
	 * progress dialog that onLoadFinished later looks up by tag, and it restarts the loader with
	 * the parsed number.
	 */
	private void validateTin() {
		// Log the event.
				Analytics.getInstance().logEvent(
						"client_vies_check",
						(Bundle) null);
				// Parse the tax number.
				PhoneNumber taxNumber = PhoneNumber.parse(
						tinInput.getText(),
						(Locale) countrySpinner.getSelectedItem());
				// PhoneNumber.parse gives null when the text cannot be read as a tax number for
				// the chosen country, so no request is sent.
				if (taxNumber == null) {
					Snackbar.make(
							rootView,
							R.string.toast_tax_number_invalid,
							Snackbar.LENGTH_LONG).show();
					return;
				}
				// Check for connection availability.
				if (!NetworkUtils.isNetworkAvailable(getContext())) {
					// This Snackbar offers a shortcut to the wireless settings. The intent is
					// started only if some activity can resolve it, so a device without that
					// screen just ignores the tap.
					Snackbar snackbar = Snackbar.make(
							rootView,
							R.string.toast_no_network_connection,
							Snackbar.LENGTH_LONG);
					snackbar.setAction(
							R.string.button_settings,
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
									intent.addFlags(
											Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
											.addFlags(
													Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
									if (IntentFactory.canResolveIntent(
											getContext(),
											intent)) {
										startActivity(intent);
									}
								}
							});
					snackbar.show();
					return;
				}
				// Show progress dialog.
				new ProgressDialog().show(
						getFragmentManager(),
						DIALOG_VIES_REQUEST);
				// Run the loader.
				Bundle args = new Bundle(1);
				// The parsed number travels in the loader arguments rather than in a field, so
				// onCreateLoader can rebuild the loader from its own Bundle.
				args.putParcelable(
						EXTRA_TAX_NUMBER,
						taxNumber);
				getLoaderManager().restartLoader(
						LOADER_ID_VIES,
						args,
						this);
	}
	
	/**
	 * Checks run in order and stop at the first failure, which gets focus and a Snackbar: an empty
	 * id, an empty first name, a taken id, a bad or duplicate tax number, then a missing group or
	 * trace. Passing allowDuplicates as false skips the whole tax-number block. That is how the
	 * duplicate dialog's Yes button saves the client anyway.
	 */
	private void saveClient(boolean allowDuplicates) {
		// clearFocus followed by requestFocus makes focus move back to the field even when it
		// already held focus, so the user is taken to the faulty field.
		if (TextUtils.isEmpty(idInput.getText())) {
			idInput.clearFocus();
			idInput.requestFocus();
			Snackbar.make(
					rootView,
					R.string.toast_no_id,
					Snackbar.LENGTH_LONG).show();
			return;
		}
		if (TextUtils.isEmpty(name1Input.getText())) {
			name1Input.clearFocus();
			name1Input.requestFocus();
			Snackbar.make(
					rootView,
					R.string.toast_no_name,
					Snackbar.LENGTH_LONG).show();
			return;
		}
		// The id uniqueness check runs only for new clients. For an existing client, onCreateView
		// has already disabled idInput, so the id cannot change.
		if (client == null
				&& database.existsQuery(
						"SELECT count(*) > 0 FROM klienci WHERE id = ?",
						new Object[] { idInput.getText() })) {
			idInput.clearFocus();
			idInput.requestFocus();
			Snackbar.make(
					rootView,
					R.string.toast_id_invalid,
					Snackbar.LENGTH_LONG).show();
			return;
		}
		// Tax-number checks run only when verification is enabled and the field is not empty. An
		// empty tax number skips parsing and the duplicate check entirely.
		if (allowDuplicates
				&& tinEnabled
				&& !TextUtils.isEmpty(tinInput.getText())) {
			// Validate the tax number.
			PhoneNumber taxNumber = PhoneNumber.parse(
					tinInput.getText(),
					(Locale) countrySpinner.getSelectedItem());
			if (taxNumber == null) {
				tinInput.clearFocus();
				tinInput.requestFocus();
				Snackbar.make(
						rootView,
						R.string.toast_tax_number_invalid,
						Snackbar.LENGTH_LONG).show();
				return;
			}
			// Dashes are removed from stored numbers before they are compared with the parsed
			// number. duplicateTinMode 0 skips this query, 1 asks the user through
			// DIALOG_DUPLICATE_TIN, and 2 refuses the save. Any other value lets the save go on.
			if (client == null
					&& (duplicateTinMode != 0)
					&& database
							.existsQuery(
									"SELECT count(*) > 0 FROM klienci WHERE replace(nip, '-', '') = ?",
									new Object[] { taxNumber.number })) {
				switch (duplicateTinMode) {
					case 1: {
						// Ask the user.
						MessageDialog dialog = new MessageDialog();
						dialog.show(
								getFragmentManager(),
								DIALOG_DUPLICATE_TIN);
						return;
					}
					case 2: {
						tinInput.clearFocus();
						tinInput.requestFocus();
						Snackbar.make(
								rootView,
								R.string.toast_tax_number_duplicate,
								Snackbar.LENGTH_LONG).show();
						return;
					}
				}
			}
		}
		// Check group and trace.
		if (groupRequired
				&& groupSpinner.getSelectedItem() == null) {
			// These checks depend on onCreateView putting a null entry in the group and trace
			// lists. That entry is what leaves getSelectedItem null when nothing is chosen.
			groupSpinner.clearFocus();
			groupSpinner.requestFocus();
			Snackbar.make(
					rootView,
					R.string.toast_no_selection_group,
					Snackbar.LENGTH_LONG).show();
			return;
		}
		if (traceRequired
				&& traceSpinner.getSelectedItem() == null) {
			traceSpinner.clearFocus();
			traceSpinner.requestFocus();
			Snackbar.make(
					rootView,
					R.string.toast_no_selection_trace,
					Snackbar.LENGTH_LONG).show();
			return;
		}
		// Validation passed; update the object state.
		boolean editMode;
		// editMode records whether a row was loaded in onCreate. persistClient only uses it to
		// choose the log message.
		if (client == null) {
			client = new Client();
			editMode = false;
		}
		else {
			editMode = true;
		}
		// Set the object state and save the client.
		client.id = ViewUtils.getTextOrNull(idInput);
		// getTextOrNull is used for every text field, so empty fields are stored as null.
		client.taxNumber = ViewUtils.getTextOrNull(tinInput);
		client.name1 = ViewUtils.getTextOrNull(name1Input);
		client.name2 = ViewUtils.getTextOrNull(name2Input);
		client.payerId = (payer != null ? payer.id : null);
		client.buyerId = (buyer != null ? buyer.id : null);
		client.address.streetName = ViewUtils.getTextOrNull(addressInput);
		client.address.houseNumber = ViewUtils.getTextOrNull(streetNumberInput);
		client.address.apartmentNumber = ViewUtils.getTextOrNull(apartmentNumberInput);
		// Address2 keeps kod in city and miejscowosc in postalCode.
		client.address.city = ViewUtils.getTextOrNull(zipCodeInput);
		client.address.postalCode = ViewUtils.getTextOrNull(cityInput);
		client.address.district = ViewUtils.getTextOrNull(provinceInput);
		client.address.region = ViewUtils.getTextOrNull(districtInput);
		client.address.state = ViewUtils.getTextOrNull(subdistrictInput);
		client.address.note = ViewUtils.getTextOrNull(postOfficeBoxInput);
		// This cast assumes the country spinner always has a selected Locale. onCreateView selects
		// one for both new and existing clients.
		client.address.countryCode = ((Locale) countrySpinner.getSelectedItem()).getCountry();
		client.phone = ViewUtils.getTextOrNull(phoneInput);
		client.email = ViewUtils.getTextOrNull(emailInput);
		client.webpage = ViewUtils.getTextOrNull(webpageInput);
		client.group = (String) groupSpinner.getSelectedItem();
		client.route = (String) traceSpinner.getSelectedItem();
		// The price level is stored by its ChoiceItem id, not by its position in the spinner.
		client.priceNumber = ((ChoiceItem) priceTypeSpinner.getSelectedItem()).id;
		client.paymentType = (PaymentType) paymentTypeSpinner.getSelectedItem();
		// Limit parsing defaults to -1.0, the value the load path treats as no debt limit. A
		// negative debtLimit leaves the limit field empty.
		client.paymentDays = ConversionUtils.parseIntOrZero(paymentTermInput.getText());
		client.debtLimit = ConversionUtils.parseDoubleOrDefault(limitInput.getText(), -1.0);
		client.discount = ConversionUtils.parseDoubleOrZero(discountInput.getText());
		client.info1 = ViewUtils.getTextOrNull(extra1Input);
		client.info2 = ViewUtils.getTextOrNull(extra2Input);
		client.info3 = ViewUtils.getTextOrNull(extra3Input);
		client.comments = ViewUtils.getTextOrNull(commentsInput);
		// isNew is set to true for edits as well as for new clients.
		client.isNew = true;
		// Save the client.
		saveTask = new SaveClientTask(client, editMode);
		// The task shows a progress dialog, saves in the background, and then finishes the
		// activity with the row id.
		saveTask.execute();
	}
	
	/**
	 * Detaches the click and selection listeners that onViewStateRestored attached, and nulls the
	 * view fields so the fragment no longer holds the old views.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregister listeners and release views.
		payerView.setOnLongClickListener(null);
		payerView.setOnClickListener(null);
		payerView = null;
		buyerView.setOnLongClickListener(null);
		buyerView.setOnClickListener(null);
		buyerView = null;
		paymentTypeSpinner.setOnItemSelectedListener(null);
		paymentTypeSpinner = null;
		// Nullify references.
		idInput = null;
		tinInput = null;
		name1Input = null;
		name2Input = null;
		addressInput = null;
		streetNumberInput = null;
		apartmentNumberInput = null;
		cityInput = null;
		zipCodeInput = null;
		provinceInput = null;
		districtInput = null;
		subdistrictInput = null;
		postOfficeBoxInput = null;
		countrySpinner = null;
		phoneInput = null;
		emailInput = null;
		webpageInput = null;
		groupSpinner = null;
		traceSpinner = null;
		priceTypeSpinner = null;
		paymentTermInput = null;
		limitInput = null;
		discountInput = null;
		extra1Input = null;
		extra2Input = null;
		extra3Input = null;
		commentsInput = null;
	}
	
	/**
	 * A tax-number lookup can outlive a configuration change. If this loader already exists,
	 * initLoader with null args reattaches this fragment as its callback without starting a new
	 * request, so onLoadFinished still fires.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Restore loaders.
		LoaderManager loaderManager = getLoaderManager();
		Loader<ViesLookupLoader.ViesResult> loader = loaderManager.getLoader(LOADER_ID_VIES);
		if (loader != null) {
			loaderManager.initLoader(
					LOADER_ID_VIES,
					null,
					this);
		}
	}
	
	/*
	 * <--- Fragment methods --->
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Loads settings and the client before any view exists, because onCreateView needs client,
		// the flags and preferences. Payer and buyer restored from saved state take priority over
		// the database lookup below.
		super.onCreate(savedInstanceState);
		// Enable the options menu.
		setHasOptionsMenu(true);
		// Create the database connection.
		database = AppDatabase.getInstance();
		database.openDefault(getContext());
		preferences = new ProfileSettings(getContext());
		config = new SettingsStore(getContext());
		// Read settings.
		traceRequired = preferences.isRequireClientTrace();
		groupRequired = preferences.isRequireClientGroup();
		tinEnabled = preferences.isTaxNumberVerification();
		duplicateTinMode = preferences.getTaxNumberControl();
		paymentTypeLocked = preferences.isInstantCashPayment();
		// Restore state.
		if (savedInstanceState != null) {
			payer = savedInstanceState.getParcelable("esale:payer");
			buyer = savedInstanceState.getParcelable("esale:buyer");
		}
		
		// Check for existing client.
		Bundle args = getArguments();
		if (args != null) {
			long rowId = args.getLong(
					"esale:ID",
					-1L);
			// A missing "esale:ID" argument, or the -1 default, means a new client, and client
			// stays null for the whole editing session.
			if (rowId != -1L) {
				client = database.findClient(rowId);
			}
		}
		if (client != null) {
			// A client whose payer or buyer id equals its own id gets no payer or buyer object.
			// Since save writes payer.id or null, such a client is saved with a null payerId or
			// buyerId.
			if (payer == null
					&& client.payerId != null
					&& !client.payerId.equals(client.id)) {
				payer = database.findClientById(client.payerId);
			}
			if (buyer == null
					&& client.buyerId != null
					&& !client.buyerId.equals(client.id)) {
				buyer = database.findClientById(client.buyerId);
			}
		}
	}

	/**
	 * Only payer and buyer need explicit saving. The form fields rely on the views' own saved
	 * state, and the client is reloaded from the arguments.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(
				"esale:payer",
				payer);
		outState.putParcelable(
				"esale:buyer",
				buyer);
	}

	/**
	 * Runs after the views have restored their text. The cleaner removes tab and line-break
	 * characters typed or pasted later. Listeners are attached here each time a view is created,
	 * and onDestroyView detaches the click and selection ones.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Filter tab and new line characters.
		TextCleaner textCleaner = new TextCleaner("\t\r\n");
		idInput.addTextChangedListener(textCleaner);
		tinInput.addTextChangedListener(textCleaner);
		name1Input.addTextChangedListener(textCleaner);
		name2Input.addTextChangedListener(textCleaner);
		addressInput.addTextChangedListener(textCleaner);
		cityInput.addTextChangedListener(textCleaner);
		zipCodeInput.addTextChangedListener(textCleaner);
		phoneInput.addTextChangedListener(textCleaner);
		emailInput.addTextChangedListener(textCleaner);
		extra1Input.addTextChangedListener(textCleaner);
		extra2Input.addTextChangedListener(textCleaner);
		extra3Input.addTextChangedListener(textCleaner);
		commentsInput.addTextChangedListener(textCleaner);
		// Register listeners.
		payerView.setOnClickListener(this);
		payerView.setOnLongClickListener(this);
		buyerView.setOnClickListener(this);
		buyerView.setOnLongClickListener(this);
		paymentTypeSpinner.setOnItemSelectedListener(this);
	}

	/**
	 * Opens the partner picker in FragmentHostActivity for the tapped field. The role mask is 8
	 * for the buyer and 4 for the payer, and creating a partner from the picker is switched off.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cmbBuyer: {
				// Show the buyer picker.
				Bundle args = new Bundle(4);
				args.putInt(
						"esale:ROLE_MASK",
						8);
				args.putBoolean(
						"esale:ALLOW_CREATE",
						false);
				// The current choice is passed in "esale:ID" so the picker can show it. The result
				// comes back in onActivityResult under the same request code.
				if (buyer != null) {
					args.putLong(
							"esale:ID",
							buyer.createdAt);
				}
				Intent intent = new Intent(
						getContext(),
						FragmentHostActivity.class);
				intent.putExtra(
						"com.mayer.esale2.extra.FRAGMENT_NAME",
						PartnerPickerFragment.class.getName())
						.putExtra(
								"com.mayer.esale2.extra.TITLE",
								R.string.title_select_buyer)
						.putExtra(
								"com.mayer.esale2.extra.FRAGMENT_TAG",
								"fragment:client-picker")
						.putExtra(
								"com.mayer.esale2.extra.FRAGMENT_ARGS",
								args);
				startActivityForResult(
						intent,
						REQUEST_SELECT_BUYER);
				break;
			}
			case R.id.cmbPayer: {
				// Show the payer picker.
				Bundle args = new Bundle(4);
				args.putInt(
						"esale:ROLE_MASK",
						4);
				args.putBoolean(
						"esale:ALLOW_CREATE",
						false);
				if (payer != null) {
					args.putLong(
							"esale:ID",
							payer.createdAt);
				}
				Intent intent = new Intent(
						getContext(),
						FragmentHostActivity.class);
				intent.putExtra(
						"com.mayer.esale2.extra.FRAGMENT_NAME",
						PartnerPickerFragment.class.getName())
						.putExtra(
								"com.mayer.esale2.extra.TITLE",
								R.string.title_select_payer)
						.putExtra(
								"com.mayer.esale2.extra.FRAGMENT_TAG",
								"fragment:client-picker")
						.putExtra(
								"com.mayer.esale2.extra.FRAGMENT_ARGS",
								args);
				startActivityForResult(
						intent,
						REQUEST_SELECT_PAYER);
				break;
			}
		}
	}

	@Override
	public void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {
		
	}

	/**
	 * Sets whether the payment term is editable for the chosen payment type. Types B and Z force
	 * the term to 0 and lock it. Type G does the same only when paymentTypeLocked is set. For
	 * every other type the term follows allowPaymentTerm.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
			case R.id.cmbPaymentType: {
				PaymentType paymentType = (PaymentType) parent.getSelectedItem();
				if (paymentType == null) {
					return;
				}
				// The term is editable for a new client, for a client with no discountId, or when
				// access bit 0x20 is set. For example, a client with a discountId and an access
				// mask of 0x01 gets a locked term, which matches what applyEnabledMask does.
				boolean allowPaymentTerm = (client == null
						|| client.discountId == null
						|| (preferences.getClientAccessType() & 0x20) == 0x20);
				switch (paymentType) {
					case B:
					case Z: {
						// Disable the payment term.
						paymentTermInput.setText("0");
						paymentTermInput.setEnabled(false);
						paymentTermInput.setFocusableInTouchMode(false);
						break;
					}
					case G: {
						// Disable only if the setting is on.
						if (paymentTypeLocked) {
							paymentTermInput.setText("0");
							paymentTermInput.setEnabled(false);
							paymentTermInput.setFocusableInTouchMode(false);
						}
						else {
							paymentTermInput.setEnabled(allowPaymentTerm);
							paymentTermInput.setFocusableInTouchMode(allowPaymentTerm);
						}
						break;
					}
					default: {
						paymentTermInput.setEnabled(allowPaymentTerm);
						paymentTermInput.setFocusableInTouchMode(allowPaymentTerm);
						break;
					}
				}
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	/**
	 * A long press clears the buyer or payer and its label. Returning true consumes the press, so
	 * no click follows.
	 */
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
			case R.id.cmbBuyer: {
				buyerView.setText(null);
				buyer = null;
				return true;
			}
			case R.id.cmbPayer: {
				payerView.setText(null);
				payer = null;
				return true;
			}
		}
		return false;
	}

	/**
	 * Inflates the form, builds the adapters from database lookups and settings, and sets the
	 * numeric limits and the access mask. On a first creation only, it fills the fields from the
	 * client or with new-client defaults. The payer and buyer labels are set on every creation,
	 * because they are not TextView input that restores itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate UI.
		View view = inflater.inflate(
				R.layout.fragment_client_editor,
				container,
				false);
		// rootView is kept as the anchor for every Snackbar in this fragment.
		rootView = view;
		// Identify UI controls.
		idLabel = (TextView) view.findViewById(R.id.txtIdLabel);
		idInput = (EditText) view.findViewById(R.id.txtId);
		tinInput = (EditText) view.findViewById(R.id.txtTin);
		name1Label = (TextView) view.findViewById(R.id.txtName1Label);
		name1Input = (EditText) view.findViewById(R.id.txtName1);
		name2Input = (EditText) view.findViewById(R.id.txtName2);
		payerView = (TextView) view.findViewById(R.id.cmbPayer);
		buyerView = (TextView) view.findViewById(R.id.cmbBuyer);
		// Address.
		addressInput = (EditText) view.findViewById(R.id.txtAddress);
		streetNumberInput = (EditText) view.findViewById(R.id.txtStreetNumber);
		apartmentNumberInput = (EditText) view.findViewById(R.id.txtApartmentNumber);
		zipCodeInput = (EditText) view.findViewById(R.id.txtZipCode);
		cityInput = (AutoCompleteTextView) view.findViewById(R.id.txtCity);
		provinceInput = (AutoCompleteTextView) view.findViewById(R.id.txtProvince);
		districtInput = (AutoCompleteTextView) view.findViewById(R.id.txtDistrict);
		subdistrictInput = (AutoCompleteTextView) view.findViewById(R.id.txtSubdistrict);
		postOfficeBoxInput = (AutoCompleteTextView) view.findViewById(R.id.txtPostOfficeBox);
		countrySpinner = (Spinner) view.findViewById(R.id.cmbCountry);
		// Contact.
		phoneInput = (EditText) view.findViewById(R.id.txtPhone);
		emailInput = (EditText) view.findViewById(R.id.txtEmail);
		webpageInput = (EditText) view.findViewById(R.id.txtWebpage);
		// Properties.
		groupLabel = (TextView) view.findViewById(R.id.txtGroupLabel);
		groupSpinner = (Spinner) view.findViewById(R.id.cmbGroup);
		traceLabel = (TextView) view.findViewById(R.id.txtTraceLabel);
		traceSpinner = (Spinner) view.findViewById(R.id.cmbTrace);
		priceTypeSpinner = (Spinner) view.findViewById(R.id.cmbPriceType);
		// Financial.
		paymentTypeSpinner = (Spinner) view.findViewById(R.id.cmbPaymentType);
		paymentTermInput = (EditText) view.findViewById(R.id.txtPaymentTerm);
		limitInput = (EditText) view.findViewById(R.id.txtLimit);
		discountInput = (EditText) view.findViewById(R.id.txtDiscount);
		// Miscellaneous.
		extra1Input = (EditText) view.findViewById(R.id.txtExtra1);
		extra2Input = (EditText) view.findViewById(R.id.txtExtra2);
		extra3Input = (EditText) view.findViewById(R.id.txtExtra3);
		commentsInput = (EditText) view.findViewById(R.id.txtComments);
		// Load auto-completion lists.
		ArrayList<String> cityList = database.queryDistinctValues(
				"klienci",
				"miejscowosc",
				null,
				true);
		// Each auto-complete list holds the distinct values already stored in one column of the
		// client table, so new entries can reuse existing spellings.
		ArrayList<String> provinceList = database.queryDistinctValues(
				"klienci",
				"wojewodztwo",
				null,
				true);
		ArrayList<String> districtList = database.queryDistinctValues(
				"klienci",
				"powiat",
				null,
				true);
		ArrayList<String> subdistrictList = database.queryDistinctValues(
				"klienci",
				"gmina",
				null,
				true);
		ArrayList<String> postOfficeBoxList = database.queryDistinctValues(
				"klienci",
				"poczta",
				null,
				true);
		ArrayList<String> groupList = database.queryDistinctValues(
				"klienci",
				"grupa",
				null,
				true);
		ArrayList<String> routeList = database.queryDistinctValues(
				"klienci",
				"trasa",
				null,
				true);
		// Load choice items.
		ArrayList<ChoiceItem> priceLevels = database.getPriceLevels();
		// Load payment types.
		ArrayList<PaymentType> paymentTypes = preferences.getPaymentTypes();
		// Create editor adapters.
		if (!groupList.contains(null)) {
			// A null entry at position 0 gives the group and trace spinners an empty choice.
			// saveClient's required checks look for that null.
			groupList.add(
					0,
					null);
		}
		if (!routeList.contains(null)) {
			routeList.add(
					0,
					null);
		}
		ItemSpinnerAdapter cmbPaymentTypesAdapter = new ItemSpinnerAdapter(paymentTypes);
		cmbPaymentTypesAdapter.setDropDownResource(R.layout.spinner_dropdown_item);
		CurrencyItemAdapter priceTypeSpinnerAdapter = new CurrencyItemAdapter(
				R.layout.spinner_item,
				priceLevels);
		priceTypeSpinnerAdapter.setDropDownResource(R.layout.spinner_dropdown_item);
		// Countries come from a string array resource and are sorted with sort order 2. The stored
		// country is later found by code through indexOfCountry.
		LocaleAdapter countrySpinnerAdapter = LocaleAdapter.fromStringArray(
				getContext(),
				R.layout.spinner_item,
				R.array.vies_locales);
		countrySpinnerAdapter.setDropDownResource(R.layout.spinner_dropdown_item);
		countrySpinnerAdapter.setSortOrder(2);
		countrySpinnerAdapter.sort();
		FilterableArrayAdapter routeSpinnerAdapter = new FilterableArrayAdapter(
				R.layout.spinner_item,
				routeList);
		routeSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		FilterableArrayAdapter groupSpinnerAdapter = new FilterableArrayAdapter(
				R.layout.spinner_item,
				groupList);
		groupSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		// Available only to newly created clients.
		ViewUtils.setEnabledAndFocusable(
				idInput,
				client == null && preferences.isEditableId());
		// Phone numbers should get formatted.
		phoneInput.addTextChangedListener(
				new PhoneNumberFormattingTextWatcher());
		// Set adapters.
		cityInput.setAdapter(new FilterableArrayAdapter(
				R.layout.listitem_single,
				cityList));
		provinceInput.setAdapter(new FilterableArrayAdapter(
				R.layout.listitem_single,
				provinceList));
		districtInput.setAdapter(new FilterableArrayAdapter(
				R.layout.listitem_single,
				districtList));
		subdistrictInput.setAdapter(new FilterableArrayAdapter(
				R.layout.listitem_single,
				subdistrictList));
		postOfficeBoxInput.setAdapter(new FilterableArrayAdapter(
				R.layout.listitem_single,
				postOfficeBoxList));
		countrySpinner.setAdapter(countrySpinnerAdapter);
		groupSpinner.setAdapter(groupSpinnerAdapter);
		traceSpinner.setAdapter(routeSpinnerAdapter);
		priceTypeSpinner.setAdapter(priceTypeSpinnerAdapter);
		paymentTypeSpinner.setAdapter(cmbPaymentTypesAdapter);
		// Setup numeric text fields.
		paymentTermInput.addTextChangedListener(new RangeTextWatcher(MAX_PAYMENT_TERM));
		// A negative maximum limit means no upper bound.
		final DecimalSeparatorTransformationMethod transformationMethod = new DecimalSeparatorTransformationMethod(
				config.getLocale());
		// RangeTextWatcher caps each numeric field at its maximum. Both decimal fields share one
		// transformation method that follows the configured locale, and they accept at most two
		// decimal places.
		double maxLimit = preferences.getMaxLimit();
		if (maxLimit < 0.0) {
			maxLimit = Double.POSITIVE_INFINITY;
		}
		limitInput.addTextChangedListener(new RangeTextWatcher(maxLimit));
		ViewUtils.addInputFilter(
				limitInput,
				DecimalDigitsFilter.TWO_PLACES);
		limitInput.setTransformationMethod(transformationMethod);
		discountInput.addTextChangedListener(new RangeTextWatcher(MAX_DISCOUNT));
		ViewUtils.addInputFilter(
				discountInput,
				DecimalDigitsFilter.TWO_PLACES);
		discountInput.setTransformationMethod(transformationMethod);
		// Set up remaining flags.
		if (client != null) {
			// A client with a discountId has the access mask applied. For a new client or one
			// without a discountId, every control stays as the layout defines it.
			if (client.discountId != null) {
				// The access mask applies only to clients that have a lock key, the idr that only
				// the import fills. New and unlocked clients stay fully editable.
				applyEnabledMask(preferences.getClientAccessType());
			}
		}
		// Append asterisks to labels of mandatory fields.
		ViewUtils.appendText(
				idLabel,
				" *");
		ViewUtils.appendText(
				name1Label,
				" *");
		if (groupRequired) {
			ViewUtils.appendText(
					groupLabel,
					" *");
		}
		if (traceRequired) {
			ViewUtils.appendText(
					traceLabel,
					" *");
		}
		// Set field values.
		if (savedInstanceState == null) {
			// Fill values from an existing client if appliable.
			if (client != null) {
				// Skipped when savedInstanceState is present, so restored user edits are not
				// overwritten by the stored values.
				idInput.setText(client.id);
				tinInput.setText(client.taxNumber);
				name1Input.setText(client.name1);
				name2Input.setText(client.name2);
				addressInput.setText(client.address.streetName);
				streetNumberInput.setText(client.address.houseNumber);
				apartmentNumberInput.setText(client.address.apartmentNumber);
				cityInput.setText(client.address.postalCode);
				zipCodeInput.setText(client.address.city);
				provinceInput.setText(client.address.district);
				districtInput.setText(client.address.region);
				subdistrictInput.setText(client.address.state);
				postOfficeBoxInput.setText(client.address.note);
				phoneInput.setText(client.phone);
				emailInput.setText(client.email);
				webpageInput.setText(client.webpage);
				// Spinners select by position in the same lists given to the adapters. A group or
				// route missing from the list gives indexOf -1.
				groupSpinner.setSelection(groupList.indexOf(client.group));
				traceSpinner.setSelection(routeList.indexOf(client.route));
				for (int i = 0; i < priceLevels.size(); ++i) {
					if (client.priceNumber == priceLevels.get(i).id) {
						priceTypeSpinner.setSelection(i);
						break;
					}
				}
				paymentTypeSpinner.setSelection(paymentTypes.indexOf(client.paymentType));
				paymentTermInput.setText(String.valueOf(client.paymentDays));
				// A negative debtLimit is shown as an empty field, and an empty field saves back
				// as -1.0, so no limit survives a round trip.
				limitInput.setText((client.debtLimit >= 0.0 ? Double.toString(client.debtLimit) : null));
				discountInput.setText(String.valueOf(client.discount));
				extra1Input.setText(client.info1);
				extra2Input.setText(client.info2);
				extra3Input.setText(client.info3);
				commentsInput.setText(client.comments);
				countrySpinner.setSelection(countrySpinnerAdapter.indexOfCountry(client.address.countryCode));
			}
			else {
				// Identifier: akwid + date in YYMMDDHHMMSS format
				String clientId = database.queryString(
						"SELECT ifnull(akwid, '') || substr(strftime('%Y%m%d%H%M%S', 'now', 'localtime'), 3) FROM konfig",
						new Object[0]);
				// The id is the config table's akwid value, or an empty string, followed by a
				// twelve-digit local timestamp. substr(..., 3) drops the first two digits of the
				// four-digit year, leaving yyMMddHHmmss.
				idInput.setText(clientId);
				// Price level defaults to the first valid matching list position.
				for (int i = 0; i < priceLevels.size(); ++i) {
					// Price levels with a negative id are skipped when choosing the default for a
					// new client.
					if (priceLevels.get(i).id >= 0) {
						priceTypeSpinner.setSelection(i);
						break;
					}
				}
				// Select the country of the default locale.
				countrySpinner.setSelection(countrySpinnerAdapter.indexOfCountry(Locale.getDefault().getCountry()));
			}
			// Select default trace.
			if (client == null
					&& traceSpinner.getCount() > 1) {
				// Index 1 is the first real route after the inserted null entry, so a new client
				// gets a route by default when at least one route exists.
				traceSpinner.setSelection(1);
			}
		}
		// Set up summaries.
		if (payer != null) {
			// These labels are set outside the savedInstanceState check, so after recreation they
			// show the payer and buyer that onCreate restored.
			payerView.setText(payer.name1);
		}
		if (buyer != null) {
			buyerView.setText(buyer.name1);
		}
		return view;
	}

	/**
	 * The lookup entry is enabled only while the tax-number field has text. validateTin still
	 * checks the format itself.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_item_validate_tin);
		item.setEnabled(!TextUtils.isEmpty(tinInput.getText()));
	}
	
	/*
	 * <--- Options menu --->
	 */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Save passes true so the tax-number checks run. The false path is kept for the
		// duplicate-confirmation dialog.
		switch (item.getItemId()) {
			case R.id.menu_item_save: {
				saveClient(true);
				return true;
			}
			case R.id.menu_item_validate_tin: {
				validateTin();
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}

	/**
	 * A cancelled picker leaves the current buyer or payer unchanged. On RESULT_OK the chosen row
	 * is reloaded from the database by the returned row id, and the label is updated.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_SELECT_BUYER: {
				if (resultCode != Activity.RESULT_OK) {
					return;
				}
				// The picker returns its row id under the same extra key that SaveClientTask uses
				// for this fragment's own result.
				long rowId = data.getLongExtra(
						"com.mayer.esale2.extra.ROWID",
						-1L);
				buyer = database.findClient(rowId);
				buyerView.setText(buyer.name1);
				break;
			}
			case REQUEST_SELECT_PAYER: {
				if (resultCode != Activity.RESULT_OK) {
					return;
				}
				long rowId = data.getLongExtra(
						"com.mayer.esale2.extra.ROWID",
						-1L);
				payer = database.findClient(rowId);
				payerView.setText(payer.name1);
				break;
			}
			default: {
				super.onActivityResult(
						requestCode,
						resultCode,
						data);
				break;
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(
				menu,
				inflater);
		inflater.inflate(
				R.menu.client_editor_menu,
				menu);
	}

	/**
	 * Rebuilds the lookup from its arguments. During the reattach in onActivityCreated, args are
	 * null and the existing loader is reused instead.
	 */
	@Override
	public Loader<ViesLookupLoader.ViesResult> onCreateLoader(int id, Bundle args) {
		PhoneNumber taxNumber = (args != null ? (PhoneNumber) args.getParcelable(EXTRA_TAX_NUMBER) : null);
		return new ViesLookupLoader(
				getContext(),
				taxNumber);
	}

	/**
	 * Finds the progress dialog that validateTin showed. If that dialog is no longer in the
	 * fragment manager, the result is dropped and nothing is shown.
	 */
	@Override
	public void onLoadFinished(Loader<ViesResult> loader, ViesResult result) {
		// Hide progress dialog.
		DialogFragment viesRequestDialog = (ProgressDialog) getFragmentManager().findFragmentByTag(DIALOG_VIES_REQUEST);
		if (viesRequestDialog == null) {
			return;
		}
		viesRequestDialog.dismissAllowingStateLoss();
		// A valid result goes into a MessageDialog whose arguments carry the full result plus its
		// name and address text. onDialogShown builds the message from those strings, and
		// onButtonClick reads the parcel back to fill the form.
		if (result != null && result.isValid()) {
			// Show the result.
			Bundle args = new Bundle(3);
			args.putParcelable(
					"result",
					result);
			args.putString(
					"name",
					result.getName());
			args.putString(
					"address",
					result.getAddressText());
			MessageDialog viesResultDialog = new MessageDialog();
			viesResultDialog.setArguments(args);
			viesResultDialog.show(
					getFragmentManager(),
					DIALOG_VIES_RESULT);
		}
		else {
			// Show the "not found" message.
			Snackbar.make(
					rootView,
					R.string.toast_tax_number_not_found,
					Snackbar.LENGTH_LONG).show();
		}
	}

	@Override
	public void onLoaderReset(Loader<ViesResult> loader) {
		
	}

	/**
	 * Dialog texts and listeners are set each time a dialog is shown, not when it is created. This
	 * way a dialog recreated by the fragment manager after a configuration change gets them again.
	 * The tag maps to a local type, and tags not listed set nothing.
	 */
	@Override
	public void onDialogShown(DialogFragment dialog) {
		// Just set the texts.
		final String tag = dialog.getTag();
		int type;
		switch (tag) {
			case DIALOG_PROGRESS: {
				type = 0;
				break;
			}
			case DIALOG_DUPLICATE_TIN: {
				type = 1;
				break;
			}
			case DIALOG_VIES_REQUEST: {
				type = 2;
				break;
			}
			case DIALOG_VIES_RESULT: {
				type = 3;
				break;
			}
			default: {
				type = -1;
				break;
			}
		}
		switch (type) {
			case 0: {
				ProgressDialog dlg = (ProgressDialog) dialog;
				dlg.setTitleRes(R.string.title_data_store);
				dlg.setMessageRes(R.string.message_data_store);
				dlg.setStyle(android.app.ProgressDialog.STYLE_SPINNER);
				break;
			}
			case 1: {
				// Duplicate TIN question.
				MessageDialog dlg = (MessageDialog) dialog;
				dlg.setTitleRes(R.string.title_question);
				dlg.setMessageRes(R.string.message_client_tin_duplicate);
				dlg.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
				dlg.setPositiveTextRes(R.string.button_yes);
				dlg.setNegativeTextRes(R.string.button_no);
				dlg.setCancelable(true);
				dlg.setListener(this);
				break;
			}
			case 2: {
				// VIES request progress dialog.
				ProgressDialog dlg = (ProgressDialog) dialog;
				dlg.setTitleRes(R.string.title_vies_check);
				dlg.setMessageRes(R.string.message_vies_check);
				dlg.setStyle(android.app.ProgressDialog.STYLE_SPINNER);
				break;
			}
			// The message is the name and address separated by a blank line, and the neutral Save
			// button leads to autofill in onButtonClick.
			case 3: {
				// VIES result dialog.
				Bundle args = dialog.getArguments();
				String name = args.getString("name");
				String address = args.getString("address");
				MessageDialog dlg = (MessageDialog) dialog;
				dlg.setTitleRes(R.string.title_vies_info);
				dlg.setMessage(name + "\r\n\r\n" + address);
				dlg.setDefaultButton(DialogInterface.BUTTON_POSITIVE);
				dlg.setPositiveTextRes(R.string.button_ok);
				dlg.setNeutralTextRes(R.string.button_save);
				dlg.setCancelable(true);
				dlg.setListener(this);
				break;
			}
		}
	}

	/**
	 * Handles buttons only for the duplicate-tax-number and lookup-result dialogs. Every other
	 * button there just dismisses. Yes on the duplicate question saves with allowDuplicates false,
	 * so the tax-number checks are skipped.
	 */
	@Override
	public void onButtonClick(DialogFragment dialog, int buttonId) {
		final String tag = dialog.getTag();
		int type;
		switch (tag) {
			case DIALOG_DUPLICATE_TIN: {
				type = 0;
				break;
			}
			case DIALOG_VIES_RESULT: {
				type = 1;
				break;
			}
			default: {
				type = -1;
				break;
			}
		}
		switch (type) {
			case 0: {
				if (buttonId == DialogInterface.BUTTON_POSITIVE) {
					// Save button clicked.
					dialog.dismiss();
					saveClient(false);
				}
				else {
					// All other cases, close the dialog.
					dialog.dismiss();
				}
				break;
			}
			case 1: {
				// Autofill button pressed.
				if (buttonId == DialogInterface.BUTTON_NEUTRAL) {
					// The arguments are still read after dismiss, from the same DialogFragment
					// object.
					dialog.dismiss();
					Bundle args = dialog.getArguments();
					ViesResult result = args.getParcelable("result");
					if (result != null) {
						String[] names = result.getNames();
						Address addr = result.getAddress();
						if (names != null
								&& names.length > 0) {
							name1Input.setText(names[0]);
							name2Input.setText((names.length > 1 ? names[1] : null));
						}
						if (addr != null) {
							// The street line joins thoroughfare and sub-thoroughfare with a space
							// and trims the result. A missing part becomes an empty string, so a
							// street without a number does not end in a space.
							final String streetText = ((addr.getThoroughfare() != null ? addr.getThoroughfare() : "")
									+ " " + (addr.getSubThoroughfare() != null ? addr.getSubThoroughfare() : "")).trim();
							addressInput.setText(streetText);
							cityInput.setText(addr.getLocality());
							zipCodeInput.setText(addr.getPostalCode());
						}
						else {
							// Without a structured address, the whole address text goes into the
							// street field, and the city and postal-code fields are cleared.
							addressInput.setText(result.getAddressText());
							cityInput.setText(null);
							zipCodeInput.setText(null);
						}
					}
				}
				else {
					dialog.dismiss();
				}
				break;
			}
		}
	}
	
	/*
	 * <--- Non-UI methods --->
	 */
	
	protected long persistClient(Client client, boolean editMode) {
		// Runs on the task's background thread. It saves the row, logs whether it was created or
		// edited, notifies listeners of the client table with the new row id, and makes a local
		// backup when auto backup is on. The returned row id becomes the activity result.
		long rowId = database.saveClient(client);
		if (!editMode) {
			FileLogger.log("Client created; id = " + client.id + ", name = " + client.name1);
		}
		else {
			FileLogger.log("Client edited; id = " + client.id + ", name = " + client.name1);
		}
		// Notify listeners of the changed row.
		database.notifyRowsChanged("klienci", new long[] { rowId });
		// Back up the database if enabled.
		if (config.isAutoBackup()) {
			new LocalBackupHelper(getContext()).createBackup(0);
		}
		return rowId;
	}
	
	/**
	 * Carries its own copy of the client reference and the edit flag, so the save does not depend
	 * on fragment fields changing while it runs.
	 */
	private final class SaveClientTask extends FragmentTask<Void, Void, Long> {

		// Edited object.
		private Client client;
		// Mode flag.
		private boolean editMode;

		public SaveClientTask(Client client, boolean editMode) {
			super(ClientEditorFragment.this);
			this.client = client;
			this.editMode = editMode;
		}
		
		@Override
		protected Long doInBackground(Void... unused) {
			// ensureMinimumDuration(800L) is called after persisting, and the row id is returned
			// only after it returns.
			long rowId = persistClient(
					client,
					editMode);
			ensureMinimumDuration(800L);
			return rowId;
		}
		
		/**
		 * A cancelled save still removes the progress dialog shown in onPreExecute.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			ProgressDialog dialog = (ProgressDialog) ClientEditorFragment.this.getFragmentManager().findFragmentByTag(DIALOG_PROGRESS);
			if (dialog != null) {
				dialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			new ProgressDialog().show(
					ClientEditorFragment.this.getFragmentManager(),
					DIALOG_PROGRESS);
		}

		/**
		 * Closes the progress dialog, then ends the host activity with RESULT_OK and the saved row
		 * id, so the caller can reload that row.
		 */
		@Override
		protected void onPostExecute(Long rowId) {
			super.onPostExecute(rowId);
			// Hide progress dialog.
			ProgressDialog dialog = (ProgressDialog) ClientEditorFragment.this.getFragmentManager().findFragmentByTag(DIALOG_PROGRESS);
			if (dialog != null) {
				dialog.dismiss();
			}
			// Return the value to the caller activity.
			Intent data = new Intent();
			data.putExtra(
					"com.mayer.esale2.extra.ROWID",
					rowId.longValue());
			Activity activity = ClientEditorFragment.this.getActivity();
			activity.setResult(
					Activity.RESULT_OK,
					data);
			activity.finish();
		}
		
	}
	
}
