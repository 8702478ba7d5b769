/*
 * Lists rows of the towary table so they can be added to the transaction held by the parent
 * TransactionActivity's DocumentManager. getFilterList turns the document type, the primary
 * entity's restrictions, the service-type settings and the available-only toggle into SQL
 * conditions. A tapped row, or a scan that matches exactly one row, goes to addMerchandise. That
 * method checks linked ids, license and item limits, the blocked flag and permission masks, then
 * opens a quantity, deposit or price dialog tagged "dialog:specification". Camera scanning runs in
 * a PreviewDialogFragment tagged "dialog:barcode", after camera permission is requested with code
 * 2. The fragment observes the manager and reloads on selection event 4.
 */
package ui2;

import activities.DetailsActivity;
import activities.TransactionActivity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import app.scanner.BarcodeFormat;
import app.scanner.ScanMode;
import app.scanner.ScannerBase;
import app.util.Analytics;
import app.util.LicenseManager;

import com.mayer.esale2.R;

import content.IntentFactory;
import content.TableCursorLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import ui.dialog.BaseDialogFragment;
import ui.dialog.DialogListener;
import ui.dialog.MessageDialog;
import ui.dialog.PreviewDialogFragment;
import ui.dialog.SpecDepositDialog;
import ui.dialog.SpecPriceDialog;
import ui.dialog.SpecQuantityDialog;

import widget.Toaster;

