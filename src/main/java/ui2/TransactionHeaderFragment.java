/*
 * Shows and edits the header of the document held by the host TransactionActivity's
 * DocumentManager, choosing a layout by document type and filling only the views that layout
 * contains. onCreate() gathers the controller, document, settings and permission mask and
 * registers the fragment as an observer. onCreateView() fills the views, and onViewStateRestored()
 * binds the listeners afterwards, so user edits reach controller.setField() under numeric field
 * codes. onSelected() takes the same codes back and refreshes one view, skipping it when it
 * already matches the document. Party and warehouse pickers run as activities with request codes 1
 * to 4, and dialogs are child fragments keyed by tag and configured in onDialogShown().
 */
package ui2;

import activities.FragmentHostActivity;
import activities.TransactionActivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.adapter.CategoryAdapter;
import app.adapter.FilterableArrayAdapter;
import app.adapter.CurrencyItemAdapter;
import app.adapter.ItemSpinnerAdapter;
import app.adapter.StyledChoiceAdapter;
import app.adapter.StyledTextAdapter;
import app.selection.ViewUtils;
import app.text.DecimalDigitsFilter;
import app.text.DecimalSeparatorTransformationMethod;
import app.text.RangeTextWatcher;
import app.util.Analytics;
import app.util.CalendarUtils;
import app.util.ConversionUtils;
import app.util.LicenseManager;
import app.util.NumberFormatter;

import com.mayer.esale2.R;

import content.ProfileSettings;
import content.SettingsStore;

import data.Address2;
import data.AppDatabase;
import data.Category2;
import data.ChoiceItem;
import data.CodeName;
import data.Document2;
import data.DocumentEntry;
import data.DocumentManager;
import data.DocumentType;
import data.Notification;
import data.PaymentType;
import data.SelectionListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ui.dialog.DateTimePickerDialog;
import ui.dialog.DialogListener;
import ui.dialog.ListDialog;
import ui.dialog.MessageDialog;

/**
 * One instance listens to every spinner, switch, text field, button and dialog in the header. Each
 * callback therefore first switches on the view id or the dialog tag to find out which control
 * fired.
 */
