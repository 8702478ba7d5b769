package activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import app.ThemedActivity;
import app.adapter.FragmentTabAdapter;
import app.scanner.ScannerBase;
import app.scanner.ScannerFactory;

import com.mayer.esale2.R;

import content.SettingsStore;

import data.AppDatabase;
import data.Document2;
import data.DocumentManager;
import data.DocumentType;
import data.LocationRecord;

import ui.dialog.DialogListener;
import ui.dialog.MessageDialog;

import ui2.PromotionsFragment;
import ui2.SettlementsFragment;
import ui2.TransactionHeaderFragment;
import ui2.TransactionItemsFragment;
import ui2.TransactionMerchandiseFragment;

/**
 * Document editor. Holds the DocumentManager of one document and shows its pages as tabs: the
 * header always, items and merchandise for value documents, promotions for selling documents and
 * settlements for cash documents with transactions. Saving returns RESULT_OK with the document
 * type and the rowids of the stored documents.
 */
public final class TransactionActivity extends ThemedActivity implements
        DocumentManager.DocumentManagerProvider, DialogListener
{
    private DocumentManager manager;
    private ScannerBase scanner;
    private boolean valid;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The pages ask for the manager while super.onCreate restores them, so the document is
        // set up first. A recreated editor continues from the recovery file written in onPause.
        manager = new DocumentManager(this);
        final Intent intent = getIntent();
        if (savedInstanceState != null || intent.getBooleanExtra("com.mayer.esale2.extra.DOCUMENT_RECOVERY", false)) {
            manager.recoverDocument();
        } else if (intent.hasExtra("com.mayer.esale2.extra.DOCUMENT_ID")) {
            manager.loadDocument(intent.getLongExtra("com.mayer.esale2.extra.DOCUMENT_ID", -1L));
        } else if (intent.hasExtra("com.mayer.esale2.extra.TEMPLATE_ID")) {
            manager.realizeDocument(intent.getLongExtra("com.mayer.esale2.extra.TEMPLATE_ID", -1L),
                    (DocumentType) intent.getSerializableExtra("com.mayer.esale2.extra.DOCUMENT_TYPE"),
                    intent.getIntExtra("com.mayer.esale2.extra.TEMPLATE_PRICE_NUM", 0));
        } else {
            manager.startDocument((DocumentType) intent.getSerializableExtra("com.mayer.esale2.extra.DOCUMENT_TYPE"),
                    intent.getStringExtra("com.mayer.esale2.extra.ENTITY_ID"),
                    intent.getLongExtra("com.mayer.esale2.extra.ACCOUNT_ID", -1L));
            final LocationRecord history = intent.getParcelableExtra("com.mayer.esale2.extra.DOCUMENT_HISTORY");
            if (history != null)
                manager.reloadItems(history);
        }
        // The scanner set in the barcode settings; the merchandise page, attached from here on,
        // takes its results.
        scanner = ScannerFactory.create(this, new SettingsStore(this).getBarcodeSettings());
        super.onCreate(savedInstanceState);
        if (manager.getDocument() == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_transaction);

        final Document2 document = manager.getDocument();
        final DocumentType type = document.type;
        setTitle(type.getName(getResources()));

        final FragmentTabAdapter adapter = new FragmentTabAdapter(this, getSupportFragmentManager());
        adapter.addTab(TransactionHeaderFragment.class, 0, R.string.tab_header, 0);
        if (type.isValueType()) {
            adapter.addTab(TransactionItemsFragment.class, 0, R.string.tab_items, 0);
            adapter.addTab(TransactionMerchandiseFragment.class, 0, R.string.tab_merchandise, 0);
        }
        if (type.isSellingType())
            adapter.addTab(PromotionsFragment.class, 0, R.string.tab_promotions, 0);
        if (type.isCashType() && type.hasTransactions())
            adapter.addTab(SettlementsFragment.class, 0, R.string.tab_settlements, 0);

        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setOffscreenPageLimit(adapter.getCount());
        pager.setAdapter(adapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        validateDocument();
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);
        if (scanner != null && fragment instanceof ScannerBase.ResultListener)
            scanner.setListener((ScannerBase.ResultListener) fragment);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A camera scanner scans only while its preview dialog is shown; the dialog enables it.
        if (scanner != null && !scanner.usesSurface())
            scanner.setEnabled(true);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (scanner != null)
            scanner.release();
    }

    /**
     * A key-wedge scanner gets the keys before the pages.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (scanner != null && scanner.isKeyCallback() && scanner.isEnabled() &&
                event.dispatch((KeyEvent.Callback) scanner, null, null))
            return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (scanner != null)
            scanner.setEnabled(false);
        // An unsaved document survives in the recovery file.
        if (!isFinishing())
            manager.saveRecovery();
    }

    @Override
    public DocumentManager getDocumentManager()
    {
        return manager;
    }

    /**
     * Returns the barcode scanner of the editor, or null when none is set up.
     */
    public ScannerBase getScanner()
    {
        return scanner;
    }

    /**
     * Checks whether the document can be stored and updates the save action. A document whose
     * type has an entity needs a counterparty or a custom client.
     */
    public void validateDocument()
    {
        final Document2 document = manager.getDocument();
        valid = !document.type.hasEntity() || manager.getPrimaryEntity() != null ||
                document.isClientIdWrapped();
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.transaction_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        menu.findItem(R.id.menu_item_save).setEnabled(valid);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_item_save) {
            saveDocument();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        if (getSupportFragmentManager().findFragmentByTag("dialog:cancel") == null)
            new MessageDialog().show(getSupportFragmentManager(), "dialog:cancel");
    }

    /**
     * Stores the document (split into its parts), removes the realized order when asked, drops
     * the recovery file and returns the rowids.
     */
    private void saveDocument()
    {
        validateDocument();
        if (!valid)
            return;
        final Document2 document = manager.getDocument();
        final AppDatabase database = manager.getDatabase();
        final Document2[] documents = manager.splitDocument(document);
        final long[] ids = new long[documents != null ? documents.length : 0];
        for (int i = 0; i < ids.length; i++)
            ids[i] = database.saveDocument(documents[i], manager.getSettings());
        final Intent intent = getIntent();
        if (intent.getBooleanExtra("com.mayer.esale2.extra.TEMPLATE_REMOVE", false))
            database.deleteDocument(intent.getLongExtra("com.mayer.esale2.extra.TEMPLATE_ID", -1L),
                    manager.getSettings());
        database.notifyTableChanged("dokumenty");
        manager.deleteRecovery();

        final Intent result = new Intent();
        result.putExtra("com.mayer.esale2.extra.DOCUMENT_TYPE", document.type)
                .putExtra("com.mayer.esale2.extra.ROWID", ids);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onDialogShown(DialogFragment dialog)
    {
        if ("dialog:cancel".equals(dialog.getTag())) {
            final MessageDialog d = (MessageDialog) dialog;
            d.setTitleRes(R.string.title_question);
            d.setMessageRes(R.string.message_document_cancel);
            d.setPositiveTextRes(R.string.button_yes);
            d.setNegativeTextRes(R.string.button_no);
            d.setListener(this);
        }
    }

    @Override
    public void onButtonClick(DialogFragment dialog, int which)
    {
        dialog.dismiss();
        if ("dialog:cancel".equals(dialog.getTag()) && which == DialogInterface.BUTTON_POSITIVE) {
            manager.deleteRecovery();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id)
    {
    }
}
