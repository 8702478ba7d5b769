/*
 * Drives the clients and warehouses screens under Robolectric against the database opened by
 * openDefault. Before each test that database holds two klienci rows and three magazyny rows. K1
 * is fully filled, K2 has only a name, and only M2 has blokada set. Most tests start MainActivity
 * and open a module through module(), which waits for the list adapter to reach an expected row
 * count and lays out its RecyclerView so rows can be clicked. Activities the screens launch are
 * followed by taking the next started intent from the shadow and building that activity from it.
 * Outcomes are checked in klienci, in started and result intents, and in snackbar text.
 */
package ui2;

import static ui2.Screens.texts;
import static ui2.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import activities.ClientCreatorActivity;
import activities.DetailsActivity;
import activities.FragmentHostActivity;
import activities.MainActivity;
import activities.TransactionActivity;

import app.adapter.LocaleAdapter;

import com.mayer.esale2.R;

import data.AppDatabase;
import data.DocumentType;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.ViesHttpServer;

/**
 * The clients and warehouses modules: lists, the client editor with its VAT check, the cards and
 * the pickers.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientsModuleTest {

    /**
     * Application context, used for preferences, string resources and intents.
     */
    private Context context;
    /**
     * Shared database singleton; openDefault in setUp must run before any insert or query made
     * through it.
     */
    private AppDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = AppDatabase.getInstance();
        db.openDefault(context);
        // K1 fills every column the card and editor tests read, so its skrot, nip, telefon and
        // uwagi values can be looked for among the texts a screen shows.
        db.execute("INSERT INTO klienci (id, skrot, nazwa1, nazwa2, adres, kod, miejscowosc, nip, telefon, rola, info3, uwagi, typplat) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            "K1", "ACME", "Acme Trading", "Ltd", "Long 5", "00-950", "Warsaw", "5260250995", "221234567", 1, "Gold", "Call before noon", "G");
        // K2 gets only id, skrot, nazwa1 and rola, leaving kod, miejscowosc, idr and trasa empty
        // until a test sets them.
        db.execute("INSERT INTO klienci (id, skrot, nazwa1, rola) VALUES (?, ?, ?, ?)", "K2", "BETA", "Beta Foods", 1);
        // M1 and M3 have blokada 0 and M2 has 1; the list and the picker are expected to show all
        // three rows, and only M2 is refused when picked.
        db.execute("INSERT INTO magazyny (id, skrot, nazwa1, blokada) VALUES (?, ?, ?, ?)", "M1", "MAIN", "Main store", 0);
        db.execute("INSERT INTO magazyny (id, skrot, nazwa1, blokada) VALUES (?, ?, ?, ?)", "M2", "LOCK", "Locked store", 1);
        db.execute("INSERT INTO magazyny (id, skrot, nazwa1, blokada) VALUES (?, ?, ?, ?)", "M3", "SIDE", "Side store", 0);
    }

    /**
     * Returns the text of the snackbar in the activity's views, or null when none has been shown,
     * so a test can compare it with a string resource.
     */
    private static String snackbar(Activity activity) {
        final TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        return text != null ? text.getText().toString() : null;
    }

    /** Opens a module from the start screen and waits for its list to hold count rows. */
    private static <T extends FilterableListFragment> T module(MainActivity activity, int item, final int count)
            throws Exception {
        // openModule must report success, or the fragment lookup below would find nothing.
        assertTrue(activity.openModule(null, item));
        // Idling the main looper runs the pending fragment transaction, so the module fragment
        // exists under its tag.
        shadowOf(Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked") final T list = (T) activity.getSupportFragmentManager()
            .findFragmentByTag("fragment:module");
        waitFor(() -> list.adapter.getItemCount() == count);
        // Without a measure and layout pass the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition or findViewHolderForItemId would return null; 480 by
        // 800 leaves room for every seeded row.
        list.recyclerView.measure(0, 0);
        list.recyclerView.layout(0, 0, 480, 800);
        return list;
    }

    /** Starts the activity the last one asked for, as the system would. */
    private static <A extends Activity> A follow(Activity from, Class<A> type) {
        // getNextStartedActivity takes the next recorded start request; the assertion fails early
        // if the screen started some other activity.
        final Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the new activity's fragments are attached when
        // it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the client editor as the clients list's add action does. */
    private ClientEditorFragment openEditor(MainActivity main) throws Exception {
        // The clients list must have loaded both seeded rows before its add button is pressed.
        module(main, R.id.menu_item_modules_clients, 2);
        main.findViewById(R.id.fab).performClick();
        final ClientCreatorActivity creator = follow(main, ClientCreatorActivity.class);
        // Null if the creator did not add the editor under this tag.
        return (ClientEditorFragment) creator.getSupportFragmentManager().findFragmentByTag("fragment:client-editor");
    }

    /**
     * Builds a DetailsActivity as a row would request it. kind selects the detail page (these
     * tests pass 4 for a client and 5 for a warehouse), and the bundle carries the row's _id,
     * found through its id column, plus the same id as CLIENT_ID. Returns the first attached
     * fragment of class page, or null when there is none.
     */
    private <T extends Fragment> T openDetails(int kind, String table, String id, Class<T> page) {
        final Bundle data = new Bundle();
        data.putLong("esale:ID", db.queryLong("SELECT _id FROM " + table + " WHERE id = ?", id));
        data.putString("esale:CLIENT_ID", id);
        final Intent intent = new Intent(context, DetailsActivity.class)
            .putExtra("com.mayer.esale2.extra.DETAILS", kind)
            .putExtra("com.mayer.esale2.extra.DATA", data);
        final DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (page.isInstance(f)) return page.cast(f);
        return null;
    }

    @Test
    public void clientCardShowsTheClientsFields() {
        // The values looked for are K1's skrot, nip and telefon as inserted in setUp.
        final ClientDetailsFragment card = openDetails(4, "klienci", "K1", ClientDetailsFragment.class);
        assertNotNull(card);
        final ArrayList<String> shown = texts(card.getView(), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("ACME"));
        assertTrue(shown.toString(), shown.contains("5260250995"));
        assertTrue(shown.toString(), shown.contains("221234567"));
        // the remarks row shows uwagi, not info3 a second time
        assertTrue(shown.toString(), shown.contains("Call before noon"));
    }

    @Test
    public void warehouseCardShowsTheWarehouseAndItsLock() {
        // M2 is the row with blokada 1, so its card must show Yes and no No.
        final EntityDetailFragment card = openDetails(5, "magazyny", "M2", EntityDetailFragment.class);
        assertNotNull(card);
        final ArrayList<String> shown = texts(card.getView(), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("M2"));
        assertTrue(shown.toString(), shown.contains("Yes"));
        assertFalse(shown.toString(), shown.contains("No"));
    }

    @Test
    public void clientsListShowsClientsAndSearchesThem() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ClientsFragment list = module(main, R.id.menu_item_modules_clients, 2);
        // "Beta" matches only K2's nazwa1, Beta Foods, so the adapter drops from two rows to one
        // whose id is K2's _id.
        list.filterEditText.setText("Beta");
        waitFor(() -> list.adapter.getItemCount() == 1);
        assertEquals(db.queryLong("SELECT _id FROM klienci WHERE id = ?", "K2"), list.adapter.getItemId(0));
    }

    @Test
    public void layoutChosenInViewShowsWhenTheListIsBack() throws Exception {
        final org.robolectric.android.controller.ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
        final ClientsFragment list = module(controller.get(), R.id.menu_item_modules_clients, 2);
        final long beta = db.queryLong("SELECT _id FROM klienci WHERE id = ?", "K2");
        // Under the default order K2 is not the first row.
        assertFalse(beta == list.adapter.getItemId(0));

        // The sort preferences are written while the activity is stopped, so the list has to pick
        // them up on its way back through start and resume.
        controller.pause().stop();
        context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
            .putString("layout:sort-column-klienci", "nazwa1").putInt("layout:sort-direction-klienci", 1).commit();
        controller.start().resume();
        // The same list fragment is expected to survive the stop and reload in the new order.
        waitFor(() -> list.adapter.getItemId(0) == beta);
    }

    @Test
    public void savedClientLandsInKlienciAndTheList() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ClientEditorFragment editor = openEditor(main);
        // Only the name and the phone are filled in; editorRefusesAClientWithoutName shows that
        // the name is required.
        final View form = editor.getView();
        ((EditText) form.findViewById(R.id.txtName1)).setText("Gamma Stores");
        ((EditText) form.findViewById(R.id.txtPhone)).setText("601200300");
        shadowOf(editor.getActivity()).clickMenuItem(R.id.menu_item_save);
        // A successful save finishes the creator.
        waitFor(() -> editor.getActivity().isFinishing());

        final ShadowActivity creator = shadowOf(editor.getActivity());
        assertEquals(Activity.RESULT_OK, creator.getResultCode());
        // ROWID in the result is the rowid of the new klienci row; -1 means it was missing, and
        // the query below would then find nothing.
        final long rowId = creator.getResultIntent().getLongExtra("com.mayer.esale2.extra.ROWID", -1);
        assertEquals("Gamma Stores", db.queryString("SELECT nazwa1 FROM klienci WHERE rowid = ?", rowId));
        final ClientsFragment list = (ClientsFragment) main.getSupportFragmentManager().findFragmentByTag("fragment:module");
        // Hands the creator's result to MainActivity against the intent it started for a result,
        // as the system would after finish; the list then reloads from 2 to 3 rows and the
        // stored-client snackbar appears on main.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
            creator.getResultIntent());
        waitFor(() -> list.adapter.getItemCount() == 3);
        assertEquals(context.getString(R.string.toast_client_stored), snackbar(main));
    }

    @Test
    public void importedClientKeepsItsLockAndAddressThroughAnEdit() throws Exception {
        // K2 gets an idr plus kod and miejscowosc, while every other client gets trasa North; the
        // loop checks that the editor keeps these through two saves.
        db.execute("UPDATE klienci SET idr = ?, kod = ?, miejscowosc = ? WHERE id = ?", "R1", "00-950", "Warsaw", "K2");
        db.execute("UPDATE klienci SET trasa = ? WHERE id <> ?", "North", "K2");
        // The profile is given client-access-type 0x40 and client-edit 2, the settings this edit
        // runs under; with them txtName1 is expected to be disabled.
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit()
            .putInt("client-access-type", 0x40).putInt("client-edit", 2).commit();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ClientsFragment list = module(main, R.id.menu_item_modules_clients, 2);
        // editClient is private, so it is reached through reflection and called with K2's _id.
        final java.lang.reflect.Method edit = ClientsFragment.class.getDeclaredMethod("editClient", long.class);
        edit.setAccessible(true);
        final long rowId = db.queryLong("SELECT _id FROM klienci WHERE id = ?", "K2");
        // Two rounds: the second edit starts from what the first one saved, so a value lost by the
        // first save would show in the second round's form.
        for (int round = 0; round < 2; round++) {
            edit.invoke(list, rowId);
            final ClientCreatorActivity creator = follow(main, ClientCreatorActivity.class);
            final View form = creator.getSupportFragmentManager().findFragmentByTag("fragment:client-editor").getView();
            // City and zip code come from the row, while the name field cannot be edited.
            assertEquals("Warsaw", ((TextView) form.findViewById(R.id.txtCity)).getText().toString());
            assertEquals("00-950", ((TextView) form.findViewById(R.id.txtZipCode)).getText().toString());
            assertFalse(form.findViewById(R.id.txtName1).isEnabled());
            ((EditText) form.findViewById(R.id.txtPhone)).setText("60" + round);
            // Only the phone changes, to "600" and then "601", before each save.
            shadowOf(creator).clickMenuItem(R.id.menu_item_save);
            // Each round waits for its creator to finish before the next edit starts another one.
            waitFor(() -> creator.isFinishing());
        }
        // After both saves kod and miejscowosc still hold the values set at the start.
        assertEquals("00-950", db.queryString("SELECT kod FROM klienci WHERE id = ?", "K2"));
        assertEquals("Warsaw", db.queryString("SELECT miejscowosc FROM klienci WHERE id = ?", "K2"));
        // The client has no route, and the edit gives it none.
        assertNull(db.queryString("SELECT trasa FROM klienci WHERE id = ?", "K2"));
    }

    @Test
    public void editorRefusesAClientWithoutName() throws Exception {
        final ClientEditorFragment editor = openEditor(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Saving with every field of the new client empty.
        shadowOf(editor.getActivity()).clickMenuItem(R.id.menu_item_save);
        shadowOf(Looper.getMainLooper()).idle();
        // The no-name message shows in the editor's snackbar, the editor stays open, and klienci
        // still has only the two seeded rows.
        assertEquals(context.getString(R.string.toast_no_name), snackbar(editor.getActivity()));
        assertFalse(editor.getActivity().isFinishing());
        assertEquals(2, db.queryLong("SELECT count(*) FROM klienci"));
    }

    @Test
    public void viesCheckAnswersValidAndInvalidNumbers() throws Exception {
        // The local server is given one PL number with a name and an address, each of two lines
        // joined by a newline.
        final ViesHttpServer vies = new ViesHttpServer().add("PL", "5260250995", "Acme Trading\nLtd", "Long 5\n00-950 Warsaw");
        context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
            .putString("general:vies-server", "http://localhost:" + vies.start()).commit();
        // The finally block stops the server even when an assertion fails.
        try {
            final ClientEditorFragment editor = openEditor(Robolectric.buildActivity(MainActivity.class).setup().get());
            final Activity host = editor.getActivity();
            final Spinner country = (Spinner) editor.getView().findViewById(R.id.cmbCountry);
            // PL is selected so the query carries the same country code the server was given.
            country.setSelection(((LocaleAdapter) country.getAdapter()).indexOfCountry("PL"));
            final EditText tin = (EditText) editor.getView().findViewById(R.id.txtTin);

            // The number is typed with dashes, and the test expects it to match 5260250995 on the
            // server.
            tin.setText("526-025-09-95");
            shadowOf(host).clickMenuItem(R.id.menu_item_validate_tin);
            waitFor(() -> editor.getFragmentManager().findFragmentByTag("dialog:viesResult") != null);
            // the result dialog fills the names and the address in
            final android.support.v4.app.DialogFragment result = (android.support.v4.app.DialogFragment)
                editor.getFragmentManager().findFragmentByTag("dialog:viesResult");
            // button3 copies the answer into the form: the name's first line "Acme Trading" into
            // txtName1, and "00-950" from the address's second line into txtZipCode.
            result.getDialog().findViewById(R.id.button3).performClick();
            assertEquals("Acme Trading", ((EditText) editor.getView().findViewById(R.id.txtName1)).getText().toString());
            assertEquals("00-950", ((EditText) editor.getView().findViewById(R.id.txtZipCode)).getText().toString());

            // An unknown number ends with the not-found snackbar instead of a result dialog.
            tin.setText("1234567890");
            shadowOf(host).clickMenuItem(R.id.menu_item_validate_tin);
            waitFor(() -> context.getString(R.string.toast_tax_number_not_found).equals(snackbar(host)));
        } finally {
            vies.stop();
        }
    }

    @Test
    public void partnerPickerReturnsTheChosenPayer() throws Exception {
        // K2's rola becomes 5 while K1 keeps 1.
        db.execute("UPDATE klienci SET rola = 5 WHERE id = ?", "K2");
        final ClientEditorFragment editor = openEditor(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Tapping the payer field starts a FragmentHostActivity that holds the partner picker.
        editor.getView().findViewById(R.id.cmbPayer).performClick();
        final FragmentHostActivity host = follow(editor.getActivity(), FragmentHostActivity.class);
        final PartnerPickerFragment picker = (PartnerPickerFragment) host.getSupportFragmentManager()
            .findFragmentByTag("fragment:client-picker");
        // only partners that can pay are offered
        waitFor(() -> picker.adapter.getItemCount() == 1);
        // The layout pass creates the view holder the click below needs.
        picker.recyclerView.measure(0, 0);
        picker.recyclerView.layout(0, 0, 480, 800);
        // Clicking the only row finishes the host at once with RESULT_OK and K2's _id as ROWID.
        picker.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();

        assertTrue(host.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        final long rowId = db.queryLong("SELECT _id FROM klienci WHERE id = ?", "K2");
        assertEquals(rowId, shadowOf(host).getResultIntent().getLongExtra("com.mayer.esale2.extra.ROWID", -1));
        // the editor shows the payer it got back
        shadowOf(editor.getActivity()).receiveResult(host.getIntent(), Activity.RESULT_OK, shadowOf(host).getResultIntent());
        // After the host's result reaches the editor's activity, the payer field shows K2's
        // nazwa1.
        assertEquals("Beta Foods", ((TextView) editor.getView().findViewById(R.id.cmbPayer)).getText().toString());
    }

    @Test
    public void warehouseListStartsAWarehouseDocument() throws Exception {
        // ZA and MW are the only enabled document types.
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putString("document-types", "ZA,MW").commit();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // All three warehouses are listed, M2 included.
        final WarehouseFragment list = module(main, R.id.menu_item_modules_warehouses, 3);
        list.recyclerView.findViewHolderForItemId(db.queryLong("SELECT _id FROM magazyny WHERE id = ?", "M3"))
            .itemView.performClick();

        // MW is the only warehouse type allowed, so no type list is shown
        final Intent started = shadowOf(main).getNextStartedActivity();
        // Clicking M3 starts a TransactionActivity for MW with ENTITY_ID M3, with no dialog in
        // between.
        assertEquals(TransactionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(DocumentType.MW, started.getSerializableExtra("com.mayer.esale2.extra.DOCUMENT_TYPE"));
        assertEquals("M3", started.getStringExtra("com.mayer.esale2.extra.ENTITY_ID"));
    }

    @Test
    public void warehousePickerReturnsAnUnlockedWarehouse() throws Exception {
        final Bundle args = new Bundle();
        // -1 is passed as the picker's esale:ID argument.
        args.putLong("esale:ID", -1);
        // The picker is named by class and tag in the intent, and FragmentHostActivity builds it
        // from them.
        final Intent intent = new Intent(context, FragmentHostActivity.class)
            .putExtra("com.mayer.esale2.extra.FRAGMENT_NAME", WarehouseSelectFragment.class.getName())
            .putExtra("com.mayer.esale2.extra.FRAGMENT_TAG", "fragment:warehouse-picker")
            .putExtra("com.mayer.esale2.extra.FRAGMENT_ARGS", args);
        final FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
        final WarehouseSelectFragment picker = (WarehouseSelectFragment) host.getSupportFragmentManager()
            .findFragmentByTag("fragment:warehouse-picker");
        // M2 is listed too; it is only refused when clicked.
        waitFor(() -> picker.adapter.getItemCount() == 3);
        picker.recyclerView.measure(0, 0);
        picker.recyclerView.layout(0, 0, 480, 800);
        final long locked = db.queryLong("SELECT _id FROM magazyny WHERE id = ?", "M2");
        final long side = db.queryLong("SELECT _id FROM magazyny WHERE id = ?", "M3");
        // Clicking M2 leaves the host open and shows the warehouse-locked snackbar.
        picker.recyclerView.findViewHolderForItemId(locked).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(host.isFinishing());
        assertEquals(context.getString(R.string.toast_warehouse_locked), snackbar(host));

        // M3 has blokada 0, so its click finishes the host with M3's _id as ROWID, checked without
        // idling the looper first.
        picker.recyclerView.findViewHolderForItemId(side).itemView.performClick();
        assertTrue(host.isFinishing());
        assertEquals(side, shadowOf(host).getResultIntent().getLongExtra("com.mayer.esale2.extra.ROWID", -1));
    }

    @Test
    public void clientRowStartsADocumentForTheClient() throws Exception {
        // Two types are enabled, so clicking a client asks which one to start.
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit()
            .putString("document-types", "ZA,FK").commit();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ClientsFragment list = module(main, R.id.menu_item_modules_clients, 2);
        list.recyclerView.findViewHolderForItemId(db.queryLong("SELECT _id FROM klienci WHERE id = ?", "K1"))
            .itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The type dialog belongs to the list fragment's child manager, not to the activity.
        final android.support.v4.app.DialogFragment types = (android.support.v4.app.DialogFragment)
            list.getChildFragmentManager().findFragmentByTag("dialog:transaction");
        final android.widget.ListView rows = (android.widget.ListView) types.getDialog().findViewById(R.id.list);
        // Position 1 is expected to be FK, the second of the two enabled types; performItemClick
        // passes that row's item id.
        rows.performItemClick(null, 1, rows.getItemIdAtPosition(1));

        // The started transaction is for K1 and type FK.
        final Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TransactionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(DocumentType.FK, started.getSerializableExtra("com.mayer.esale2.extra.DOCUMENT_TYPE"));
        assertEquals("K1", started.getStringExtra("com.mayer.esale2.extra.ENTITY_ID"));
    }
}
