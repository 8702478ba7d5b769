/*
 * Robolectric tests that drive real screens against the app's database. setUp writes three towary
 * rows, and each test opens a screen, waits for its list to load, then checks rows, texts or
 * stored state. The details tests start DetailsActivity for one row and look for their fragment
 * among the activity's fragments. The module tests host their fragment under the tag
 * fragment:module. Dialogs are reached by idling the main looper after the action that shows them,
 * then pressing button1 on their view.
 */
package ui2;

import static ui2.Screens.texts;
import static ui2.Screens.waitFor;
import static ui2.Screens.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import activities.DetailsActivity;

import com.mayer.esale2.R;

import data.AppDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Module screens: merchandise details (card and price levels) and the messages folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleListsTest {

    private Context context;
    private AppDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The shared instance from getInstance is opened through openDefault before any insert, so
        // every screen in these tests reads the rows written here.
        db = AppDatabase.getInstance();
        db.openDefault(context);
        // T1 has stock 5 and promocja 1, T2 stock 0, T3 stock 3 and promocja 0. The catalogue
        // counts rest on these: three rows in all, two in stock, one on promotion, and one whose
        // nazwa contains Bre.
        db.execute("INSERT INTO towary (id, skrot, nazwa, grupa, stan, cena, cena1, cenat, promocja, vatstawka) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            "T1", "APL", "Apple juice", "Drinks", 5, 2.5, 2.2, 0, 1, 23);
        db.execute("INSERT INTO towary (id, skrot, nazwa, grupa, stan, cena, cena1, cenat, promocja, vatstawka) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            "T2", "BRD", "Bread", "Food", 0, 1.5, 0, 1.9, 0, 8);
        db.execute("INSERT INTO towary (id, skrot, nazwa, grupa, stan, cena, cena1, cenat, promocja, vatstawka) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            "T3", "MLK", "Milk", "Food", 3, 1.2, 0, 0, 0, 5);
    }

    private DetailsActivity openDetails(String id) {
        final Bundle data = new Bundle();
        // The details screen is addressed by the table's _id, not by the id column, so the row's
        // _id is looked up first and passed under esale:ID inside the DATA bundle.
        data.putLong("esale:ID", db.queryLong("SELECT _id FROM towary WHERE id = ?", id));
        final Intent intent = new Intent(context, DetailsActivity.class)
            .putExtra("com.mayer.esale2.extra.DETAILS", 6)
            .putExtra("com.mayer.esale2.extra.DATA", data);
        // setup() takes the activity through create, start and resume, so its fragments exist when
        // the caller searches for them.
        return Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
    }

    @Test
    public void merchandiseCardShowsTheItem() {
        final DetailsActivity activity = openDetails("T1");
        MerchandiseFragment card = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof MerchandiseFragment) card = (MerchandiseFragment) f;
        assertNotNull(card);

        // Collects the text of every TextView under the card's view. The list doubles as the
        // assertion message, so a failure prints what was actually shown.
        final ArrayList<String> shown = texts(card.getView(), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("Apple juice"));
        assertTrue(shown.toString(), shown.contains("APL"));
        assertTrue(shown.toString(), shown.contains("Drinks"));
    }

    @Test
    public void priceLevelsListNamedLevelsAndSetSpecialPrices() throws Exception {
        // The named levels must be in ceny before the screen opens, because the adapter is checked
        // right after openDetails without any wait.
        db.execute("INSERT INTO ceny (id, nazwa) VALUES (?, ?)", 0, "Retail");
        db.execute("INSERT INTO ceny (id, nazwa) VALUES (?, ?)", 1, "Wholesale");
        db.execute("INSERT INTO ceny (id, nazwa) VALUES (?, ?)", -3, "Fixed");
        final DetailsActivity activity = openDetails("T2");
        DocumentsFragment prices = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DocumentsFragment) prices = (DocumentsFragment) f;
        assertNotNull(prices);

        final RecyclerView.Adapter<?> adapter = prices.recyclerView.getAdapter();
        // levels 0 and 1 from ceny, the stored -3 entry dropped, -3 added back as the item has it
        assertEquals(3, adapter.getItemCount());
        assertEquals(0, adapter.getItemId(0));
        assertEquals(1, adapter.getItemId(1));
        assertEquals(-3, adapter.getItemId(2));
        // each row shows the net price and the price with 8% VAT: level 0 is net, the fixed price gross
        final RecyclerView rows = prices.recyclerView;
        // A RecyclerView only has view holders for rows it has laid out, so it is measured and
        // placed in a 480 by 800 box before rows 0 and 2 are fetched.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        // Each row view keeps its cells in a private cells field. Cell 1 holds the price, read
        // through its own private text field.
        final Object[] level = (Object[]) field(rows.findViewHolderForAdapterPosition(0).itemView, "cells");
        final Object[] fixed = (Object[]) field(rows.findViewHolderForAdapterPosition(2).itemView, "cells");
        // The figures come from T2. cena 1.50 with 8% VAT is 1.50 × 1.08 = 1.62 gross. cenat 1.90
        // is gross, so its net is 1.90 / 1.08 ≈ 1.759, shown as 1.76. startsWith allows more text
        // after the pair.
        assertTrue(field(level[1], "text").toString(), field(level[1], "text").toString().startsWith("1.50 (1.62)"));
        assertTrue(field(fixed[1], "text").toString(), field(fixed[1], "text").toString().startsWith("1.76 (1.90)"));
    }

    /**
     * Starts FragmentHostActivity with the class name and the tag fragment:module, then returns
     * whatever fragment it finds under that tag, or null if there is none.
     */
    private static Fragment host(Class<?> fragmentClass) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), activities.FragmentHostActivity.class)
            .putExtra("com.mayer.esale2.extra.FRAGMENT_NAME", fragmentClass.getName())
            .putExtra("com.mayer.esale2.extra.FRAGMENT_TAG", "fragment:module");
        return Robolectric.buildActivity(activities.FragmentHostActivity.class, intent).setup().get()
            .getSupportFragmentManager().findFragmentByTag("fragment:module");
    }

    @Test
    public void chosenMessagesAreRemoved() throws Exception {
        // Three empty files in the messages folder under the app's files directory are all the
        // list is expected to load.
        final java.io.File dir = new java.io.File(context.getFilesDir(), "messages");
        dir.mkdirs();
        for (String name : new String[]{"a.txt", "b.txt", "c.txt"})
            new java.io.File(dir, name).createNewFile();
        final MessagesFragment list = (MessagesFragment) host(MessagesFragment.class);
        final RecyclerView rows = list.recyclerView;
        waitFor(() -> rows.getAdapter().getItemCount() == 3);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);

        // a long press starts the selection and a tap adds another row
        rows.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        final adapter.MessagesAdapter files = (adapter.MessagesAdapter) rows.getAdapter();
        // The files are taken from the adapter by position, since the list order is the adapter's.
        // They are captured before the removal changes the adapter.
        final java.io.File first = files.getItem(0), second = files.getItem(1), third = files.getItem(2);
        // The action mode is held by the private actionModeHelper, read by reflection. Its menu's
        // remove item is then triggered as if tapped.
        final java.lang.reflect.Field helper = MessagesFragment.class.getDeclaredField("actionModeHelper");
        helper.setAccessible(true);
        final android.support.v7.view.ActionMode mode =
            ((app.selection.SelectionActionModeCallback) helper.get(list)).getActionMode();
        mode.getMenu().performIdentifierAction(R.id.menu_item_remove, 0);
        // Idling lets dialog:remove be committed and get a view before its button1 is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.getChildFragmentManager().findFragmentByTag("dialog:remove").getView()
            .findViewById(R.id.button1).performClick();

        // Only the selected positions 0 and 2 leave the disk, and the list then shrinks to the one
        // file left.
        assertFalse(first.exists());
        assertFalse(third.exists());
        assertTrue(second.exists());
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
    }

    @Test
    public void companyDatabaseIsAddedAndSwitchedTo() throws Exception {
        final activities.MainActivity activity = Robolectric.buildActivity(activities.MainActivity.class).setup().get();
        assertTrue(activity.openModule(null, R.id.menu_item_modules_companies));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final CompanyListFragment list = (CompanyListFragment) activity.getSupportFragmentManager()
            .findFragmentByTag("fragment:module");
        final RecyclerView rows = list.recyclerView;
        waitFor(() -> rows.getAdapter().getItemCount() == 1);

        // The floating action button opens dialog:add. Confirming the typed name Branch creates
        // Branch.dat in the app's database directory.
        activity.findViewById(R.id.fab).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final Fragment add = list.getChildFragmentManager().findFragmentByTag("dialog:add");
        ((EditText) add.getView().findViewById(R.id.txtInput)).setText("Branch");
        add.getView().findViewById(R.id.button1).performClick();
        assertTrue(context.getDatabasePath("Branch.dat").exists());

        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        final app.adapter.FileListAdapter files = (app.adapter.FileListAdapter) rows.getAdapter();
        // The test does not rely on list order: the new file is at position 0, or else it is taken
        // to be at 1.
        final int position = files.getItem(0).getName().equals("Branch.dat") ? 0 : 1;
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        // Tapping the new row opens dialog:swap. Confirming it switches the open database and
        // stores the choice in SettingsStore.
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.getChildFragmentManager().findFragmentByTag("dialog:swap").getView()
            .findViewById(R.id.button1).performClick();

        assertEquals("Branch.dat", db.getDatabaseName());
        assertEquals("Branch.dat", new content.SettingsStore(context).getDatabase());
    }

    @Test
    public void catalogueSearchesTogglesAvailableAndAppliesPredefinedFilters() throws Exception {
        final activities.MainActivity activity = Robolectric.buildActivity(activities.MainActivity.class).setup().get();
        assertTrue(activity.openModule(null, R.id.menu_item_modules_merchandise));
        shadowOf(Looper.getMainLooper()).idle();
        final MerchandiseFragment2 list = (MerchandiseFragment2) activity.getSupportFragmentManager()
            .findFragmentByTag("fragment:module");
        final RecyclerView rows = list.recyclerView;
        waitFor(() -> rows.getAdapter().getItemCount() == 3);

        final EditText search = (EditText) list.getView().findViewById(R.id.filter_text);
        // Of the three rows only Bread matches Bre. Setting the text to null brings all three
        // back.
        search.setText("Bre");
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        search.setText(null);
        waitFor(() -> rows.getAdapter().getItemCount() == 3);

        // only items in stock, then only those on promotion
        shadowOf(activity).clickMenuItem(R.id.menu_item_show_available_merchandise);
        // T2 has stock 0, so two rows remain. T1 is the only row with promocja 1, so the first
        // predefined filter leaves one row.
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        shadowOf(activity).clickMenuItem(R.id.menu_item_predefined_filters);
        shadowOf(Looper.getMainLooper()).idle();
        final ListView filters = (ListView) list.getChildFragmentManager()
            .findFragmentByTag("dialog:predefinedFilters").getView().findViewById(R.id.list);
        filters.performItemClick(null, 0, 0);
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
    }
}