public final class TransactionHeaderFragment extends Fragment
        implements AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener,
        DialogListener,
        TextWatcher,
        SelectionListener,
        View.OnClickListener,
        View.OnLongClickListener,
        View.OnTouchListener
{
    /**
     * Source for price levels, delivery addresses, visit codes, linkable documents and the
     * optional client info query. It is taken from the controller in onCreate().
     */
    private AppDatabase repository;
    /**
     * Every user edit goes through this object, mostly as setField(code, value). The same codes
     * come back in onSelected().
     */
    private DocumentManager controller;
    /**
     * The controller's document, read directly for display. setSuspended() also changes its flags
     * directly instead of going through the controller.
     */
    private Document2 document;
    /**
     * Supplies the locale for decimal separators and the stored entity-code flag, which
     * setEntityCodesShown() writes back.
     */
    private SettingsStore displaySettings;
    /**
     * Supplies payment types, realization types, document types, mileage control, client control
     * and the client message column.
     */
    private ProfileSettings settings;
    private NumberFormatter formatter;
    /**
     * Access bit mask from settings.getAccessType(), read once in onCreate(). Each control tests
     * one bit: 1 price number, 2 payment type, 4 payment term, 8 realization type, 0x10
     * realization term, 0x20 discount, 0x40 custom client switch, 0x80 trade conditions, 0x100
     * calculation, 0x200 secondary entity, 0x400 tertiary entity.
     */
    private int permissions;

    /**
     * Whether entity names are formatted with their codes. It is passed to every
     * Notification.format() call and toggled from the options menu.
     */
    private boolean entityCodesShown;

    /**
     * A view reference stays null when the layout inflated for the document type lacks that view,
     * so most blocks below test it first. onDestroyView() sets all of them back to null.
     */
    private TextView documentIdView;
    private TextView documentTypeView;
    private TextView primaryEntityView;
    private TextView secondaryEntityView;
    private TextView tertiaryEntityView;
    private EditText discountField;
    private EditText paymentTitleField;
    private EditText paymentTermField;
    private EditText realizationTermField;
    private EditText deliveryTermField;
    private EditText returnTermField;
    private EditText cashField;
    private EditText mileageField;
    private ImageButton paymentTermButton;
    private ImageButton realizationTermButton;
    private ImageButton deliveryTermButton;
    private ImageButton returnTermButton;
    private Spinner tradeConditionsSpinner;
    private Spinner calculationSpinner;
    private Spinner priceNumberSpinner;
    private Spinner paymentTypeSpinner;
    private Spinner realizationTypeSpinner;
    private Spinner deliveryAddressSpinner;
    private Spinner visitsSpinner;
    private SwitchCompat customClientSwitch;


    /**
     * The observer is removed only here, so it outlives onDestroyView(). onSelected() can
     * therefore run while view fields have already been set to null.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        controller.removeObserver(this);
    }

    @Override
    public void onDestroyView()
    {
        // Undoes the bindings made in onCreateView(), onViewStateRestored() and onCheckedChanged and drops the view references.
        // onDestroy() removes the controller listener separately.
        super.onDestroyView();

        // Unbind listeners and release the views

        if (primaryEntityView != null)
        {
            primaryEntityView.setOnTouchListener(null);
            primaryEntityView.setOnClickListener(null);
            // This watcher is attached only while the custom client switch is checked. Removing a
            // watcher that was never added does nothing, so the call is made unconditionally.
            primaryEntityView.removeTextChangedListener(this);
            primaryEntityView = null;
        }

        if (secondaryEntityView != null)
        {
            secondaryEntityView.setOnTouchListener(null);
            secondaryEntityView.setOnClickListener(null);
            secondaryEntityView = null;
        }

        if (tertiaryEntityView != null)
        {
            tertiaryEntityView.setOnTouchListener(null);
            tertiaryEntityView.setOnClickListener(null);
            tertiaryEntityView = null;
        }

        if (tradeConditionsSpinner != null)
        {
            tradeConditionsSpinner.setOnItemSelectedListener(null);
            tradeConditionsSpinner = null;
        }

        if (calculationSpinner != null)
        {
            calculationSpinner.setOnItemSelectedListener(null);
            calculationSpinner = null;
        }

        if (priceNumberSpinner != null)
        {
            priceNumberSpinner.setOnItemSelectedListener(null);
            priceNumberSpinner = null;
        }

        if (discountField != null)
        {
            // Only this fragment's watcher is removed. The RangeTextWatcher added in
            // onCreateView() stays on the discarded view, and a new one goes on the next inflated
            // view.
            discountField.removeTextChangedListener(this);
            discountField = null;
        }

        if (paymentTypeSpinner != null)
        {
            paymentTypeSpinner.setOnItemSelectedListener(null);
            paymentTypeSpinner = null;
        }

        if (paymentTermField != null)
        {
            // The payment term watcher kept in this view's tag goes away with the view.
            // onCreateView() creates and tags a fresh one.
            paymentTermField.removeTextChangedListener(this);
            paymentTermField = null;
        }

        if (paymentTermButton != null)
        {
            paymentTermButton.setOnClickListener(null);
            paymentTermButton = null;
        }

        if (realizationTypeSpinner != null)
        {
            realizationTypeSpinner.setOnItemSelectedListener(null);
            realizationTypeSpinner = null;
        }

        if (realizationTermField != null)
        {
            realizationTermField.removeTextChangedListener(this);
            realizationTermField = null;
        }

        if (realizationTermButton != null)
        {
            realizationTermButton.setOnClickListener(null);
            realizationTermButton = null;
        }

        if (deliveryTermField != null)
        {
            deliveryTermField.removeTextChangedListener(this);
            deliveryTermField = null;
        }

        if (deliveryTermButton != null)
        {
            deliveryTermButton.setOnClickListener(null);
            deliveryTermButton = null;
        }

        if (deliveryAddressSpinner != null)
        {
            deliveryAddressSpinner.setOnItemSelectedListener(null);
            deliveryAddressSpinner = null;
        }

        if (returnTermField != null)
        {
            returnTermField.removeTextChangedListener(this);
            returnTermField = null;
        }

        if (returnTermButton != null)
        {
            returnTermButton.setOnClickListener(null);
            returnTermButton = null;
        }

        if (cashField != null)
        {
            cashField.removeTextChangedListener(this);
            cashField = null;
        }

        if (customClientSwitch != null)
        {
            // The listener is cleared before the switch is dropped. Otherwise a later state change
            // on the old view could call onCheckedChanged(), which uses primaryEntityView after it
            // has been set to null.
            customClientSwitch.setOnCheckedChangeListener(null);
            customClientSwitch = null;
        }

        if (paymentTitleField != null)
        {
            paymentTitleField.removeTextChangedListener(this);
            paymentTitleField = null;
        }

        if (visitsSpinner != null)
        {
            visitsSpinner.setOnItemSelectedListener(null);
            visitsSpinner = null;
        }

        if (mileageField != null)
        {
            mileageField.removeTextChangedListener(this);
            mileageField = null;
        }

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
    {
        // One transformation method, built for the display locale, is shared by the discount, cash
        // and mileage fields, so all three show the locale's decimal separator.
        DecimalSeparatorTransformationMethod transformationMethod =
                new DecimalSeparatorTransformationMethod(displaySettings.getLocale());

        // Обрабатывается тип документа и применяется соответствующий шаблон вида

        final int layoutId = getLayoutId(document.type);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View layout = layoutInflater.inflate(layoutId, viewGroup, false);

        // findViewById() returns null for ids the chosen layout lacks, so later blocks test their
        // view. documentIdView and documentTypeView are used without a test, so every header
        // layout must contain them.
        documentIdView = (TextView) layout.findViewById(R.id.txtDocumentId);
        documentTypeView = (TextView) layout.findViewById(R.id.txtDocumentType);
        primaryEntityView = (TextView) layout.findViewById(R.id.txtPrimaryEntityName);
        secondaryEntityView = (TextView) layout.findViewById(R.id.txtSecondaryEntityName);
        tertiaryEntityView = (TextView) layout.findViewById(R.id.txtTertiaryEntityName);
        cashField = (EditText) layout.findViewById(R.id.txtCash);
        paymentTitleField = (EditText) layout.findViewById(R.id.txtPaymentTitle);
        discountField = (EditText) layout.findViewById(R.id.txtDiscount);
        paymentTermField = (EditText) layout.findViewById(R.id.txtPaymentTerm);
        paymentTermButton = (ImageButton) layout.findViewById(R.id.bPaymentTerm);
        realizationTermField = (EditText) layout.findViewById(R.id.txtRealizationTerm);
        realizationTermButton = (ImageButton) layout.findViewById(R.id.bRealizationTerm);
        deliveryTermField = (EditText) layout.findViewById(R.id.txtDeliveryTerm);
        deliveryTermButton = (ImageButton) layout.findViewById(R.id.bDeliveryTerm);
        deliveryAddressSpinner = (Spinner) layout.findViewById(R.id.cmbDeliveryAddress);
        returnTermField = (EditText) layout.findViewById(R.id.txtReturnTerm);
        returnTermButton = (ImageButton) layout.findViewById(R.id.bReturnTerm);
        mileageField = (EditText) layout.findViewById(R.id.txtMileage);
        tradeConditionsSpinner = (Spinner) layout.findViewById(R.id.cmbTradeConditions);
        calculationSpinner = (Spinner) layout.findViewById(R.id.cmbCalculation);
        priceNumberSpinner = (Spinner) layout.findViewById(R.id.cmbPriceNumber);
        paymentTypeSpinner = (Spinner) layout.findViewById(R.id.cmbPaymentType);
        realizationTypeSpinner = (Spinner) layout.findViewById(R.id.cmbRealizationType);
        visitsSpinner = (Spinner) layout.findViewById(R.id.cmbVisits);

        // Switcher niestandardowego klienta
        customClientSwitch = (SwitchCompat) layout.findViewById(R.id.swCustomClient);

        // The type name is resolved from resources. onSelected(2) repeats this after a type
        // change.
        documentTypeView.setText(document.type.getName(getResources()));

        documentIdView.setText(document.id);

        // onSelected(2) switches this visibility both ways when the type changes.
        if (document.type.isVirtual())
            documentIdView.setVisibility(View.GONE);

        if (primaryEntityView != null)
        {
            if (document.isClientIdWrapped())
            {
                // A wrapped client id holds a typed-in name between its first and last characters,
                // so a 7-character id shows its middle 5. An empty id leaves the view blank.
                if (!TextUtils.isEmpty(document.clientId))
                    primaryEntityView.setText(document.clientId.substring(1, document.clientId.length() - 1));
            }
            else
            {
                // Otherwise the name comes from the controller's primary entity, formatted with or
                // without codes.
                Notification primaryEntity = controller.getPrimaryEntity();

                if (primaryEntity != null)
                    primaryEntityView.setText(primaryEntity.format(entityCodesShown));
            }
        }

        if (secondaryEntityView != null)
        {
            Notification secondaryEntity = controller.getSecondaryEntity();

            if (secondaryEntity != null)
            {
                secondaryEntityView.setText(secondaryEntity.format(entityCodesShown));
            }

            // Without bit 0x200 the view is disabled and unfocusable. Its click listeners are
            // still bound later, in onViewStateRestored().
            boolean activePayer = (permissions & 0x200) == 0x200;

            if (!activePayer)
                ViewUtils.setEnabledAndFocusable(secondaryEntityView, false);
        }

        if (tertiaryEntityView != null)
        {
            Notification tertiaryEntity = controller.getTertiaryEntity();

            if (tertiaryEntity != null)
            {
                tertiaryEntityView.setText(tertiaryEntity.format(entityCodesShown));
            }

            boolean activeBuyer = (permissions & 0x400) == 0x400;

            if (!activeBuyer)
                ViewUtils.setEnabledAndFocusable(tertiaryEntityView, false);
        }

        if (tradeConditionsSpinner != null)
        {
            final int resId;

            // PO and DZ get a different list of trade condition entries from every other type.
            switch (document.type)
            {
                case PO:
                case DZ:
                    resId = R.array.header_condition_entities_b;
                    break;
                default:
                    resId = R.array.header_condition_entities_a;
                    break;
            }

            FilterableArrayAdapter<CharSequence> tradeAdapter = FilterableArrayAdapter
                    .createFromResource(getContext(), resId, R.layout.spinner_item);

            tradeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            tradeConditionsSpinner.setAdapter(tradeAdapter);

            // The spinner position is the warehouseId itself. onItemSelected() writes the position
            // back as field 7, and onSelected(7) compares the two, so the entry order of both
            // arrays must match the warehouseId values.
            tradeConditionsSpinner.setSelection(document.warehouseId);

            boolean active = (permissions & 0x80) == 0x80;

            tradeConditionsSpinner.setEnabled(active);
        }

        if (calculationSpinner != null)
        {
            FilterableArrayAdapter<CharSequence> calculationAdapter = FilterableArrayAdapter
                    .createFromResource(getContext(), R.array.header_calculation_entities, R.layout.spinner_item);

            calculationAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            calculationSpinner.setAdapter(calculationAdapter);

            // Position 1 stands for gross pricing and 0 for net. onItemSelected() writes position
            // == 1 back as field 8.
            calculationSpinner.setSelection((document.grossPricing) ? 1 : 0);

            // The control needs both the 0x100 bit and a type whose calculation can change.
            // onSelected(2) recomputes this after a type change.
            boolean active = (permissions & 0x100) == 0x100
                    && !document.type.hasPermanentCalculationType();

            calculationSpinner.setEnabled(active);
        }

        if (priceNumberSpinner != null)
        {
            // Price levels are matched by ChoiceItem.id, not by position, both here and in
            // onSelected(9).
            ArrayList<ChoiceItem> choices = repository.getPriceLevels();

            CurrencyItemAdapter adapter = new CurrencyItemAdapter(R.layout.spinner_item, choices);

            adapter.setDropDownResource(R.layout.spinner_dropdown_item);
            priceNumberSpinner.setAdapter(adapter);

            boolean active = (permissions & 1) == 1;

            priceNumberSpinner.setEnabled(active);

            // Поиск номера цены документа; если найден, он выбирается

            final int length = choices.size();
            final int priceNumber = document.priceNumber;

            // Linear search for the document's price number. When nothing matches, no selection is
            // set here and the spinner keeps its default.
            for (int i = 0; i < length; i++)
            {
                ChoiceItem choice = choices.get(i);

                if (choice.id == priceNumber)
                {
                    priceNumberSpinner.setSelection(i);
                    break;
                }
            }
        }

        if (discountField != null)
        {
            // The watcher caps the discount at 95 with no lower bound. DecimalDigitsFilter then
            // limits input to two decimal places.
            discountField.addTextChangedListener(new RangeTextWatcher(Double.NEGATIVE_INFINITY, 95d));

            ViewUtils.addInputFilter(discountField, DecimalDigitsFilter.TWO_PLACES);

            discountField.setTransformationMethod(transformationMethod);

            discountField.setText(formatter.formatDouble(document.discount, -1));

            boolean active = (permissions & 0x20) == 0x20;

            if (!active)
                ViewUtils.setEnabledAndFocusable(discountField, false);
        }

        if (paymentTypeSpinner != null)
        {
            ArrayList<PaymentType> items = settings.getPaymentTypes();
            ItemSpinnerAdapter paymentTypeAdapter = new ItemSpinnerAdapter(items);
            paymentTypeAdapter.setDropDownResource(R.layout.spinner_dropdown_item);

            paymentTypeSpinner.setAdapter(paymentTypeAdapter);

            boolean active = (permissions & 2) == 2;

            paymentTypeSpinner.setEnabled(active);

            // The selection comes from indexOf(), so it depends on PaymentType equality with the
            // items returned by settings.
            paymentTypeSpinner.setSelection(items.indexOf(document.paymentType));
        }

        if (paymentTermField != null)
        {
            // Максимальный срок оплаты задаётся контроллером документа

            RangeTextWatcher watcher = new RangeTextWatcher(controller.getMaxPaymentDays());
            // The upper bound is the controller's current maximum, which onSelected() resets on
            // field codes 4 to 7. The watcher is kept in the tag for exactly that purpose.
            paymentTermField.addTextChangedListener(watcher);
            paymentTermField.setTag(watcher);
            paymentTermField.setText(formatter.format("%d",document.paymentDays));

            boolean active = (permissions & 4) == 4;

            // Losing bit 4 also disables the date button beside the field, so the term cannot be
            // set through the picker either.
            if (!active)
            {
                ViewUtils.setEnabledAndFocusable(paymentTermField, false);

                if (paymentTermButton != null)
                    paymentTermButton.setEnabled(false);
            }
        }

        if (realizationTypeSpinner != null)
        {
            ArrayList<DocumentType> items = settings.getRealizationTypes();
            StyledTextAdapter realizationTypeAdapter = new StyledTextAdapter(R.layout.spinner_item, items);
            realizationTypeAdapter.setDropDownResource(R.layout.spinner_dropdown_item);

            realizationTypeSpinner.setAdapter(realizationTypeAdapter);

            boolean active = (permissions & 8) == 8;

            realizationTypeSpinner.setEnabled(active);

            // A document without a realization type falls back to the first entry. An empty list
            // leaves the spinner without a selection.
            if (document.realizationType != null)
                realizationTypeSpinner.setSelection(items.indexOf(document.realizationType));
            else if (!items.isEmpty())
                realizationTypeSpinner.setSelection(0);
        }

        if (realizationTermField != null)
        {
            // Максимальное значение 999
            realizationTermField.addTextChangedListener(new RangeTextWatcher(999d));

            realizationTermField.setText(formatter.format("%d", document.realizationDays));

            boolean active = (permissions & 0x10)
                    == 0x10;

            if (!active)
            {
                ViewUtils.setEnabledAndFocusable(realizationTermField, false);

                if (realizationTermButton != null)
                    realizationTermButton.setEnabled(false);
            }
        }

        if (deliveryTermField != null)
        {
            // Максимальное значение 999

            deliveryTermField.addTextChangedListener(new RangeTextWatcher(999d));

            // Delivery and return terms also show realizationDays. afterTextChanged() writes all
            // three term fields back as field code 14.
            deliveryTermField.setText(formatter.format("%d", document.realizationDays));
        }

        if (deliveryAddressSpinner != null)
        {
            ArrayList<Address2> items;

            String clientId = document.clientId;

            // Without a client there are no addresses to look up, so the adapter gets a single
            // null entry.
            if (clientId != null)
                items = repository.findAddresses(clientId);
            else
            {
                items = new ArrayList<>(1);
                items.add(null);
            }

            StyledChoiceAdapter adapter = new StyledChoiceAdapter(R.layout.spinner_item, items);
            adapter.setDropDownResource(R.layout.spinner_multi_dropdown_item);

            deliveryAddressSpinner.setAdapter(adapter);

            // The document's address is applied only on first creation. When a saved state exists,
            // the spinner keeps the position restored from it.
            if (bundle == null)
            {
                final int length = items.size();

                for (int i = 0; i < length; i++)
                {
                    Address2 address = items.get(i);
                    // A null entry counts as a null address id, so a document with no addressId
                    // matches the placeholder row through TextUtils.equals(null, null).
                    String addressId = address != null ? address.key : null;

                    if (TextUtils.equals(addressId, document.addressId))
                    {
                        deliveryAddressSpinner.setSelection(i);
                        break;
                    }
                }
            }
        }

        if (returnTermField != null)
        {
            returnTermField.addTextChangedListener(new RangeTextWatcher(999d));
            returnTermField.setText(formatter.format("%d", document.realizationDays));
        }

        if (cashField != null)
        {
            ViewUtils.addInputFilter(cashField, DecimalDigitsFilter.TWO_PLACES);
            cashField.setTransformationMethod(transformationMethod);

            double cash = document.cash;

            // A zero amount leaves the field empty instead of showing 0.
            if (cash != 0)
            {
                cashField.setText(formatter.formatDouble(cash, -1));
            }
        }

        if (customClientSwitch != null)
        {
            boolean active = (permissions & 0x40)
                    == 0x40;

            customClientSwitch.setEnabled(active);
            customClientSwitch.setOnCheckedChangeListener(this);
            // The listener is attached before setChecked, so onCheckedChanged also runs for the
            // initial state and sets primaryEntityView up as either a free-text field or a picker
            // field. Its controller writes are gated by isResumed(), so this first call only configures
            // the view.
            customClientSwitch.setChecked(document.isClientIdWrapped());
        }

        if (paymentTitleField != null)
        {
            ArrayList<DocumentEntry> payments = document.getPayments();

            // Only the first payment entry's title is shown. afterTextChanged() writes edits back
            // as field 17.
            if (payments != null && !payments.isEmpty())
                paymentTitleField.setText(payments.get(0).title);
        }

        if (visitsSpinner != null)
        {
            ArrayList<CodeName> items = repository.getVisitCodes();
            FilterableArrayAdapter visitsAdapter = new FilterableArrayAdapter<>(R.layout.spinner_item, items);
            visitsAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            visitsSpinner.setAdapter(visitsAdapter);

            // As with addresses, the stored visit code is applied only on first creation, and it
            // is matched by CodeName.code.
            if (bundle == null)
            {
                final int length = items.size();
                final String visitId = document.visitCode;

                for (int i = 0; i < length; i++)
                {
                    CodeName codeName = items.get(i);

                    if (TextUtils.equals(codeName.code, visitId))
                    {
                        visitsSpinner.setSelection(i);
                        break;
                    }
                }
            }
        }

        if (mileageField != null)
        {
            // Mileage accepts values up to 999999.9 with one decimal place.
            mileageField.addTextChangedListener(new RangeTextWatcher(999999.9));
            ViewUtils.addInputFilter(mileageField, DecimalDigitsFilter.ONE_PLACE);
            mileageField.setTransformationMethod(transformationMethod);
            mileageField.setText(formatter.formatDouble(document.counter, -1));

            int mileageSetting = settings.getMileageControl();

            // Mileage is shown only for control settings 1 and 2. Any other value hides both the
            // label and the field, though the field's listeners are still bound.
            if (mileageSetting != 1 && mileageSetting != 2)
            {
                layout.findViewById(R.id.lblMileage).setVisibility(View.GONE);
                mileageField.setVisibility(View.GONE);
            }
        }

        int licenseType = LicenseManager.getInstance().getLicenseType();

        // With license type 66, the payment, entity, discount, mileage, trade condition,
        // calculation and price rows are hidden. Only visibility changes: the views keep their
        // values and listeners. onPrepareOptionsMenu() hides the entity-code item for the same
        // license type.
        if (licenseType == 66)
        {
            layout.findViewById(R.id.lblPaymentType).setVisibility(View.GONE);
            paymentTypeSpinner.setVisibility(View.GONE);
            layout.findViewById(R.id.lblPaymentTerm).setVisibility(View.GONE);
            paymentTermField.setVisibility(View.GONE);
            paymentTermButton.setVisibility(View.GONE);
            layout.findViewById(R.id.lblPrimaryEntityName).setVisibility(View.GONE);
            primaryEntityView.setVisibility(View.GONE);
            layout.findViewById(R.id.lblSecondaryEntityName).setVisibility(View.GONE);
            secondaryEntityView.setVisibility(View.GONE);
            layout.findViewById(R.id.lblTertiaryEntityName).setVisibility(View.GONE);
            tertiaryEntityView.setVisibility(View.GONE);
            layout.findViewById(R.id.lblDiscount).setVisibility(View.GONE);
            discountField.setVisibility(View.GONE);
            layout.findViewById(R.id.lblMileage).setVisibility(View.GONE);
            mileageField.setVisibility(View.GONE);
            layout.findViewById(R.id.lblTradeConditions).setVisibility(View.GONE);
            tradeConditionsSpinner.setVisibility(View.GONE);
            layout.findViewById(R.id.lblCalculation).setVisibility(View.GONE);
            calculationSpinner.setVisibility(View.GONE);
            layout.findViewById(R.id.lblPriceNumber).setVisibility(View.GONE);
            priceNumberSpinner.setVisibility(View.GONE);
        }

        return layout;
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        // Nothing happens unless getUserVisibleHint() is true. The edited view is found from the Editable because
        // one watcher serves every field.
        if (!getUserVisibleHint())
            return;

        // findViewByText() maps the Editable back to the view under getView() that owns it. An
        // edit from a view that cannot be found is ignored.
        View previousFocusedView = ViewUtils.findViewByText(getView(), editable);

        if (previousFocusedView == null)
            return;

        switch (previousFocusedView.getId())
        {
            case R.id.txtPrimaryEntityName:
                // Field 16 takes the typed custom client name, and only while the switch is
                // checked, so text shown in picker mode is never stored as a name.
                if (customClientSwitch != null && customClientSwitch.isChecked())
                    controller.setField(16, editable.toString());
                break;
            case R.id.txtDiscount:
                // Discount goes out as field 10, parsed as a double with parseDoubleOrZero().
                controller.setField(10, ConversionUtils.parseDoubleOrZero(editable));
                break;
            case R.id.txtPaymentTerm:
                controller.setField(12, ConversionUtils.parseIntOrZero(editable));
                break;
            case R.id.txtRealizationTerm:
            case R.id.txtDeliveryTerm:
            case R.id.txtReturnTerm:
                // All three term fields write field 14, so whichever was edited last decides the
                // stored days.
                controller.setField(14, ConversionUtils.parseIntOrZero(editable));
                break;
            case R.id.txtCash:
                // Cash is the only edit that goes through setSettlementAmount() instead of
                // setField().
                controller.setSettlementAmount(ConversionUtils.parseDoubleOrZero(editable));
                break;
            // The alternation tries \r\n before \r and \n, so a Windows line break becomes one
            // space: A\r\nB\tC is stored as A B C. A \n\r pair matches \n first and then \r, which
            // gives two spaces.
            case R.id.txtPaymentTitle:
                // Заменить переводы строк и табуляции пробелом
                controller.setField(17,
                        editable.toString().replaceAll("(\r\n|\r|\n|\n\r|\t)", " "));
                break;
            case R.id.txtMileage:
                // Mileage is stored as field 18, keeping its single decimal.
                controller.setField(18, ConversionUtils.parseDoubleOrZero(editable));
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
    {

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        MenuItem collectiveInvoiceItem = menu.findItem(R.id.menu_item_collective_invoice);
        // The collective invoice entry appears only for FK documents, matching the FK check in
        // showDocumentMergeDialog().
        collectiveInvoiceItem.setVisible(document.type == DocumentType.FK);

        MenuItem changeTypeItem = menu.findItem(R.id.menu_item_change_type);

        // Type change is offered only for payable types, and it stays disabled once
        // document.modified is set.
        changeTypeItem.setEnabled(document.modified == null)
                .setVisible(document.type.isPayableType());

        menu.findItem(R.id.menu_item_entity_codes).setChecked(entityCodesShown)
                .setVisible(LicenseManager.getInstance().getLicenseType()
                        != 66);

        // The suspend check mark reflects flag bit 8, which setSuspended() sets and clears.
        menu.findItem(R.id.menu_item_suspend).setChecked(document.isSuspended());
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // The cast to TransactionActivity is needed here and again in onActivityResult(), so this
        // check fails fast on any other host.
        if (!(getActivity() instanceof TransactionActivity))
            throw new IllegalStateException("This fragment must be a child of TransactionActivity");

        // All shared state is fetched before super.onCreate() and before any view exists.
        // onCreateView() reads every one of these fields.
        controller = ((TransactionActivity) getActivity()).getDocumentManager();
        // Registered here and removed in onDestroy().
        controller.addObserver(this);
        repository = controller.getDatabase();
        settings = controller.getSettings();
        displaySettings = controller.getNumbering();
        document = controller.getDocument();
        // Read only once, so a change to the access type while the fragment lives is not picked
        // up.
        permissions = settings.getAccessType();
        entityCodesShown = displaySettings.isShowEntityCodes();
        formatter = new NumberFormatter();

        super.onCreate(bundle);

        // setHasOptionsMenu(true) is called for every type except IN and LI.
        switch (document.type)
        {
            case IN:
            case LI:
                break;
            default:
                setHasOptionsMenu(true);
                break;
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        // Listeners are bound only after onCreateView() has filled the views. The initial setText calls
        // therefore do not reach afterTextChanged and are not written back to the controller.
        super.onViewStateRestored(savedInstanceState);

        // Views are ready for operation. Bind listeners to them

        if (primaryEntityView != null && !document.isClientIdWrapped())
        {
            // A wrapped client id means the primary view is typed into, so it gets no picker
            // click, long-click or touch handlers.
            primaryEntityView.setOnClickListener(this);
            primaryEntityView.setOnLongClickListener(this);
            primaryEntityView.setOnTouchListener(this);
        }

        if (secondaryEntityView != null)
        {
            secondaryEntityView.setOnClickListener(this);
            secondaryEntityView.setOnLongClickListener(this);
            secondaryEntityView.setOnTouchListener(this);
        }

        if (tertiaryEntityView != null)
        {
            tertiaryEntityView.setOnClickListener(this);
            tertiaryEntityView.setOnLongClickListener(this);
            tertiaryEntityView.setOnTouchListener(this);
        }

        if (tradeConditionsSpinner != null)
            tradeConditionsSpinner.setOnItemSelectedListener(this);

        if (calculationSpinner != null)
            calculationSpinner.setOnItemSelectedListener(this);

        if (priceNumberSpinner != null)
            priceNumberSpinner.setOnItemSelectedListener(this);

        if (discountField != null)
            discountField.addTextChangedListener(this);

        if (paymentTypeSpinner != null)
            paymentTypeSpinner.setOnItemSelectedListener(this);

        if (paymentTermField != null)
            paymentTermField.addTextChangedListener(this);

        if (paymentTermButton != null)
            paymentTermButton.setOnClickListener(this);

        if (realizationTypeSpinner != null)
            realizationTypeSpinner.setOnItemSelectedListener(this);

        if (realizationTermField != null)
            realizationTermField.addTextChangedListener(this);

        if (realizationTermButton != null)
            realizationTermButton.setOnClickListener(this);

        if (deliveryTermField != null)
            deliveryTermField.addTextChangedListener(this);

        if (deliveryTermButton != null)
            deliveryTermButton.setOnClickListener(this);

        if (deliveryAddressSpinner != null)
            deliveryAddressSpinner.setOnItemSelectedListener(this);

        if (returnTermField != null)
            returnTermField.addTextChangedListener(this);

        if (returnTermButton != null)
            returnTermButton.setOnClickListener(this);

        if (cashField != null)
            cashField.addTextChangedListener(this);

        if (paymentTitleField != null)
            paymentTitleField.addTextChangedListener(this);

        if (visitsSpinner != null)
            visitsSpinner.setOnItemSelectedListener(this);

        if (mileageField != null)
            mileageField.addTextChangedListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
    {
        switch (compoundButton.getId())
        {
            case R.id.swCustomClient:
                // Toggling the switch either way drops the selected primary entity (-1L), but only
                // when isResumed() is true. The call made while the views are being built therefore leaves
                // the document untouched.
                final boolean resumed = isResumed();

                if (resumed)
                    controller.selectParties(-1L);

                if (isChecked)
                {
                    // Field 16 set to null clears any custom name left from an earlier typed
                    // entry.
                    if (resumed)
                        controller.setField(16, null);

                    primaryEntityView.setHint(R.string.hint_enter_name);
                    // setInputType() also installs a key listener. That makes the view editable
                    // again after the unchecked branch removed its key listener.
                    primaryEntityView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                            | InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

                    primaryEntityView.setMovementMethod(ArrowKeyMovementMethod.getInstance());
                    primaryEntityView.setEllipsize(TextUtils.TruncateAt.END);
                    primaryEntityView.setCursorVisible(true);
                    primaryEntityView.setFocusableInTouchMode(true);
                    // In custom-client mode the view gets the text watcher and loses its click
                    // listener, so a typed name is not replaced by the picker. onDestroyView() removes the
                    // watcher again, and onViewStateRestored() skips the click listeners when the client id is
                    // wrapped.
                    primaryEntityView.addTextChangedListener(this);
                    primaryEntityView.setOnClickListener(null);
                }
                else
                {
                    primaryEntityView.setHint(R.string.hint_select_client);
                    // A null key listener stops typing and turns the view back into a read-only
                    // picker field.
                    primaryEntityView.setKeyListener(null);
                    primaryEntityView.setMovementMethod(null);
                    // A marquee scrolls only while the view is selected. onLongClick() selects the
                    // view, and onTouch() deselects it on release or cancel.
                    primaryEntityView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    primaryEntityView.setCursorVisible(false);
                    primaryEntityView.setFocusableInTouchMode(false);
                    primaryEntityView.removeTextChangedListener(this);
                    primaryEntityView.setOnClickListener(this);
                }
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.txtPrimaryEntityName:
                // Warehouse types pick a warehouse with request code 4. Every other type picks a
                // client with request code 1.
                if (!document.type.isWarehouseType())
                    openClientPicker();
                else
                    openWarehousePicker();
                break;
            case R.id.txtSecondaryEntityName:
                openPayerPicker();
                break;
            case R.id.txtTertiaryEntityName:
                openBuyerPicker();
                break;
            case R.id.bDeliveryTerm:
                // In touch mode the matching term field takes focus first. The picker result later
                // lands in it through setTextKeepState() in onButtonClick().
                if (deliveryTermField.isInTouchMode()) deliveryTermField.requestFocus();
                showDatePicker("dialog:deliveryDate");
                break;
            case R.id.bPaymentTerm:
                if (paymentTermField.isInTouchMode()) paymentTermField.requestFocus();
                showDatePicker("dialog:paymentDate");
                break;
            case R.id.bRealizationTerm:
                if (realizationTermField.isInTouchMode()) realizationTermField.requestFocus();
                showDatePicker("dialog:realizationDate");
                break;
            case R.id.bReturnTerm:
                if (returnTermField.isInTouchMode()) returnTermField.requestFocus();
                showDatePicker("dialog:returnDate");
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
    {
        switch (adapterView.getId())
        {
            case R.id.cmbTradeConditions:
                // The raw position is stored as the warehouseId, as set up for trade conditions in
                // onCreateView().
                controller.setField(7, position);
                break;
            case R.id.cmbCalculation:
                // Stores true for gross pricing, which is position 1.
                controller.setField(8, position == 1);
                break;
            case R.id.cmbPriceNumber:
                ChoiceItem priceNumber = (ChoiceItem) adapterView.getSelectedItem();
                // A null selection stores price number 0.
                controller.setField(9,
                        (priceNumber != null) ? priceNumber.id : 0);
                break;
            case R.id.cmbPaymentType:
                controller.setField(11, adapterView.getSelectedItem());

                boolean active = (permissions & 4) == 4;

                // document.paymentType is read after setField(11), so the order of these two steps
                // matters. For example, with bit 4 set, type G and instant cash payment on, the
                // term field is disabled. B and Z always disable it, and any other type keeps the
                // bit's result.
                switch (document.paymentType)
                {
                    case G:
                        active &= !settings.isInstantCashPayment();
                        break;
                    case B:
                    case Z:
                        active = false;
                        break;
                }

                ViewUtils.setEnabledAndFocusable(paymentTermField, active);

                break;
            case R.id.cmbRealizationType:
                // The selected DocumentType object itself is stored as field 13.
                controller.setField(13, adapterView.getSelectedItem());
                break;
            case R.id.cmbDeliveryAddress:
                // The selected Address2, which can be the null placeholder when there is no
                // client, is stored as field 15.
                controller.setField(15, adapterView.getSelectedItem());
                break;
            case R.id.cmbVisits:
                CodeName visit = (CodeName) adapterView.getSelectedItem();
                // Visit field 20 gets the code string, or null when nothing is selected.
                controller.setField(20, visit != null ? visit.code : null);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView)
    {

    }

    @Override
    public boolean onLongClick(View view)
    {
        switch (view.getId())
        {
            case R.id.txtPrimaryEntityName:
            case R.id.txtSecondaryEntityName:
            case R.id.txtTertiaryEntityName:
                // Selecting the view starts its marquee, so a long entity name can be read.
                // Returning true consumes the long click, so no click follows it.
                view.setSelected(true);
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        switch (view.getId())
        {
            case R.id.txtPrimaryEntityName:
            case R.id.txtSecondaryEntityName:
            case R.id.txtTertiaryEntityName:
                switch (motionEvent.getActionMasked())
                {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Releasing or cancelling the touch stops the marquee. Returning false
                        // lets normal click and long-click handling continue.
                        view.setSelected(false);
                }
        }

        return false;
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
    {

    }

    private void showDatePicker(String tag)
    {
        // Диалог с этим тегом уже открыт
        if (getChildFragmentManager().findFragmentByTag(tag) != null)
            return;

        Date date;
        Date minDate;
        Date maxDate;

        // The payment picker runs from created (realDate() for ZA) to that date plus
        // getMaxPaymentDays(). For example, created on the 1st with a 30-day maximum gives a
        // maximum of the 31st.
        if ("dialog:paymentDate".equals(tag))
        {
            date = document.dueDate();

            if (document.type != DocumentType.ZA)
                minDate = document.created;
            else
                minDate = document.realDate();

            Calendar cal = Calendar.getInstance();
            cal.setTime(minDate);
            cal.add(Calendar.DAY_OF_MONTH, controller.getMaxPaymentDays());

            maxDate = cal.getTime();
        }
        else
        {
            // The other pickers start at realDate() and allow dates from created up to created
            // plus 999 days, the same 999 cap as the term fields' watchers.
            date = document.realDate();
            minDate = document.created;

            Calendar cal = Calendar.getInstance();
            cal.setTime(minDate);
            cal.add(Calendar.DAY_OF_MONTH, 999);
            maxDate = cal.getTime();
        }

        // The three dates travel as arguments, so onDialogShown() can configure the dialog again
        // when it is recreated from saved state.
        Bundle args = new Bundle(3);
        args.putSerializable("date", date);
        args.putSerializable("minDate", minDate);
        args.putSerializable("maxDate", maxDate);

        DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog();
        dateTimePickerDialog.setArguments(args);
        dateTimePickerDialog.show(getChildFragmentManager(), tag);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        switch (itemId)
        {
            case R.id.menu_item_collective_invoice:
                showDocumentMergeDialog();
                break;
            case R.id.menu_item_entity_codes:
                // Checkable menu items do not toggle by themselves, so the state is flipped here
                // before it is applied.
                boolean checked = !item.isChecked();
                item.setChecked(checked);
                setEntityCodesShown(checked);
                break;
            case R.id.menu_item_suspend:
                checked = !item.isChecked();
                item.setChecked(checked);
                setSuspended(checked);
                break;
            case R.id.menu_item_change_type:
                showTypeChangeDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void showTypeChangeDialog()
    {
        // Dialogs open only while the fragment is resumed, because show() commits a transaction
        // that fails after the state has been saved.
        if (!isResumed())
            return;

        // A dialog already showing under this tag is not opened a second time.
        if (getChildFragmentManager().findFragmentByTag("dialog:typeChange") != null)
            return;

        // Only FK and PR types that the settings allow are offered, minus the current type, so an
        // FK document with both allowed sees only PR. The choice comes back in onItemClick2().
        ArrayList<DocumentType> items = settings.getDocumentTypes();
        items.retainAll(Arrays.asList(DocumentType.FK, DocumentType.PR));
        items.remove(document.type);

        Bundle args = new Bundle(1);
        args.putSerializable("types", items);

        ListDialog dialog = new ListDialog();
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), "dialog:typeChange");
    }

    private void setSuspended(boolean value)
    {
        // Returns early when the flag already matches. Otherwise bit 8 of flags is set or cleared:
        // flags 3 become 11 when suspending and 3 again when resuming.
        if (document.isSuspended() == value)
            return;

        // Флаг приостановки документа
        if (value)
            document.flags |= 8;
        else
            document.flags &= ~8;
    }

    private void setEntityCodesShown(boolean value)
    {
        // Nothing happens when the value is unchanged, so the stored setting is written only on a
        // real change.
        if (entityCodesShown == value)
            return;

        entityCodesShown = value;
        displaySettings.setShowEntityCodes(value);

        Notification primaryEntity = controller.getPrimaryEntity();
        Notification secondaryEntity = controller.getSecondaryEntity();
        Notification tertiaryEntity = controller.getTertiaryEntity();

        // Each entity view is re-rendered in the new format. A view or entity that is null is
        // skipped.
        if (primaryEntity != null && primaryEntityView != null)
            primaryEntityView.setText(primaryEntity.format(entityCodesShown));

        if (secondaryEntity != null && secondaryEntityView != null)
            secondaryEntityView.setText(secondaryEntity.format(entityCodesShown));

        if (tertiaryEntity != null && tertiaryEntityView != null)
            tertiaryEntityView.setText(tertiaryEntity.format(entityCodesShown));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        long value;

        switch (requestCode)
        {
            // Client picker result, request code 1, started by openClientPicker().
            case 1:
            {
                if (resultCode != Activity.RESULT_OK)
                    return;

                // A missing id extra becomes -1L, the same value onCheckedChanged() passes to
                // clear the parties.
                value = data.getLongExtra("com.mayer.esale2.extra.ROWID", -1L);
                controller.selectParties(value);

                // With client control 1 on a selling document that has items, a snackbar warns
                // when the trade conditions entry is 0. The payer and buyer cases warn for entries
                // 1 and 2.
                if (settings.getClientControl() == 1 && document.type.isSellingType())
                {
                    if (document.warehouseId == 0
                            && document.hasItems())
                        Snackbar.make(documentTypeView, R.string.toast_document_condition_entity_changed,
                                Snackbar.LENGTH_LONG).show();
                }

                // An optional column name from settings selects extra text from the klienci row of
                // the chosen client. If the query throws, the stack trace is printed and no
                // message is shown.
                String customInfoFieldName = settings.getClientMessageField();

                String extraInfo = null;

                if (!TextUtils.isEmpty(customInfoFieldName))
                {
                    try
                    {
                        String sql = String.format(Locale.US, "SELECT %s FROM klienci WHERE rowid = %d",
                                customInfoFieldName, value);

                        extraInfo = repository.queryString(sql);
                    }
                    catch (RuntimeException e)
                    {
                        e.printStackTrace();
                    }
                }

                // Non-empty text is shown in a non-cancelable info dialog, which onDialogShown()
                // configures.
                if (!TextUtils.isEmpty(extraInfo))
                {
                    Bundle args = new Bundle(1);
                    args.putString("extraInfo", extraInfo);

                    MessageDialog dialog = new MessageDialog();
                    dialog.setArguments(args);
                    dialog.show(getChildFragmentManager(), "dialog:clientInfo");
                }

                ((TransactionActivity) getActivity()).validateDocument();
                break;
            }
            case 2:
            {
                if (resultCode != Activity.RESULT_OK)
                    return;

                value = data.getLongExtra("com.mayer.esale2.extra.ROWID", -1L);
                // Payer result, request code 2, started by openPayerPicker().
                controller.selectPayer(value);

                if (settings.getClientControl() == 1 && document.type.isSellingType())
                {
                    if (document.warehouseId == 1
                            && document.hasItems())
                        Snackbar.make(documentTypeView, R.string.toast_document_condition_entity_changed,
                                Snackbar.LENGTH_LONG).show();
                }

                ((TransactionActivity) getActivity()).validateDocument();
                break;
            }
            case 3:
            {
                if (resultCode != Activity.RESULT_OK)
                    return;

                value = data.getLongExtra("com.mayer.esale2.extra.ROWID", -1L);
                // Buyer result, request code 3, started by openBuyerPicker().
                controller.selectBuyer(value);

                if (settings.getClientControl() == 1 && document.type.isSellingType())
                {
                    if (document.warehouseId == 2
                            && document.hasItems())
                        Snackbar.make(documentTypeView, R.string.toast_document_condition_entity_changed,
                                Snackbar.LENGTH_LONG).show();
                }

                ((TransactionActivity) getActivity()).validateDocument();
                break;
            }
            case 4:
            {
                if (resultCode != Activity.RESULT_OK)
                    return;

                value = data.getLongExtra("com.mayer.esale2.extra.ROWID", -1L);
                // Warehouse result, request code 4, started by openWarehousePicker(). This case
                // shows no trade conditions warning, and any unknown request code does nothing.
                controller.selectCounterparty(value);

                ((TransactionActivity) getActivity()).validateDocument();
                break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.transaction_header_menu, menu);
    }

    @Override
    public void onDialogShown(DialogFragment dialog)
    {
        // Adapters, titles and listeners are not part of the arguments. They are set here from the
        // arguments each time a dialog reports being shown.
        switch (dialog.getTag())
        {
            case "dialog:documentMerge":
                Bundle args = dialog.getArguments();
                ArrayList<Category2> payable = args.getParcelableArrayList("references");
                CategoryAdapter documentAdapter = new CategoryAdapter(R.layout.listitem_single_checkbox, payable);
                ListDialog listDialog = (ListDialog) dialog;
                listDialog.setTitle(R.string.title_select_documents);
                listDialog.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                // Existing links are pre-checked. Confirming without changes leaves
                // Arrays.equals() true in onButtonClick(), so nothing is applied.
                listDialog.setCheckedIds(document.linkedIds);
                listDialog.setCloseable(true);
                listDialog.setListener(this);
                listDialog.setAdapter(documentAdapter);
                break;
            case "dialog:typeChange":
                args = dialog.getArguments();
                // The list built by showTypeChangeDialog().
                ArrayList<DocumentType> changeTypes = (ArrayList) args.getSerializable("types");
                StyledTextAdapter typeAdapter = new StyledTextAdapter(R.layout.listitem_single, changeTypes, true);
                listDialog = (ListDialog) dialog;
                listDialog.setTitle(R.string.title_select_doc_type);
                listDialog.setCloseable(true);
                listDialog.setListener(this);
                listDialog.setAdapter(typeAdapter);
                break;
            case "dialog:paymentDate":
            case "dialog:deliveryDate":
            case "dialog:realizationDate":
            case "dialog:returnDate":
                args = dialog.getArguments();
                // The date and its bounds come from showDatePicker().
                Date date = (Date) args.getSerializable("date");
                Date minDate = (Date) args.getSerializable("minDate");
                Date maxDate = (Date) args.getSerializable("maxDate");
                DateTimePickerDialog dateTimeDialog = (DateTimePickerDialog) dialog;
                dateTimeDialog.setTitle(R.string.title_select_date);
                dateTimeDialog.setDate(date);
                dateTimeDialog.setMinDate(minDate);
                dateTimeDialog.setMaxDate(maxDate);
                dateTimeDialog.setCloseable(true);
                dateTimeDialog.setListener(this);
                break;
            case "dialog:clientInfo":
                String info = dialog.getArguments().getString("extraInfo");
                MessageDialog infoDialog = (MessageDialog) dialog;
                infoDialog.setTitle(R.string.title_info);
                infoDialog.setMessage(info);
                infoDialog.setNegativeTextRes(-1);
                infoDialog.setPositiveTextRes(R.string.button_ok);
                infoDialog.setListener(this);
                // Back cannot dismiss this dialog, so the OK button is the only way out;
                // onButtonClick() handles it as mode 5.
                infoDialog.setCancelable(false);
                break;
        }
    }

    @Override
    public void onButtonClick(DialogFragment dialog, int buttonId)
    {
        int mode;

        // The tag is first mapped to a mode. Unknown tags give -1, which matches no case, so such
        // a dialog is left open.
        switch (dialog.getTag())
        {
            case "dialog:paymentDate":
                mode = 1;
                break;
            case "dialog:realizationDate":
                mode = 2;
                break;
            case "dialog:deliveryDate":
                mode = 3;
                break;
            case "dialog:returnDate":
                mode = 4;
                break;
            case "dialog:clientInfo":
                mode = 5;
                break;
            case "dialog:documentMerge":
                mode = 0;
                break;
            default:
                mode = -1;
                break;
        }

        switch (mode)
        {
            case 0:
            {
                if (buttonId != DialogInterface.BUTTON_POSITIVE)
                {
                    dialog.dismiss();
                    break;
                }

                ListDialog listDialog = (ListDialog) dialog;
                // The checked ids are read before dismiss() is called on the dialog.
                long[] links = listDialog.getCheckedIds();
                dialog.dismiss();

                // Изменения применяются только если ссылки отличаются

                if (!Arrays.equals(links, document.linkedIds))
                {
                    // setItemsByIds() receives the new link set even when it is empty or null,
                    // which drops all links. The snackbar then reports either the resulting item
                    // count or that the links were removed.
                    controller.setItemsByIds(links);

                    if (links != null && links.length > 0)
                    {
                        // The plural string uses the document's item count after the change, so 3
                        // items picks the plural form for 3.
                        int quantity = document.itemCount();
                        String text = getResources().getQuantityString(R.plurals.toast_item_stored,
                                quantity, quantity);

                        Snackbar.make(documentTypeView, text, Snackbar.LENGTH_SHORT).show();
                    }
                    else
                        Snackbar.make(documentTypeView, R.string.toast_document_links_removed,
                                Snackbar.LENGTH_SHORT).show();
                }

                break;
            } // case 0
            case 1:
            {
                if (buttonId != DialogInterface.BUTTON_POSITIVE)
                {
                    dialog.dismiss();
                    break;
                }

                DateTimePickerDialog dateTimeDialog = (DateTimePickerDialog) dialog;

                // The term is the number of days from the picker's minimum date to the chosen one,
                // so a minimum on the 1st and a choice on the 15th gives 14. For payment the
                // minimum is created, or realDate() for ZA.
                Calendar start = Calendar.getInstance();
                start.setTime(dateTimeDialog.getMinDate());

                Calendar end = dateTimeDialog.getCalendar();
                // The calendar is read before dismiss() is called.
                dialog.dismiss();

                int difference = CalendarUtils.daysBetween(start, end);
                // setTextKeepState() keeps the cursor position and fires afterTextChanged(), which
                // sends the days as field 12.
                paymentTermField.setTextKeepState(formatter.format("%d", difference));
                break;
            }
            case 2:
            {
                if (buttonId != DialogInterface.BUTTON_POSITIVE)
                {
                    dialog.dismiss();
                    break;
                }

                DateTimePickerDialog dateTimeDialog = (DateTimePickerDialog) dialog;

                Calendar start = Calendar.getInstance();
                start.setTime(dateTimeDialog.getMinDate());

                Calendar end = dateTimeDialog.getCalendar();
                dialog.dismiss();

                // Same calculation. The minimum here is document.created, so the days count from
                // creation.
                int difference = CalendarUtils.daysBetween(start, end);
                realizationTermField.setTextKeepState(formatter.format("%d", difference));
                break;
            }
            case 3:
            {
                if (buttonId != DialogInterface.BUTTON_POSITIVE)
                {
                    dialog.dismiss();
                    break;
                }

                DateTimePickerDialog dateTimeDialog = (DateTimePickerDialog) dialog;

                Calendar start = Calendar.getInstance();
                start.setTime(dateTimeDialog.getMinDate());

                Calendar end = dateTimeDialog.getCalendar();
                dialog.dismiss();

                // Same calculation from document.created. The result lands in the delivery field,
                // which afterTextChanged() writes as field 14.
                int difference = CalendarUtils.daysBetween(start, end);
                deliveryTermField.setTextKeepState(formatter.format("%d", difference));
                break;
            }
            case 4:
            {
                if (buttonId != DialogInterface.BUTTON_POSITIVE)
                {
                    dialog.dismiss();
                    break;
                }

                DateTimePickerDialog datePickerDialog = (DateTimePickerDialog) dialog;

                Calendar start = Calendar.getInstance();
                start.setTime(datePickerDialog.getMinDate());

                Calendar end = datePickerDialog.getCalendar();
                dialog.dismiss();

                // Same calculation from document.created. The result lands in the return field,
                // also written as field 14.
                int difference = CalendarUtils.daysBetween(start, end);
                returnTermField.setTextKeepState(formatter.format("%d", difference));
                break;
            }
            case 5:
            {
                // Диалог закрывается при любой кнопке

                dialog.dismiss();
                break;
            }
        }
    }

    @Override
    public void onItemClick2(DialogFragment dialog, AdapterView<?> adapterView, View view, int position, long id)
    {
        final String tag = dialog.getTag();

        int mode;

        // Only the type change list is handled. Taps in other list dialogs are ignored here.
        switch (tag)
        {
            case "dialog:typeChange":
                mode = 0;
                break;
            default:
                mode = -1;
                break;
        }

        switch (mode)
        {
            case 0:
                // The dialog is dismissed before the new type is applied. Field code 2 is the code
                // onSelected(2) handles to refresh the type name, id visibility and calculation
                // spinner.
                dialog.dismiss();
                Object payload = adapterView.getItemAtPosition(position);
                controller.setField(2, payload);
                // Only the event name is logged, with no parameters.
                Analytics.getInstance().logEvent("document_type_change", null);
                break;
        }
    }

    /**
     * Открывает выбор покупателя
     */
    private void openBuyerPicker()
    {
        if (!isResumed())
            return;

        Notification buyer = controller.getTertiaryEntity();

        Bundle args = new Bundle(2);
        // Role mask 8 goes with request code 3. The result lands in case 3 of onActivityResult(int, int, Intent)
        // and sets the tertiary entity.
        args.putInt("esale:ROLE_MASK", 8);

        // The current buyer's createdAt goes along as the id argument. With no buyer, it is left
        // out.
        if (buyer != null)
            args.putLong("esale:ID", buyer.createdAt);

        // FragmentHostActivity hosts the picker fragment named in the extras, under the given
        // title and tag.
        Intent intent = new Intent(getContext(), FragmentHostActivity.class);
        intent.putExtra("com.mayer.esale2.extra.FRAGMENT_NAME", PartnerPickerFragment.class.getName())
                .putExtra("com.mayer.esale2.extra.TITLE", R.string.title_select_buyer)
                .putExtra("com.mayer.esale2.extra.FRAGMENT_TAG", "fragment:client-picker")
                .putExtra("com.mayer.esale2.extra.FRAGMENT_ARGS", args);

        startActivityForResult(intent, 3);
    }

    /**
     * Открывает выбор клиента
     */
    private void openClientPicker()
    {
        if (!isResumed())
            return;

        // При наличии акции смена клиента запрещена
        if (document.hasSalesCode())
        {
            Snackbar.make(documentTypeView, R.string.toast_promotion_exist, Snackbar.LENGTH_LONG).show();
            return;
        }


        // Связанный документ нельзя перепривязать к другому клиенту

        if (document.hasLinkedIds())
        {
            Snackbar.make(documentTypeView, R.string.toast_document_linked,
                    Snackbar.LENGTH_LONG).show();
            return;
        }

        Notification primaryEntity = controller.getPrimaryEntity();

        Bundle args = new Bundle(2);
        // Role mask 1 goes with request code 1, and case 1 of onActivityResult() handles the
        // result.
        args.putInt("esale:ROLE_MASK", 1);

        if (primaryEntity != null)
            args.putLong("esale:ID", primaryEntity.createdAt);

        // The title depends on ordinal(), so reordering the DocumentType constants changes which
        // title each type gets. Ordinals 4 and 6 get the returner title; 0 to 3, 5, 7, 8 and 14
        // get the recipient title; the rest get the client title.
        final int titleId;

        // Заголовок выбирается по порядковому номеру типа документа
        switch (document.type.ordinal())
        {
            case 4:
            case 6:
                titleId = R.string.title_select_returner;
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 7:
            case 8:
            case 14:
                titleId = R.string.title_select_recipient;
                break;
            default:
                titleId = R.string.title_select_client;
                break;
        }

        Intent intent = new Intent(getContext(), FragmentHostActivity.class);
        intent.putExtra("com.mayer.esale2.extra.FRAGMENT_NAME", PartnerPickerFragment.class.getName())
                .putExtra("com.mayer.esale2.extra.TITLE", titleId)
                .putExtra("com.mayer.esale2.extra.FRAGMENT_TAG", "fragment:client-picker")
                .putExtra("com.mayer.esale2.extra.FRAGMENT_ARGS", args);

        startActivityForResult(intent, 1);
    }

    /**
     * Открывает выбор плательщика
     */
    private void openPayerPicker()
    {
        if (!isResumed())
            return;

        Notification payer = controller.getSecondaryEntity();

        Bundle args = new Bundle(2);
        // Role mask 4 goes with request code 2, and case 2 of onActivityResult() handles the
        // result.
        args.putInt("esale:ROLE_MASK", 4);

        if (payer != null)
            args.putLong("esale:ID", payer.createdAt);

        Intent intent = new Intent(getContext(), FragmentHostActivity.class);
        intent.putExtra("com.mayer.esale2.extra.FRAGMENT_NAME", PartnerPickerFragment.class.getName())
                .putExtra("com.mayer.esale2.extra.TITLE", R.string.title_select_payer)
                .putExtra("com.mayer.esale2.extra.FRAGMENT_TAG", "fragment:client-picker")
                .putExtra("com.mayer.esale2.extra.FRAGMENT_ARGS", args);

        startActivityForResult(intent, 2);
    }

    /**
     * Открывает выбор склада
     */
    private void openWarehousePicker()
    {
        if (!isResumed())
            return;

        Notification primaryEntity = controller.getPrimaryEntity();

        // No role mask is passed here, only the current primary entity's id when there is one.
        Bundle args = new Bundle(1);

        if (primaryEntity != null)
            args.putLong("esale:ID", primaryEntity.createdAt);

        Intent intent = new Intent(getContext(), FragmentHostActivity.class);
        intent.putExtra("com.mayer.esale2.extra.FRAGMENT_NAME", WarehouseSelectFragment.class.getName())
                .putExtra("com.mayer.esale2.extra.TITLE", R.string.title_select_warehouse)
                .putExtra("com.mayer.esale2.extra.FRAGMENT_TAG", "fragment:warehouse-picker")
                .putExtra("com.mayer.esale2.extra.FRAGMENT_ARGS", args);

        // Request code 4 routes the result to selectCounterparty() in onActivityResult().
        startActivityForResult(intent, 4);
    }

    /**
     * Формирует список документов и выводит его в диалоговом окне
     */
    private void showDocumentMergeDialog()
    {
        if (!isResumed())
            return;

        // A merge dialog already showing is not opened again.
        if (getChildFragmentManager().findFragmentByTag("dialog:documentMerge") != null)
            return;

        // Без выбранного клиента объединение невозможно
        if (document.clientId == null)
        {
            Snackbar.make(documentTypeView, R.string.toast_no_selection_client,
                    Snackbar.LENGTH_LONG).show();
            return;
        }

        // The type is checked here too, since onOptionsItemSelected() does not recheck it. The
        // menu entry itself is visible only for FK.
        if (document.type != DocumentType.FK)
        {
            Snackbar.make(documentTypeView, R.string.toast_document_unsupported,
                    Snackbar.LENGTH_LONG).show();
            return;
        }

        // A document with a sales code cannot be merged, the same rule that blocks changing its
        // client in openClientPicker().
        if (document.hasSalesCode())
        {
            Snackbar.make(documentTypeView, R.string.toast_promotion_exist, Snackbar.LENGTH_LONG).show();
            return;
        }

        // Candidates are DD documents linkable to this one. The list travels in the dialog
        // arguments and gets its adapter in onDialogShown.
        ArrayList<Category2> items = repository.findLinkableDocuments(document, DocumentType.DD);

        // A null or empty result ends with a snackbar and no dialog.
        if (items == null || items.isEmpty())
        {
            Snackbar.make(documentTypeView, R.string.toast_no_documents, Snackbar.LENGTH_LONG).show();
            return;
        }

        Bundle args = new Bundle(1);
        args.putParcelableArrayList("references", items);

        ListDialog dialog = new ListDialog();
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), "dialog:documentMerge");
    }

    private int getLayoutId(DocumentType type)
    {
        // A null or unmapped type throws, so onCreateView() fails at once instead of inflating a wrong
        // header.
        if (type == null)
            throw new IllegalArgumentException("Type is null");

        final int layoutId;

        // PO and DZ, which also get the second trade conditions list, each have their own layout.
        // IN and LI share one layout and get no options menu from onCreate().
        switch (type)
        {
            case ZA:
                layoutId = R.layout.fragment_header1;
                break;
            case FK:
            case PR:
                layoutId = R.layout.fragment_header2;
                break;
            case DD:
            case DDZ:
                layoutId = R.layout.fragment_header3;
                break;
            case MP:
            case MW:
            case ZP:
                layoutId = R.layout.fragment_header4;
                break;
            case KP:
            case KW:
                layoutId = R.layout.fragment_header5;
                break;
            case KPS:
            case KWS:
                layoutId = R.layout.fragment_header6;
                break;
            case WIZ:
                layoutId = R.layout.fragment_header7;
                break;
            case WO:
            case WPO:
                layoutId = R.layout.fragment_header8;
                break;
            case PO:
                layoutId = R.layout.fragment_header9;
                break;
            case DZ:
                layoutId = R.layout.fragment_header10;
                break;
            case WG:
                layoutId = R.layout.fragment_header11;
                break;
            case IN:
            case LI:
                layoutId = R.layout.fragment_header12;
                break;
            default:
                throw new IllegalArgumentException("Document type " + type + " has no defined layout");
        }

        return layoutId;
    }

    /**
     * Обновляет поля заголовка после изменения поля документа
     */
    @Override
    public void onSelected(int field)
    {
        // Field codes match the setField codes used in this class. Nothing is updated once isDetached() is
        // true.
        if (isDetached())
            return;

        // Codes without a case, such as 3 or 15 to 20, change nothing here.
        switch (field)
        {
            case 1:
                // Field 1 refreshes only the id text.
                documentIdView.setText(document.id);
                break;
            case 2:
                documentTypeView.setText(document.type.getName(getResources()));
                documentIdView.setVisibility(document.type.isVirtual() ? View.GONE : View.VISIBLE);
                if (calculationSpinner != null)
                    calculationSpinner.setEnabled((permissions & 0x100) == 0x100
                            && !document.type.hasPermanentCalculationType());
                Snackbar.make(documentTypeView, R.string.toast_document_type_changed,
                        Snackbar.LENGTH_SHORT).show();
                break;
            case 4:
                // Field 4 means the primary entity changed. A null entity clears the view.
                Notification entity0 = controller.getPrimaryEntity();

                if (primaryEntityView != null)
                    primaryEntityView.setText((entity0 != null) ? entity0
                            .format(entityCodesShown) : null);

                EditText termField = paymentTermField;
                if (termField != null)
                {
                    // This cast relies on onCreateView() storing the payment term watcher as the field's tag.
                    // Changes to the client, payer, buyer or trade conditions can move the maximum
                    // payment term, so the bound is reset here to 0..getMaxPaymentDays().
                    RangeTextWatcher watcher = (RangeTextWatcher) termField.getTag();
                    watcher.setRange(0.0, controller.getMaxPaymentDays());
                }

                // Обновить список адресов после смены клиента

                if (deliveryAddressSpinner != null)
                {
                    // The address list is reloaded for the new client and its first entry is
                    // selected, so the old delivery address is not kept on screen.
                    ArrayList<Address2> addresses = repository.findAddresses(document.clientId);
                    StyledChoiceAdapter adapter = (StyledChoiceAdapter)
                            deliveryAddressSpinner.getAdapter();
                    adapter.setItems(addresses);
                    deliveryAddressSpinner.setSelection(0);
                }

                break;
            case 5:
                Notification entity1 = controller.getSecondaryEntity();

                if (secondaryEntityView != null)
                    secondaryEntityView.setText((entity1 != null) ? entity1
                            .format(entityCodesShown) : null);

                // Fields 5 and 6 update their entity view and the payment term bound, as field 4
                // does.
                termField = paymentTermField;
                if (termField != null)
                {
                    RangeTextWatcher watcher = (RangeTextWatcher) termField.getTag();
                    watcher.setRange(0.0, controller.getMaxPaymentDays());
                }

                break;
            case 6:
                Notification entity2 = controller.getTertiaryEntity();

                if (tertiaryEntityView != null)
                    tertiaryEntityView.setText((entity2 != null) ? entity2
                            .format(entityCodesShown) : null);

                termField = paymentTermField;
                if (termField != null)
                {
                    RangeTextWatcher watcher = (RangeTextWatcher) termField.getTag();
                    watcher.setRange(0.0, controller.getMaxPaymentDays());
                }

                break;
            case 7:
                if (tradeConditionsSpinner == null)
                    return;

                // setSelection() would fire onItemSelected() and another setField(7), so it is
                // called only when the spinner differs. After that the values match and the
                // exchange stops.
                int warehouseId = tradeConditionsSpinner.getSelectedItemPosition();

                if (warehouseId != document.warehouseId)
                    tradeConditionsSpinner.setSelection(document.warehouseId);

                termField = paymentTermField;
                if (termField != null)
                {
                    RangeTextWatcher watcher = (RangeTextWatcher) termField.getTag();
                    watcher.setRange(0.0, controller.getMaxPaymentDays());
                }

                break;
            case 8:
                if (calculationSpinner == null)
                    return;

                boolean grossPricing = document.grossPricing;
                int itemPosition = (grossPricing) ? 1 : 0;
                // Same guard as field 7: the spinner is moved only when its position differs from
                // the document's pricing.
                if (calculationSpinner.getSelectedItemPosition() != itemPosition)
                    calculationSpinner.setSelection(itemPosition);

                break;
            case 9:
                if (priceNumberSpinner == null)
                    return;

                ChoiceItem priceNumberItem = (ChoiceItem) priceNumberSpinner.getSelectedItem();
                int priceNumber = document.priceNumber;

                // Nothing to do when the spinner already shows the document's price number.
                // Otherwise a linear search like the one in onCreateView() runs, and no match
                // leaves the selection as it is.
                if (priceNumberItem != null && priceNumberItem.id == priceNumber)
                    return;

                final int length = priceNumberSpinner.getCount();

                for (int i = 0; i < length; i++)
                {
                    ChoiceItem choice = (ChoiceItem) priceNumberSpinner.getItemAtPosition(i);

                    if (choice.id == priceNumber)
                    {
                        priceNumberSpinner.setSelection(i);
                        break;
                    }
                }

                break;
            case 10:
                if (discountField == null)
                    return;

                double value = ConversionUtils.parseDoubleOrZero(discountField.getText());
                double discount = document.discount;
                // The values are compared as parsed numbers, so text of 5.0 and a discount of 5
                // count as equal and the user's typing is not overwritten. setText() re-enters
                // afterTextChanged(), which then sends the same value.
                if (discount == value)
                    return;

                discountField.setText(formatter.formatDouble(discount, -1));

                // A focused field has its text selected, so the next keystroke replaces the
                // corrected value.
                if (discountField.hasFocus())
                    discountField.selectAll();
                break;
            case 11:
                if (paymentTypeSpinner == null)
                    return;

                PaymentType paymentType = (PaymentType) paymentTypeSpinner.getSelectedItem();
                PaymentType paymentType2 = document.paymentType;
                // Identity comparison. The spinner is then searched for the same instance as
                // document.paymentType.
                if (paymentType2 == paymentType)
                    return;

                final int itemCount = paymentTypeSpinner.getCount();
                for (int i = 0; i < itemCount; ++i)
                {
                    if (paymentTypeSpinner.getItemAtPosition(i) == paymentType2)
                    {
                        paymentTypeSpinner.setSelection(i);
                        break;
                    }
                }
                break;
            case 12:
                termField = paymentTermField;

                if (termField == null)
                    return;

                int dueDays = ConversionUtils.parseIntOrZero(termField.getText());
                int days = document.paymentDays;

                // Same parse-and-compare guard as the discount, using integer days.
                if (days == dueDays)
                    return;

                termField.setText(formatter.format("%d", days));
                if (termField.hasFocus())
                    termField.selectAll();
                break;
            case 13:
                if (realizationTypeSpinner == null)
                    return;

                DocumentType realType = (DocumentType) realizationTypeSpinner.getSelectedItem();
                DocumentType realType2 = document.realizationType;
                // Identity comparison, then a search for the same DocumentType instance.
                if (realType2 == realType)
                    return;

                final int count = realizationTypeSpinner.getCount();
                for (int i = 0; i < count; ++i)
                {
                    if (realizationTypeSpinner.getItemAtPosition(i) == realType2)
                    {
                        realizationTypeSpinner.setSelection(i);
                        break;
                    }
                }

                break;
            case 14:
                // Field 14 refreshes only the realization term field.
                termField = realizationTermField;

                if (termField == null)
                    return;

                int outValue = ConversionUtils.parseIntOrZero(termField.getText());
                int realDays = document.realizationDays;

                if (realDays == outValue)
                    return;

                termField.setText(formatter.format("%d", realDays));

                if (termField.hasFocus())
                    termField.selectAll();
                break;
        }
    }
}