public final class TransactionMerchandiseFragment extends FilterableListFragment implements
        ScannerBase.ResultListener, DialogListener.CloseListener, data.SelectionListener, KeyEvent.Callback
{
    /**
     * Supplies the edited document, its primary entity and its customer; obtained from the parent
     * activity in onCreate.
     */
    private data.DocumentManager document;
    /**
     * The document taken from the manager in onCreate. Its type drives the filters, the limits and
     * which specification dialog opens.
     */
    private data.Document2 transactionContext;
    /**
     * The parent activity's scanner; it may be null, and the barcode button and dialog are used
     * only when it uses a surface.
     */
    private ScannerBase scanState;
    /**
     * Created on first need and reused for every later keyboard request.
     */
    private FocusKeyboardTask focusTask;
    private LicenseManager licenseManager;
    /**
     * Setting-based item limit; a value of zero or less disables this check in addMerchandise.
     */
    private int maxItems;
    /**
     * True only when the type changes quantities, has limited quantities and is not virtual; it
     * forces available-only mode and hides the toggle menu.
     */
    private boolean changingQuantities;
    /**
     * When true, getFilterList adds "stan > 0".
     */
    private boolean showAvailableOnly;

    @Override
    public void onPause()
    {
        super.onPause();
        // Pairs with addObserver in onResume, so selection events are not handled while paused.
        document.removeObserver(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        document.addObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        emptyView.setText(R.string.empty_merchandise);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_package_96dp, 0, 0);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // onCreate has already rejected any activity that is not a TransactionActivity, so this
        // cast holds.
        TransactionActivity parentActivity = (TransactionActivity)getActivity();
        scanState = parentActivity.getScanner();
        // The barcode button appears only for surface scanners and is enabled only once the
        // scanner is ready.
        if (scanState != null && scanState.usesSurface()) {
            barcodeButton.setVisibility(View.VISIBLE);
            barcodeButton.setEnabled(scanState.isReady());

            PreviewDialogFragment dialog = (PreviewDialogFragment)
                    getChildFragmentManager().findFragmentByTag("dialog:barcode");
            // A barcode dialog that the fragment manager restored is given the current scanner as
            // its callback again.
            if (dialog != null)
                dialog.setCallback(scanState);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Checked first, because the next line casts the activity to a DocumentManagerProvider.
        if (!(getActivity() instanceof TransactionActivity))
            throw new IllegalStateException("This fragment must be a child of TransactionActivity");

        // The manager and the document are set before super.onCreate runs, so the superclass setup
        // already finds them.
        document = ((data.DocumentManager.DocumentManagerProvider)getActivity()).getDocumentManager();
        document.addObserver(this);
        licenseManager = LicenseManager.getInstance();
        transactionContext = document.getDocument();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected ArrayList<String> getFilterList(boolean pageQuery)
    {
        ArrayList<String> conditions = super.getFilterList(pageQuery);
        // Non-page queries get the superclass conditions unchanged; the additions below apply only
        // to the page query.
        if (!pageQuery)
            return conditions;

        // Dodanie warunków wyszukiwania towarów
        data.Notification payer = document.getPrimaryEntity();
        // Types that need an entity show nothing until one is chosen: the condition "0" is false
        // in SQLite, so no row matches.
        if (transactionContext.type.hasEntity() && payer == null) {
            // Nie można pokazać żadnego towaru, jeśli nie podano klienta, dostawcy lub
            // magazynu docelowego
            conditions.add("0");
            return conditions;
        } else if (!transactionContext.type.isWarehouseType() && transactionContext.type.hasEntity()) {
            // Dokumenty obrotu towarowego mogą mieć kontrahenta
            // Dodajemy warunki niedostępności produktu podanego u klienta
            data.Client client = (data.Client)payer;
            if (!TextUtils.isEmpty(client.id)) {
                String condition = "ido " + (client.restriction != 0 ? "IN" : "IS NULL OR ido NOT IN") +
                        " (SELECT idotowaru FROM ograniczenia WHERE idoklienta = " +
                        DatabaseUtils.sqlEscapeString(client.id) + ")";
                conditions.add(condition);
            }
        }

        // Dodatkowe warunki filtrowania
        switch (transactionContext.type) {
            case PO:
            case WO:
            case WPO:
                conditions.add("typ = 2");
                break;
            default:
                if (!settings.getServiceTypes().contains(transactionContext.type))
                    conditions.add("typ != 1");
                break;
        }

        if (showAvailableOnly)
            conditions.add("stan > 0");

        return conditions;
    }

    @Override
    protected data.FilterSpec[] getPredefinedFilters()
    {
        // Five fixed filters over towary columns, each labelled by its string resource.
        return new data.FilterSpec[] {
                new data.FilterSpec("towary", "stan", "0", 2, 1, R.string.filter_TOWARY_5),
                new data.FilterSpec("towary", "cenat", "0", 2, 1, R.string.filter_TOWARY_2),
                new data.FilterSpec("towary", "cena", "0", 0, 1, R.string.filter_TOWARY_3),
                new data.FilterSpec("towary", "promocja", "1", 0, 1, R.string.filter_TOWARY_1),
                new data.FilterSpec("towary", "vatstawka", "0", 0, 1, R.string.filter_TOWARY_4)
        };
    }

    @Override
    public void onAfterCreate(Bundle savedInstanceState)
    {
        super.onAfterCreate(savedInstanceState);

        changingQuantities = transactionContext.type.isChangingQuantities(settings) &&
                transactionContext.type.hasLimitedQuantities(settings) && !transactionContext.type.isVirtual();
        // When changingQuantities is true the stored preference is ignored and only stock above
        // zero is listed.
        showAvailableOnly = changingQuantities || contentManager.isShowAvailMerch();
        maxItems = settings.getMaxItems();

        // Only on first creation, not after a state restore, selling documents with
        // show-promotional on start with the promocja = 1 filter.
        if (savedInstanceState == null && transactionContext.type.isSellingType() &&
                settings.isShowPromotional())
            activeFilter = new data.FilterSpec("towary", "promocja", "1", 0, 1);
    }

    @Override
    public void onClick(View v)
    {
        // The barcode button opens the scanner dialog; every other view goes to the superclass
        // handler.
        if (v.getId() != R.id.barcode_button)
            super.onClick(v);
        else
            showBarcodeDialog();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // The hardware camera key opens the scanner; any other key is reported as unhandled.
        if (keyCode != KeyEvent.KEYCODE_CAMERA)
            return false;

        showBarcodeDialog();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {
        // Code 2 is the camera request made by showBarcodeDialog; every other code goes to the
        // superclass.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, results);
            return;
        }

        // When the permission is granted the dialog opens again. When it is denied, a snackbar
        // offers a Settings action that opens this app's details page.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            showBarcodeDialog();
        else {
            // Offer a shortcut to the application settings where the permission can be granted
            Snackbar noPermsSnackbar = Snackbar.make(rootView, R.string.toast_no_permission, Snackbar.LENGTH_LONG);
            noPermsSnackbar.setAction(R.string.button_settings, new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getContext().getPackageName(), null));
                    i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    // The settings screen is started only when some activity can resolve the
                    // intent.
                    if (IntentFactory.canResolveIntent(getContext(), i))
                        startActivity(i);
                }
            });
            noPermsSnackbar.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The new state is the inverse of the current check mark. It is saved through
        // contentManager, and the list reloads with scrollToEnd set.
        if (item.getItemId() != R.id.menu_item_show_available_merchandise)
            return super.onOptionsItemSelected(item);

        Analytics.getInstance().logEvent("filter_avail_merchandise", (Bundle) null);
        showAvailableOnly = !item.isChecked();
        scrollToEnd = true;
        item.setChecked(showAvailableOnly);
        contentManager.setShowAvailMerch(showAvailableOnly);
        reloadCursor(true);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu)
    {
        super.onPrepareActionMode(mode, menu);

        int selectedCount = adapter.getSelectedCount();
        // Show as single only
        menu.findItem(R.id.menu_item_details).setVisible(selectedCount == 1);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // The available-only toggle is left out when changingQuantities forces that mode.
        if (!changingQuantities) {
            inflater.inflate(R.menu.transaction_merchandise_menu, menu);
            menu
                .findItem(R.id.menu_item_show_available_merchandise)
                .setChecked(showAvailableOnly);
        }
    }

    @Override
    protected String getTableName()
    {
        return "towary";
    }

    @Override
    public void onItemHandled(RecyclerView list, RecyclerView.ViewHolder holder)
    {
        // In selection mode the selection helper consumes the click. Otherwise the row is marked
        // selected and added without scan data.
        if (selectionHelper.handleHolderClick(holder)) {
            return;
        }

        adapter.setSelectedId(holder.getItemId());

        addMerchandise(holder.getItemId(), null);
    }

    /**
     * Prepares the dialogs handled by this fragment when they are shown.
     *
     * @param dialog Instance of the dialog that has been shown
     */
    @Override
    public void onDialogShown(DialogFragment dialog)
    {
        switch (dialog.getTag())
        {
            case "dialog:specification":
                // The barcode dialog gets setUserVisibleHint(false) while a specification is open. onClose gives it
                // setUserVisibleHint(true) again.
                Fragment barcodeDialog = (BaseDialogFragment)
                        getChildFragmentManager().findFragmentByTag("dialog:barcode");
                if (barcodeDialog != null)
                    barcodeDialog.setUserVisibleHint(false);
                ((BaseDialogFragment)dialog).setCloseListener(this);
                break;
            case "dialog:extra-info":
                // The text comes from the "extraInfo" argument set in addMerchandise; the OK
                // button is dismissed in onButtonClick.
                String extraInfo = dialog.getArguments().getString("extraInfo");
                MessageDialog messageDialog = (MessageDialog)dialog;
                messageDialog.setTitleRes(R.string.title_info);
                messageDialog.setMessage(extraInfo);
                messageDialog.setDefaultButton(DialogInterface.BUTTON_POSITIVE);
                messageDialog.setPositiveTextRes(R.string.button_ok);
                messageDialog.setListener(this);
                messageDialog.setCloseable(false);
                break;
            case "dialog:barcode":
                PreviewDialogFragment previewDialog = (PreviewDialogFragment)dialog;
                // The dialog sends frames to the current scanner and can be cancelled with Back.
                previewDialog.setCallback(scanState);
                previewDialog.setCancelable(true);
                break;
            default:
                super.onDialogShown(dialog);
                break;
        }
    }

    @Override
    public void onClose(DialogFragment dialog)
    {
        switch (dialog.getTag())
        {
            case "dialog:specification":
                // After a specification closes, a still-open barcode dialog becomes visible again.
                // In constant scan mode nothing more is done, so scanning continues.
                Fragment scanDialog = getChildFragmentManager().findFragmentByTag("dialog:barcode");
                if (scanDialog != null) {
                    scanDialog.setUserVisibleHint(true);
                    if (scanState != null && scanState.getPrefs().mode == ScanMode.CONSTANT)
                        return;
                }

                // Otherwise, when the keep-input-method setting is on, the filter field gets focus
                // with its text selected. The keyboard is shown from a posted task, so the request
                // runs after the focus change.
                if (contentManager.isKeepInputMethod()) {
                    if (focusTask == null)
                        focusTask = new FocusKeyboardTask(filterEditText);
                    // Focus the control and select the text
                    filterEditText.requestFocus();
                    filterEditText.selectAll();
                    // Show the soft keyboard after the focus change
                    filterEditText.post(focusTask);
                }
                break;
        }
    }

    @Override
    public void onButtonClick(DialogFragment dialog, int which)
    {
        switch (dialog.getTag())
        {
            case "dialog:extra-info":
                // The extra-info dialog is not closeable, so its OK button is the way it is
                // dismissed.
                dialog.dismiss();
                break;
            default:
                super.onButtonClick(dialog, which);
                break;
        }
    }

    private void showBarcodeDialog()
    {
        // Returns quietly when there is no ready surface scanner, or when a barcode dialog is
        // already open. Without camera permission it only asks for it, and the result comes back
        // in onRequestPermissionsResult with code 2.
        if (scanState == null || !scanState.isReady() || !scanState.usesSurface())
            return;
        Fragment barcodeDialog = getChildFragmentManager().findFragmentByTag("dialog:barcode");
        if (barcodeDialog != null)
            return;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, 2);
            return;
        }
        DialogFragment dialog = new PreviewDialogFragment();
        dialog.show(getChildFragmentManager(), "dialog:barcode");
    }

    @Override
    public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu)
    {
        super.onCreateActionMode(mode, menu);
        mode.getMenuInflater().inflate(R.menu.transaction_merchandise_context_menu, menu);
        return true;
    }

    @Override
    public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item)
    {
        if (item.getItemId() != R.id.menu_item_details)
            return super.onActionItemClicked(mode, item);
        // Only one row can be selected here, because onPrepareActionMode shows this item for a
        // single selection.
        openDetails(adapter.getSelectedId());
        mode.finish();
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        TableCursorLoader loader = (TableCursorLoader)super.onCreateLoader(id, args);
        // The loader maps filter columns through MerchandiseFilter for this list.
        loader.setColumnMapping(new data.MerchandiseFilter(getContext()));
        return loader;
    }

    @Override
    public void onSelected(int event)
    {
        if (isDetached())
            return;
        // Only event 4 reloads the list; other events are ignored, and so is any event once the
        // fragment is detached.
        if (event == 4)
            reloadCursor(true);
    }

    private void addMerchandise(long merchandiseId, Bundle scanResult)
    {
        // A second specification dialog never opens while one is showing.
        if (getChildFragmentManager().findFragmentByTag("dialog:specification") != null)
            return;

        // Items cannot be added to a document with linked ids.
        if (transactionContext.hasLinkedIds()) {
            Snackbar.make(rootView, R.string.toast_document_linked, Snackbar.LENGTH_LONG).show();
            return;
        }

        data.Merchandise merchandise = db.findMerchandise(merchandiseId);
        if (merchandise == null)
            return;

        // Unless quick sale is on, a row already in the document does not count as a new item. For
        // example, with 5 items that include this row: 5 - 1 = 4, and 4 + 1 = 5 passes the
        // unlicensed limit of 5. With quick sale on, every add counts.
        int itemCount = !settings.isQuickSale() && transactionContext.containsItem(merchandise.rowId) ?
                transactionContext.itemCount() - 1 : transactionContext.itemCount();

        // Without a valid stored license a document holds at most 5 items.
        if (itemCount + 1 > 5 && !licenseManager.isStoredValid()) {
            Snackbar.make(rootView, R.string.toast_max_items, Snackbar.LENGTH_LONG).show();
            return;
        }
        if (maxItems > 0 && itemCount + 1 > maxItems) {
            Snackbar.make(rootView, R.string.toast_max_items, Snackbar.LENGTH_LONG).show();
            return;
        }
        if (merchandise.blocked) {
            Snackbar.make(rootView, R.string.toast_merchandise_locked, Snackbar.LENGTH_LONG).show();
            return;
        }
        if (transactionContext.type.isSellingType()) {
            data.Client recipient = document.getCustomer();
            if (recipient != null) {
                long permissionMask = merchandise.permits;
                // The customer must hold every permission bit of the item. For example, item mask
                // 0b0110 and customer 0b0100 give 0b0100, which is not the item mask, so the item
                // is refused. Without a customer nothing is checked.
                if ((recipient.permits & permissionMask) != permissionMask) {
                    Snackbar.make(rootView, R.string.toast_merchandise_no_permissions, Snackbar.LENGTH_LONG).show();
                    return;
                }
            }
        }

        String extraInfo = null;
        // If there is a column that contains special information about articles,
        // create a query that takes the value of this column defined in the configuration.
        String column = settings.getMerchMessageField();
        if (!TextUtils.isEmpty(column)) {
            try {
                // This may fail if the configured column does not exist
                String query = String.format(Locale.US,
                        "SELECT %s FROM towary WHERE rowid = %d",
                        column, merchandiseId);
                extraInfo = db.queryString(query);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }

        // The type picks the dialog: quantity-based first, then deposit, else price. All three
        // share the specification tag and receive the scan bundle, which may be null, as
        // arguments.
        if (transactionContext.type.isQuantityBased()) {
            SpecQuantityDialog dialog = new SpecQuantityDialog();
            dialog.setCloseable(true);
            dialog.setMerchandise(merchandise);
            dialog.setArguments(scanResult);
            dialog.show(getChildFragmentManager(), "dialog:specification");
        } else if (transactionContext.type.isDepositType()) {
            SpecDepositDialog dialog = new SpecDepositDialog();
            dialog.setCloseable(true);
            dialog.setMerchandise(merchandise);
            dialog.setArguments(scanResult);
            dialog.show(getChildFragmentManager(), "dialog:specification");
        } else {
            SpecPriceDialog dialog = new SpecPriceDialog();
            dialog.setCloseable(true);
            dialog.setMerchandise(merchandise);
            dialog.setArguments(scanResult);
            dialog.show(getChildFragmentManager(), "dialog:specification");
        }

        // The extra information opens as a separate dialog next to the specification.
        if (!TextUtils.isEmpty(extraInfo)) {
            Bundle arguments = new Bundle(1);
            arguments.putString("extraInfo", extraInfo);

            MessageDialog dialog = new MessageDialog();
            dialog.setArguments(arguments);
            dialog.show(getChildFragmentManager(), "dialog:extra-info");
        }
    }

    private void openDetails(long merchandiseId)
    {
        // Long.MIN_VALUE is treated as no selected row.
        if (merchandiseId == Long.MIN_VALUE)
            return;

        // A fragment that is not added has no context to build the intent from.
        if (!isAdded())
            return;

        Bundle arguments = new Bundle(1);
        arguments.putLong("esale:ID", merchandiseId);

        Intent intent = new Intent(getContext(), DetailsActivity.class);
        // The id bundle travels under the DATA extra, with DETAILS set to 6.
        intent.putExtra("com.mayer.esale2.extra.DETAILS", 6)
                .putExtra("com.mayer.esale2.extra.DATA", arguments);
        startActivity(intent);
    }

    @Override
    public void onResult(String result, BarcodeFormat format, Bundle scanResult)
    {
        // Close the barcode dialog unless the scanner works in constant mode
        PreviewDialogFragment barcodeDialog = (PreviewDialogFragment)getChildFragmentManager().
                findFragmentByTag("dialog:barcode");
        // In constant scan mode the dialog stays open so scanning can go on.
        if (barcodeDialog != null && scanState.getPrefs().mode != ScanMode.CONSTANT)
            barcodeDialog.dismiss();

        long[] itemIds;
        // Get the parsed PLU (price look-up) code
        String plu = scanResult != null && scanResult.containsKey("plu") ?
                scanResult.getString("plu") : result;

        Cursor cursor = null;
        try {
            // Create the base of the SQL statement
            StringBuilder select = new StringBuilder(60);
            select.append("SELECT _id FROM towary_list WHERE barkod = ?");

            // Adds the conditions
            ArrayList<String> conditions = getFilterList(true);
            // The current page conditions also apply to scans. The user's available-only choice is
            // dropped, so items out of stock are still found, but stock filtering forced by
            // changingQuantities is kept.
            if (conditions != null) {
                if (showAvailableOnly && !changingQuantities)
                    conditions.remove("stan > 0");
                for (String condition : conditions) {
                    select.append(" AND ");
                    select.append('(').append(condition).append(')');
                }
            }

            // Retrieve the list of identifiers matched by the filter
            cursor = db.rawQuery(select, new String[] { plu });
            int count = cursor.getCount();
            if (count > 0) {
                itemIds = new long[count];
                while (cursor.moveToNext()) {
                    // After moveToNext, positions run from 0 to count - 1, matching the array
                    // indexes.
                    itemIds[cursor.getPosition()] = cursor.getLong(0);
                }
            } else {
                itemIds = null;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // Additional barcodes are searched only when the main barcode matched nothing, and without
        // the list conditions. Here itemIds becomes an empty array, never null, so the length
        // checks below hold.
        if (itemIds == null) try {
            // Not found by the main barcode, look it up among the additional barcodes
            cursor = db.rawQuery(
                "SELECT uidtowaru FROM barkody_list WHERE barkod1 = ?",
                new String[] { plu }
            );
            itemIds = new long[cursor.getCount()];
            while (cursor.moveToNext()) {
                itemIds[cursor.getPosition()] = cursor.getLong(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // Success feedback plays when at least one item matched.
        scanState.playFeedback(itemIds.length > 0);

        // Now manage the data obtained as a result of the earlier query
        switch (itemIds.length) {
            case 0:
                // Notify the user that the product could not be found
                Toaster.makeText(getContext(), R.string.toast_merchandise_not_found, Toast.LENGTH_LONG).show();
                break;
            case 1:
                Bundle bundle = new Bundle(3);
                // The scanner's configured action goes with the item. The full scan bundle is
                // copied when present; otherwise only the PLU is added.
                bundle.putSerializable("action", scanState.getPrefs().action);
                if (scanResult == null)
                    bundle.putString("plu", plu);
                else
                    bundle.putAll(scanResult);
                // If a single item was found, add it to the transaction
                addMerchandise(itemIds[0], bundle);
                break;
            default:
                // Close the barcode dialog
                if (barcodeDialog != null)
                    barcodeDialog.dismiss();
                // If more than one then apply the filter to the adapter and display
                filterEditText.setText(null);
                // Create the subject of the filter and trigger the filtering
                StringBuilder intersection = new StringBuilder(60);
                for (long itemId : itemIds) {
                    if (intersection.length() > 0)
                        intersection.append(", ");
                    intersection.append(itemId);
                }
                applyFilter(new data.FilterSpec(getTableName(), "_id", intersection.toString(),
                        0, -1), false);
                break;
        }
    }

    @Override
    public boolean canHandleItem(RecyclerView v, RecyclerView.ViewHolder child)
    {
        // A long press that starts or extends selection also marks the row as the selected one.
        if (selectionHelper.handleHolderLongClick(child)) {
            adapter.setSelectedId(child.getItemId());
            return true;
        }
        return false;
    }

    /**
     * These key callbacks are never handled; only onKeyUp acts, on the camera key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { return false; }
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) { return false; }
    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) { return false; }

    /**
     * Shows the soft keyboard for a view when run. A weak reference keeps the posted task from
     * holding the view alive, and the keyboard appears only if the input manager reports the view
     * as active. The constructor rejects a null view.
     */
    private static final class FocusKeyboardTask implements Runnable
    {
        private InputMethodManager inputManager;
        private WeakReference<View> targetView;

        public FocusKeyboardTask(View targetView)
        {
            if (targetView == null)
                throw new IllegalArgumentException("View is null");
            Context context = targetView.getContext();
            inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            this.targetView = new WeakReference<>(targetView);
        }

        @Override
        public void run()
        {
            View view = targetView.get();
            if (view == null) {
                return;
            }
            if (inputManager != null && inputManager.isActive(view)) {
                inputManager.showSoftInput(view, 0);
            }
        }
    }
}
