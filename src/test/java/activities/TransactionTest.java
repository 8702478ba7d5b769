/*
 * Robolectric tests of the document editor activity. Each test seeds the database singleton with
 * client K1 and items T1 to T6, then opens TransactionActivity with extras that name a new
 * document type, a stored document, a template or a recovery. It drives the editor's tabs and
 * dialogs, saves through the menu, and checks the rows written to dokumenty, pozycje, towary and
 * related tables. Every UI action is followed by idle(), which repeatedly idles the main looper
 * with short sleeps so work on other threads can post back. Lists are measured and laid out by
 * hand before a row is tapped, because findViewHolderForAdapterPosition only finds holders of
 * laid-out rows.
 */
package activities;

import static ui2.Screens.field;
import static ui2.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import com.mayer.esale2.R;

import data.AppDatabase;
import data.DocumentType;
import data.HistoryEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ui2.TransactionItemsFragment;
import ui2.TransactionMerchandiseFragment;

/**
 * The document editor: new documents get items through the merchandise tab and its dialogs and
 * are saved; stored ones are edited; the demo edition's line cap, realization and recovery.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionTest {

    private AppDatabase db;

    @Before
    public void setUp() {
        // openDefault runs before every test. Items T1 to T6 get stock 5, net prices 10, 20, up to
        // 60, and VAT 23.
        db = AppDatabase.getInstance();
        db.openDefault(RuntimeEnvironment.getApplication());
        db.execute("INSERT INTO klienci (id, skrot, nazwa1, rola) VALUES (?, ?, ?, ?)", "K1", "ACME", "Acme Trading", 1);
        for (int i = 1; i <= 6; i++)
            db.execute("INSERT INTO towary (id, skrot, nazwa, stan, stanogolny, cena, vatstawka) VALUES (?, ?, ?, ?, ?, ?, ?)",
                "T" + i, "ITEM" + i, "Item " + i, 5, 5, 10 * i, 23);
    }

    private static void idle() throws Exception {
        // Thirty rounds of an idle plus a 5 ms sleep, about 150 ms in all, give background work
        // time to finish and post its results.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static ActivityController<TransactionActivity> editor(Intent extras) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransactionActivity.class).putExtras(extras);
        // The controller itself is returned, so a test can pause the activity later.
        return Robolectric.buildActivity(TransactionActivity.class, intent).setup();
    }

    private static Intent newDocument(DocumentType type) {
        return new Intent().putExtra("com.mayer.esale2.extra.DOCUMENT_TYPE", type)
            .putExtra("com.mayer.esale2.extra.ENTITY_ID", "K1");
    }

    private static <T extends Fragment> T page(Activity activity, Class<T> type) {
        // Returns the first top-level fragment of the requested class, or null when none is
        // attached.
        for (Fragment f : ((TransactionActivity) activity).getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** Taps a row of a tab's list; returns the item dialog it opens. */
    private static DialogFragment openItem(Fragment tab, int position) throws Exception {
        final RecyclerView rows = (RecyclerView) tab.getView().findViewById(R.id.list);
        // Waits up to 100 idle() rounds for the adapter to hold the row. A list that never fills
        // falls through, and the lookup below then throws.
        for (int i = 0; i < 100 && (rows.getAdapter() == null || rows.getAdapter().getItemCount() <= position); i++)
            idle();
        rows.measure(0, 0);
        // A 480x2000 layout is tall enough for every row the tests tap to get a holder.
        rows.layout(0, 0, 480, 2000);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        return (DialogFragment) tab.getChildFragmentManager().findFragmentByTag("dialog:specification");
    }

    /** Taps a row of a tab's list and answers the item dialog with a quantity; returns the dialog. */
    private static DialogFragment enterQuantity(Fragment tab, int position, String quantity) throws Exception {
        final DialogFragment dialog = openItem(tab, position);
        // No dialog means the editor refused the tap, and null is passed on.
        // demoEditionStopsTheSixthLine checks for exactly this.
        if (dialog == null) return null;
        ((EditText) dialog.getDialog().findViewById(R.id.quantity)).setText(quantity);
        ((Toolbar) dialog.getDialog().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_save, 0);
        idle();
        return dialog;
    }

    private static void save(TransactionActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
        idle();
    }

    @Test
    public void newInvoiceGetsItemsAndIsSavedWithNumberValuesAndStock() throws Exception {
        // ENTITY_ID K1 makes K1 the client of the new FK.
        final TransactionActivity activity = editor(newDocument(DocumentType.FK)).get();
        final TransactionMerchandiseFragment merchandise = page(activity, TransactionMerchandiseFragment.class);
        enterQuantity(merchandise, 0, "2");
        enterQuantity(merchandise, 1, "1");
        save(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        final Intent result = shadowOf(activity).getResultIntent();
        assertEquals(DocumentType.FK, result.getSerializableExtra("com.mayer.esale2.extra.DOCUMENT_TYPE"));
        final long id = result.getLongArrayExtra("com.mayer.esale2.extra.ROWID")[0];
        assertEquals("K1", db.queryString("SELECT idklienta FROM dokumenty WHERE _id = ?", id));
        assertEquals(1, db.queryLong("SELECT numer FROM dokumenty WHERE _id = ?", id));
        // The first document of its type gets number 1, and its id starts with FK/1/.
        assertTrue(db.queryString("SELECT id FROM dokumenty WHERE _id = ?", id).startsWith("FK/1/"));
        // Net 40 is 2 × 10 for T1 plus 1 × 20 for T2. Gross 49.2 is 40 × 1.23 at 23 percent VAT.
        assertEquals(40.0, Double.parseDouble(db.queryString("SELECT netto FROM dokumenty WHERE _id = ?", id)), 0.001);
        assertEquals(49.2, Double.parseDouble(db.queryString("SELECT brutto FROM dokumenty WHERE _id = ?", id)), 0.001);
        assertEquals(2, db.queryLong("SELECT COUNT(*) FROM pozycje WHERE uiddokumentu = ?", id));
        // T1's stock drops from 5 to 3 by the two units sold.
        assertEquals(3, db.queryLong("SELECT stan FROM towary WHERE id = 'T1'"));
    }

    @Test
    public void storedInvoiceIsEditedAndSavedAgain() throws Exception {
        TransactionActivity activity = editor(newDocument(DocumentType.FK)).get();
        enterQuantity(page(activity, TransactionMerchandiseFragment.class), 0, "2");
        save(activity);
        final long id = shadowOf(activity).getResultIntent().getLongArrayExtra("com.mayer.esale2.extra.ROWID")[0];

        // The stored document is reopened by row id, and its lines appear on the items tab, where
        // row 0 is the T1 line.
        activity = editor(new Intent().putExtra("com.mayer.esale2.extra.DOCUMENT_ID", id)).get();
        enterQuantity(page(activity, TransactionItemsFragment.class), 0, "4");
        save(activity);

        final long saved = shadowOf(activity).getResultIntent().getLongArrayExtra("com.mayer.esale2.extra.ROWID")[0];
        assertEquals(4, db.queryLong("SELECT ilosc FROM pozycje WHERE uiddokumentu = ?", saved));
        // Saving the edit leaves one document, with quantity 4, and T1's stock at 5 - 4 = 1.
        assertEquals(1, db.queryLong("SELECT COUNT(*) FROM dokumenty"));
        assertEquals(1, db.queryLong("SELECT stan FROM towary WHERE id = 'T1'"));
    }

    @Test
    public void quantitiesTheDialogRefusesAddNoLine() throws Exception {
        final TransactionActivity activity = editor(newDocument(DocumentType.FK)).get();
        // more than the stock, then nothing: the dialog stays open and no line is added
        final DialogFragment dialog = enterQuantity(page(activity, TransactionMerchandiseFragment.class), 0, "9");
        assertTrue(dialog.getDialog().isShowing());
        ((EditText) dialog.getDialog().findViewById(R.id.quantity)).setText("0");
        ((Toolbar) dialog.getDialog().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_save, 0);
        idle();
        assertTrue(dialog.getDialog().isShowing());
        // Nothing was saved, so the in-memory document is checked instead of the database.
        assertEquals(0, activity.getDocumentManager().getDocument().itemCount());
    }

    @Test
    public void quickSaleOfTheSameMerchandiseEditsItsLine() throws Exception {
        // WG goes through the quantity dialog, FK through the price dialog
        for (DocumentType type : new DocumentType[] {DocumentType.WG, DocumentType.FK}) {
            final TransactionActivity activity = editor(newDocument(type)).get();
            final TransactionMerchandiseFragment merchandise = page(activity, TransactionMerchandiseFragment.class);
            enterQuantity(merchandise, 0, "1");
            // Entering the same row twice edits the existing line. The result is one line with
            // quantity 2, not 3.
            enterQuantity(merchandise, 0, "2");
            assertEquals(1, activity.getDocumentManager().getDocument().itemCount());
            assertEquals(2.0, activity.getDocumentManager().getDocument().getItems().get(0).quantity, 0.001);
        }
    }

    @Test
    public void priceDialogOffersThePayersHistory() throws Exception {
        // The client role and the profile flag are written before the editor starts, and the
        // history menu item is expected to be offered with both in place.
        db.execute("UPDATE klienci SET rola = 5 WHERE id = 'K1'");
        // Two history rows for K1 and T1 at net prices 7.5 and 8.5 are inserted; the later-dated
        // one is expected at position 0.
        db.execute("INSERT INTO historia (idklienta, idtowaru, data, ilosc, cena) VALUES ('K1', 'T1', '2026-10-01', 2, 7.5), ('K1', 'T1', '2026-11-01', 1, 8.5)");
        RuntimeEnvironment.getApplication().getSharedPreferences("profile", Context.MODE_PRIVATE).edit()
            .putBoolean("show-payer-history", true).commit();
        final TransactionActivity activity = editor(newDocument(DocumentType.FK)).get();
        final DialogFragment dialog = openItem(page(activity, TransactionMerchandiseFragment.class), 0);
        final Toolbar toolbar = (Toolbar) dialog.getDialog().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_history, 0);
        idle();

        final DialogFragment history = (DialogFragment) dialog.getChildFragmentManager().findFragmentByTag("dialog:history");
        final ListView rows = (ListView) history.getDialog().findViewById(R.id.list);
        assertEquals(2, rows.getCount());
        assertEquals("2026-11-01", ((HistoryEntry) rows.getItemAtPosition(0)).date);
        // the row shows the net price and the price with VAT
        final Object[] cells = (Object[]) field(rows.getAdapter().getView(1, null, rows), "cells");
        // A net 7.50 at 23 percent VAT is 9.225, shown rounded as 9.23.
        assertTrue(field(cells[1], "text").toString(), field(cells[1], "text").toString().contains("\u00d7 7.50 (9.23)"));
        // Picking position 1, the 7.5 entry, fills the dialog's price. The saved line then keeps
        // 7.5 in cenan.
        rows.performItemClick(null, 1, 1);
        ((EditText) dialog.getDialog().findViewById(R.id.quantity)).setText("1");
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_save, 0);
        idle();
        save(activity);
        assertEquals(7.5, db.queryDouble("SELECT cenan FROM pozycje"), 0.001);
    }

    @Test
    public void demoEditionStopsTheSixthLine() throws Exception {
        final TransactionActivity activity = editor(newDocument(DocumentType.FK)).get();
        final TransactionMerchandiseFragment merchandise = page(activity, TransactionMerchandiseFragment.class);
        // Rows 0 to 4 each get one unit. Row 5, the sixth line, opens no dialog in the demo
        // edition, so enterQuantity returns null and the count stays 5.
        for (int i = 0; i < 5; i++)
            enterQuantity(merchandise, i, "1");
        assertEquals(5, activity.getDocumentManager().getDocument().itemCount());
        assertEquals(null, enterQuantity(merchandise, 5, "1"));
        assertEquals(5, activity.getDocumentManager().getDocument().itemCount());
    }

    @Test
    public void realizedOrderBecomesAnInvoiceAndIsRemoved() throws Exception {
        TransactionActivity activity = editor(newDocument(DocumentType.ZA)).get();
        // Row 2 is T3, ordered three times in a ZA document.
        enterQuantity(page(activity, TransactionMerchandiseFragment.class), 2, "3");
        save(activity);
        final long order = shadowOf(activity).getResultIntent().getLongArrayExtra("com.mayer.esale2.extra.ROWID")[0];
        assertEquals("ZA", db.queryString("SELECT typ FROM dokumenty WHERE _id = ?", order));

        // TEMPLATE_ID copies the order's lines into a new FK, and TEMPLATE_REMOVE deletes the
        // order once the invoice is saved, as the last assertion checks.
        activity = editor(new Intent().putExtra("com.mayer.esale2.extra.TEMPLATE_ID", order)
            .putExtra("com.mayer.esale2.extra.DOCUMENT_TYPE", DocumentType.FK)
            .putExtra("com.mayer.esale2.extra.TEMPLATE_REMOVE", true)).get();
        save(activity);

        final long invoice = shadowOf(activity).getResultIntent().getLongArrayExtra("com.mayer.esale2.extra.ROWID")[0];
        assertEquals("FK", db.queryString("SELECT typ FROM dokumenty WHERE _id = ?", invoice));
        assertEquals("T3", db.queryString("SELECT idtowaru FROM pozycje WHERE uiddokumentu = ?", invoice));
        assertEquals(0, db.queryLong("SELECT COUNT(*) FROM dokumenty WHERE _id = ?", order));
    }

    @Test
    public void recoveryFileBringsBackAnUnsavedDocument() throws Exception {
        final ActivityController<TransactionActivity> first = editor(newDocument(DocumentType.FK));
        enterQuantity(page(first.get(), TransactionMerchandiseFragment.class), 0, "2");
        // Pausing is the only step between the unsaved edit and the recovery start, so the
        // document must be stored when the first editor pauses.
        first.pause();

        final TransactionActivity activity = editor(new Intent().putExtra("com.mayer.esale2.extra.DOCUMENT_RECOVERY", true)).get();
        assertEquals(DocumentType.FK, activity.getDocumentManager().getDocument().type);
        assertEquals(1, activity.getDocumentManager().getDocument().itemCount());
    }

    @Test
    public void cashReceiptSettlesTheReceivable() throws Exception {
        // K1 owes 80 on receivable number 7, and the KP below settles it.
        db.execute("INSERT INTO rozrachunki (idklienta, iddokumentu, typ, numer, datawyst, dataplat, dozaplaty, wartoscpocz) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            "K1", "FK/7", "FK", 7, "2026-12-01", "2026-12-15", 80, 80);
        final long receivable = db.queryLong("SELECT _id FROM rozrachunki WHERE numer = 7");
        // ACCOUNT_ID links the cash receipt to the receivable. Saving without adding a line pays
        // the full 80 and leaves dozaplaty at 0.
        final TransactionActivity activity = editor(newDocument(DocumentType.KP)
            .putExtra("com.mayer.esale2.extra.ACCOUNT_ID", receivable)).get();
        save(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(0, db.queryLong("SELECT dozaplaty FROM rozrachunki WHERE _id = ?", receivable));
        assertEquals("KP", db.queryString("SELECT typ FROM dokumenty"));
    }

    /** Promotion P1 for every client: one ITEM2 at the price of 5. */
    private void addPromotion() {
        db.execute("INSERT INTO promocje (id, nazwa, typ) VALUES (?, ?, ?)", "P1", "Second item for 5", 0);
        // A null idpodmiotu is what the test pairs with applying the promotion to K1 without
        // naming it.
        db.execute("INSERT INTO promocje_podmioty (idpromocji, idpodmiotu, typpodmiotu) VALUES (?, ?, ?)", "P1", null, 1);
        db.execute("INSERT INTO promocje_efekty (idpromocji, idobiektu, typobiektu, typ, ilosc, wartosc) VALUES (?, ?, ?, ?, ?, ?)",
            "P1", "T2", 1, 2, 1, 5);
    }

    @Test
    public void promotionAddsItsItemAtThePromotionPrice() throws Exception {
        addPromotion();
        final TransactionActivity activity = editor(newDocument(DocumentType.FK)).get();
        final ui2.PromotionsFragment promotions = page(activity, ui2.PromotionsFragment.class);
        final android.widget.ExpandableListView list = (android.widget.ExpandableListView) promotions.getView().findViewById(R.id.list);
        idle();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Header views take the first positions of the list, so the first group sits at index
        // getHeaderViewsCount().
        final int group = list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(group), group, list.getItemIdAtPosition(group));
        idle();
        // Activating the promotion asks for confirmation in dialog:activateMultiple, and button1
        // accepts it.
        promotions.getChildFragmentManager().findFragmentByTag("dialog:activateMultiple").getView()
            .findViewById(R.id.button1).performClick();
        idle();

        save(activity);
        // Net 5 is the promotion price of one T2, not its list price of 20.
        assertEquals(5.0, Double.parseDouble(db.queryString("SELECT netto FROM dokumenty")), 0.001);
        assertEquals("T2", db.queryString("SELECT idtowaru FROM pozycje"));
    }

    @Test
    public void promotionDetailsShowItsCardAndEffects() throws Exception {
        addPromotion();
        final TransactionActivity editor = editor(newDocument(DocumentType.FK)).get();
        final android.widget.ExpandableListView list = (android.widget.ExpandableListView)
            page(editor, ui2.PromotionsFragment.class).getView().findViewById(R.id.list);
        final android.os.Bundle data = new android.os.Bundle();
        // The first promotion group is handed to DetailsActivity as the Parcelable object in the
        // DATA bundle.
        data.putParcelable("esale:OBJECT", (android.os.Parcelable) list.getExpandableListAdapter().getGroup(0));
        final DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .putExtra("com.mayer.esale2.extra.DETAILS", 8)
                .putExtra("com.mayer.esale2.extra.DATA", data)).setup().get();
        idle();

        final java.util.ArrayList<String> card = new java.util.ArrayList<>();
        // -1 stands for no effects fragment found, which fails the equality check below.
        int effects = -1;
        for (Fragment f : details.getSupportFragmentManager().getFragments()) {
            if (f instanceof ui2.PromotionDetailsFragment)
                texts(f.getView(), card);
            if (f instanceof ui2.PromotionEffectsFragment)
                effects = ((RecyclerView) f.getView().findViewById(R.id.list)).getAdapter().getItemCount();
        }
        assertTrue(card.toString(), card.contains("P1"));
        assertEquals(1, effects);
    }

    @Test
    public void headerPicksTheClientThroughThePartnerPicker() throws Exception {
        // No ENTITY_ID is given, so the header starts without a client, and tapping its name
        // starts the picker.
        final TransactionActivity activity = editor(new Intent().putExtra("com.mayer.esale2.extra.DOCUMENT_TYPE", DocumentType.FK)).get();
        page(activity, ui2.TransactionHeaderFragment.class).getView().findViewById(R.id.txtPrimaryEntityName).performClick();
        final Intent pick = shadowOf(activity).getNextStartedActivity();
        final FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class, pick).setup().get();
        final RecyclerView rows = (RecyclerView) host.getSupportFragmentManager()
            .findFragmentByTag("fragment:client-picker").getView().findViewById(R.id.list);
        // Waits up to 100 idle() rounds for the picker list to fill.
        for (int i = 0; i < 100 && (rows.getAdapter() == null || rows.getAdapter().getItemCount() == 0); i++)
            idle();
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The picker runs in its own host activity, so its result intent is fed back to the editor
        // with receiveResult.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(host).getResultIntent());
        idle();

        // K1 is the only client, so row 0 of the picker must be K1.
        assertEquals("K1", activity.getDocumentManager().getDocument().clientId);
        save(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

}
