/*
 * Drives the documents, history and accounts modules through MainActivity under Robolectric, with
 * setUp seeding two clients and one product, T1. save() builds a document with one T1 item and
 * stores it, so each saved document also gives a history row. Each test opens a module, acts on
 * its rows through clicks, the long-press selection menu or a dialog, and then checks the database
 * tables, the started intent or the page shown in DetailsActivity.
 */
package ui2;

import static ui2.Screens.texts;
import static ui2.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import activities.DetailsActivity;
import activities.MainActivity;
import activities.TransactionActivity;

import com.mayer.esale2.R;

import content.ProfileSettings;
import data.AppDatabase;
import data.Document2;
import data.DocumentItem;
import data.DocumentType;
import data.LocationRecord;
import data.PaymentType;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The documents, history and accounts modules, reached from the start screen, and their detail
 * screens. Documents are stored through AppDatabase.saveDocument, as the editor stores them.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentsModuleTest {

    private Context context;
    private AppDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = AppDatabase.getInstance();
        db.openDefault(context);
        // K1 is the client and K2, with rola 4, the payer of every document save() writes.
        db.execute("INSERT INTO klienci (id, skrot, nazwa1, rola) VALUES (?, ?, ?, ?)", "K1", "ACME", "Acme Trading", 1);
        db.execute("INSERT INTO klienci (id, skrot, nazwa1, rola) VALUES (?, ?, ?, ?)", "K2", "BETA", "Beta Foods", 4);
        // T1 costs 2.5 with vatstawka 23, the figures the totals set in save() agree with.
        db.execute("INSERT INTO towary (id, skrot, nazwa, stan, cena, vatstawka) VALUES (?, ?, ?, ?, ?, ?)",
            "T1", "APL", "Apple juice", 50, 2.5, 23);
    }

    /**
     * Writes a document of the given type and id for client K1 and payer K2 with one T1 item at
     * quantity 2. It returns saveDocument's result, which the tests use as the dokumenty _id. The
     * totals are set, not summed: 2 × 2.5 = 5.0 net, 23% of 5.0 = 1.15 VAT, 5.0 + 1.15 = 6.15
     * gross. flags is stored as given, and the suspend test passes 8.
     */
    private long save(DocumentType type, String id, boolean gross, int flags) {
        final Document2 document = new Document2();
        document.flags = flags;
        document.type = type;
        document.id = id;
        document.clientId = "K1";
        document.payerId = "K2";
        document.paymentType = PaymentType.G;
        document.priceNumber = 0;
        document.grossPricing = gross;
        document.net = 5.0;
        document.vat = 1.15;
        document.gross = 6.15;
        // The item is built from T1 as read from the database, so the row inserted in setUp must
        // exist.
        final DocumentItem item = new DocumentItem(document, db.findMerchandiseById("T1"));
        item.quantity = 2;
        document.getItems().add(item);
        return db.saveDocument(document, new ProfileSettings(context));
    }

    /** Opens a module from the start screen and waits for its list to hold count rows. */
    private FilterableListFragment module(MainActivity activity, int item, final int count) throws Exception {
        assertTrue(activity.openModule(null, item));
        // Idling runs the fragment transaction, so the module exists under fragment:module.
        shadowOf(Looper.getMainLooper()).idle();
        final FilterableListFragment list = (FilterableListFragment) activity.getSupportFragmentManager()
            .findFragmentByTag("fragment:module");
        waitFor(() -> list.adapter.getItemCount() == count);
        // A measure and layout pass is needed before view holders can be found by position.
        list.recyclerView.measure(0, 0);
        list.recyclerView.layout(0, 0, 480, 800);
        return list;
    }

    /** Long-presses the first row and runs an item of the selection menu. */
    private static void selectFirstAndRun(FilterableListFragment list, int menuItem) {
        // The long press starts the selection mode with the first row selected, so getActionMode
        // below is not null.
        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // Runs the menu item as if tapped; idling then lets any dialog or reload it posts go
        // through.
        list.selectionHelper.getActionMode().getMenu().performIdentifierAction(menuItem, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm(Fragment list, String tag) {
        // Clicks button1 in the view of the dialog found under tag in the list's child manager,
        // then idles so its action runs.
        list.getChildFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void documentListShowsSavedDocumentsAndFiltersThem() throws Exception {
        // ZA/1 is priced net and ZA/2 gross.
        save(DocumentType.ZA, "ZA/1", false, 0);
        save(DocumentType.ZA, "ZA/2", true, 0);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final FilterableListFragment list = module(activity, R.id.menu_item_modules_documents, 2);

        // the second predefined filter keeps the documents priced gross
        list.applyFilter(list.getPredefinedFilters()[1]);
        // Only ZA/2 remains, identified by its _id.
        waitFor(() -> list.adapter.getItemCount() == 1);
        assertEquals(db.queryLong("SELECT _id FROM dokumenty WHERE id = ?", "ZA/2"), list.adapter.getItemId(0));
    }

    @Test
    public void removeDeletesTheDocumentAndItsRows() throws Exception {
        save(DocumentType.ZA, "ZA/1", false, 0);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final FilterableListFragment list = module(activity, R.id.menu_item_modules_documents, 1);

        selectFirstAndRun(list, R.id.menu_item_remove);
        // Nothing is deleted until the remove dialog is confirmed.
        confirm(list, "dialog:remove");

        // Every row of the document is gone from dokumenty, pozycje and historia.
        assertEquals(0, db.queryInt("SELECT count(*) FROM dokumenty"));
        assertEquals(0, db.queryInt("SELECT count(*) FROM pozycje"));
        assertEquals(0, db.queryInt("SELECT count(*) FROM historia"));
        waitFor(() -> list.adapter.getItemCount() == 0);
    }

    @Test
    public void suspendSetsAndClearsTheFlag() throws Exception {
        // saved suspended: the action resumes it, the next one suspends it again
        final long id = save(DocumentType.ZA, "ZA/1", false, 8);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final FilterableListFragment list = module(activity, R.id.menu_item_modules_documents, 1);

        // The first action turns flagi from 8 into 0.
        selectFirstAndRun(list, R.id.menu_item_suspend);
        assertEquals(0, db.queryInt("SELECT flagi FROM dokumenty WHERE _id = ?", id));
        // Waiting for the list to reload makes the second long press select the updated row.
        waitFor(() -> list.adapter.getItemCount() == 1);
        selectFirstAndRun(list, R.id.menu_item_suspend);
        // The second action sets flagi back to 8.
        assertEquals(8, db.queryInt("SELECT flagi FROM dokumenty WHERE _id = ?", id));
    }

    @Test
    public void realizationOffersOnlyTheAllowedTypes() throws Exception {
        // the demo edition has no licence limit, so the profile decides: FK, PR and DD may
        // realize an order, DD is not an enabled document type
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit()
            .putInt("order-realization", 1).putString("document-types", "ZA, FK, PR").commit();
        final long id = save(DocumentType.ZA, "ZA/1", false, 0);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final FilterableListFragment list = module(activity, R.id.menu_item_modules_documents, 1);

        selectFirstAndRun(list, R.id.menu_item_realize);
        final Fragment dialog = list.getChildFragmentManager().findFragmentByTag("dialog:realize");
        final Spinner types = (Spinner) dialog.getView().findViewById(R.id.cmbRealizationType);
        // Exactly FK and PR, in that order, though the profile string has spaces after its commas.
        assertEquals(2, types.getAdapter().getCount());
        assertEquals(DocumentType.FK, types.getAdapter().getItem(0));
        assertEquals(DocumentType.PR, types.getAdapter().getItem(1));

        // Confirming starts a TransactionActivity whose TEMPLATE_ID is the ZA document's _id.
        confirm(list, "dialog:realize");
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getLongExtra("com.mayer.esale2.extra.TEMPLATE_ID", -1));
    }

    @Test
    public void detailsShowTheDocumentsPartiesValuesAndItems() throws Exception {
        final long id = save(DocumentType.FK, "FK/7", false, 0);
        final Bundle data = new Bundle();
        data.putLong("esale:ID", id);
        data.putSerializable("esale:OBJECT", DocumentType.FK);
        // DETAILS 2, with the _id and type FK in the bundle, opens the document card together with
        // its items page.
        final Intent intent = new Intent(context, DetailsActivity.class)
            .putExtra("com.mayer.esale2.extra.DETAILS", 2)
            .putExtra("com.mayer.esale2.extra.DATA", data);
        final DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        DocumentDetailsFragment card = null;
        ItemsFragment items = null;
        // Both pages are attached to the one activity, and each is found by its class.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DocumentDetailsFragment) card = (DocumentDetailsFragment) f;
            if (f instanceof ItemsFragment) items = (ItemsFragment) f;
        }
        assertNotNull(card);
        final ArrayList<String> shown = texts(card.getView(), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("FK/7"));
        assertTrue(shown.toString(), shown.contains("Acme Trading"));
        assertTrue(shown.toString(), shown.contains("Beta Foods"));
        boolean gross = false;
        // The gross 6.15 is matched by prefix, so further digits or a currency after it are still
        // accepted.
        for (String s : shown) gross |= s.startsWith("6.15");
        assertTrue(shown.toString(), gross);

        // Copied into a final local so the lambda below can read it.
        final ItemsFragment rows = items;
        assertNotNull(rows);
        // The one T1 item save() wrote.
        waitFor(() -> rows.adapter.getItemCount() == 1);
    }

    @Test
    public void historyListsRowsAndCreatesADocumentFromOne() throws Exception {
        // ZA is the only enabled type, so creating from history uses it with no choice offered.
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit()
            .putString("document-types", "ZA").commit();
        save(DocumentType.FK, "FK/1", false, 0);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // save() of FK/1 gives exactly one history row.
        final FilterableListFragment list = module(activity, R.id.menu_item_modules_history, 1);

        selectFirstAndRun(list, R.id.menu_item_create_document);
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(DocumentType.ZA, started.getSerializableExtra("com.mayer.esale2.extra.DOCUMENT_TYPE"));
        assertEquals("K1", started.getStringExtra("com.mayer.esale2.extra.ENTITY_ID"));
        // The history record is passed as a parcelable whose title is the source document's id.
        final LocationRecord history = started.getParcelableExtra("com.mayer.esale2.extra.DOCUMENT_HISTORY");
        assertEquals("FK/1", history.title);
    }

    @Test
    public void historyDetailsListTheItemsOfTheTappedRow() throws Exception {
        save(DocumentType.FK, "FK/1", false, 0);
        save(DocumentType.FK, "FK/2", false, 0);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final FilterableListFragment list = module(activity, R.id.menu_item_modules_history, 2);

        // Tapping a row starts its details with DETAILS 3.
        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        final Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(3, details.getIntExtra("com.mayer.esale2.extra.DETAILS", -1));
        final DetailsActivity card = Robolectric.buildActivity(DetailsActivity.class, details).setup().get();
        HistoryItemsFragment items = null;
        for (Fragment f : card.getSupportFragmentManager().getFragments())
            if (f instanceof HistoryItemsFragment) items = (HistoryItemsFragment) f;
        final HistoryItemsFragment rows = items;
        assertNotNull(rows);
        // Each saved document has one item, so the tapped row's page lists exactly one.
        waitFor(() -> rows.adapter.getItemCount() == 1);
    }

    @Test
    public void accountsListReceivablesAndTheCardShowsOne() throws Exception {
        // Two receivables: 120.5 due from K1 and 30 from K2.
        db.execute("INSERT INTO rozrachunki (iderp, idklienta, iddokumentu, typ, dozaplaty) VALUES (?, ?, ?, ?, ?)",
            "E-100", "K1", "FV/1", "FK", 120.5);
        db.execute("INSERT INTO rozrachunki (iderp, idklienta, iddokumentu, typ, dozaplaty) VALUES (?, ?, ?, ?, ?)",
            "E-101", "K2", "FV/2", "FK", 30);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final FilterableListFragment list = module(activity, R.id.menu_item_modules_accounts, 2);

        selectFirstAndRun(list, R.id.menu_item_details);
        final Intent details = shadowOf(activity).getNextStartedActivity();
        // DETAILS 7 opens the settlement card.
        assertEquals(7, details.getIntExtra("com.mayer.esale2.extra.DETAILS", -1));
        final DetailsActivity card = Robolectric.buildActivity(DetailsActivity.class, details).setup().get();
        SettlementCardFragment settlement = null;
        for (Fragment f : card.getSupportFragmentManager().getFragments())
            if (f instanceof SettlementCardFragment) settlement = (SettlementCardFragment) f;
        assertNotNull(settlement);
        final ArrayList<String> shown = texts(settlement.getView(), new ArrayList<String>());
        // The expected iderp is read through the adapter's first _id instead of being assumed,
        // since the list order decides which receivable comes first.
        final String erpId = db.queryString("SELECT iderp FROM rozrachunki WHERE _id = ?", list.adapter.getItemId(0));
        assertTrue(shown.toString(), shown.contains(erpId));
    }

    @Test
    public void tappingAReceivableStartsACashDocumentForIt() throws Exception {
        db.execute("INSERT INTO rozrachunki (iderp, idklienta, iddokumentu, typ, dozaplaty) VALUES (?, ?, ?, ?, ?)",
            "E-100", "K1", "FV/1", "FK", 120.5);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final FilterableListFragment list = module(activity, R.id.menu_item_modules_accounts, 1);

        // Tapping the row shows a dialog, which confirm() then accepts.
        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirm(list, "dialog:transaction");
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionActivity.class.getName(), started.getComponent().getClassName());
        // a positive amount due is paid in: KP
        assertEquals(DocumentType.KP, started.getSerializableExtra("com.mayer.esale2.extra.DOCUMENT_TYPE"));
        assertEquals("K1", started.getStringExtra("com.mayer.esale2.extra.ENTITY_ID"));
        // ACCOUNT_ID is the tapped receivable's _id.
        assertEquals(list.adapter.getItemId(0), started.getLongExtra("com.mayer.esale2.extra.ACCOUNT_ID", -1));
    }
}
