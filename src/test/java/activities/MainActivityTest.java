/*
 * Robolectric tests of the main activity's module menu, its badges, its add button and its
 * start-up license dialog. Each test starts the activity from the package's launch intent and
 * idles the main looper. It then reads the NavigationView menu, whose items carry TextView action
 * views as count badges. Rows are written through the AppDatabase singleton, and profile
 * preferences are committed, before start. That way, the menu is built from data that already
 * exists.
 */
package activities;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.mayer.esale2.R;

import data.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs the activity through creation and resume. The idle afterwards runs work posted
     * during start-up, so assertions see the finished menu and dialogs.
     */
    private static MainActivity start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Menu modules(MainActivity activity) {
        NavigationView navigation = activity.findViewById(R.id.navigation);
        return navigation.getMenu();
    }

    /**
     * Each badge is read from the item's action view. A missing item or a non-TextView action view
     * fails the test through a null or a cast error.
     */
    private static String badge(Menu menu, int itemId) {
        return ((TextView) MenuItemCompat.getActionView(menu.findItem(itemId))).getText().toString();
    }

    @Test
    public void startsToTheModulesMenuWithCounts() {
        Context context = RuntimeEnvironment.getApplication();
        AppDatabase database = AppDatabase.getInstance();
        database.openDefault(context);
        database.execute("INSERT INTO klienci (id, nazwa1) VALUES (?, ?)", "K1", "Client one");
        database.execute("INSERT INTO klienci (id, nazwa1) VALUES (?, ?)", "K2", "Client two");
        database.execute("INSERT INTO towary (id, nazwa) VALUES (?, ?)", "T1", "Item one");

        Menu menu = modules(start());

        int visible = 0;
        // size() also counts hidden items, so only the visible ones are tallied.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible()) visible++;
        assertEquals(11, visible);
        // Two klienci rows give the clients badge "2", and one towary row gives the merchandise
        // badge "1".
        assertEquals("2", badge(menu, R.id.menu_item_modules_clients));
        assertEquals("1", badge(menu, R.id.menu_item_modules_merchandise));
        // No documents were inserted, so that badge reads "0" rather than staying empty.
        assertEquals("0", badge(menu, R.id.menu_item_modules_documents));

        // a change of a table refreshes its badge
        database.execute("INSERT INTO klienci (id, nazwa1) VALUES (?, ?)", "K3", "Client three");
        // The change is signalled explicitly and the looper idled before the check. The badge then
        // goes from 2 to 3.
        database.notifyTableChanged("klienci");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", badge(menu, R.id.menu_item_modules_clients));
    }

    @Test
    public void profileHidesModules() {
        // agenda, documents and merchandise only
        RuntimeEnvironment.getApplication().getSharedPreferences("profile", Context.MODE_PRIVATE)
                .edit().putInt("modules-access-type", 0x45).commit();

        Menu menu = modules(start());

        // The profile value is committed before start, so the menu is built with it already in
        // place.
        assertTrue(menu.findItem(R.id.menu_item_modules_documents).isVisible());
        assertFalse(menu.findItem(R.id.menu_item_modules_clients).isVisible());
        assertFalse(menu.findItem(R.id.menu_item_modules_reports).isVisible());
    }

    @Test
    public void backFromModuleHidesItsAddButton() {
        MainActivity activity = start();
        // Opening the companies module shows the floating add button. Back must then both hide it
        // and drop its click listener.
        activity.openModule(activity.findViewById(R.id.navigation), R.id.menu_item_modules_companies);
        shadowOf(Looper.getMainLooper()).idle();
        View fab = activity.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fab.getVisibility() == View.VISIBLE);
        assertFalse(fab.hasOnClickListeners());
    }

    @Test
    public void unlicensedStartShowsRegistrationMessage() {
        MainActivity activity = start();

        // The cast assumes the fragment tagged dialog:license is a DialogFragment whose dialog has
        // already been created by the time start() returns.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog:license");
        TextView message = dialog.getDialog().findViewById(R.id.txtField1);
        assertEquals(activity.getString(R.string.message_registration2), message.getText().toString());
    }
}
