/*
 * Robolectric tests of the settings activity. Headers in a NavigationView open screens in the
 * fragment tagged fragment:prefs-screen, and preference dialogs are driven as a user would drive
 * them. Results are read back through SettingsStore or AppDatabase. Risky actions sit behind a
 * confirmation dialog that shows a random number, and answerRandomNumber types that number back
 * either correctly or with its first digit altered. Each UI step is followed by an idle of the
 * main looper, so fragment transactions and dialogs settle before the next lookup. The activity
 * field always holds the activity that openScreen most recently started.
 */
package activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mayer.esale2.R;

import content.SettingsStore;
import data.AppDatabase;
import preference.StringListPreference;
import ui2.BackupFragment;
import ui2.GeneralPreferencesFragment;
import ui2.LayoutPreferencesFragment;
import ui2.NumberingPreferencesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings: the screens reached from PreferenceActivity and what they store.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {

    /**
     * This is the tag under which PreferenceFragmentCompat shows a preference's dialog;
     * openPreferenceDialog finds the dialog fragment by it.
     */
    private static final String PREF_DIALOG = "android.support.v7.preference.PreferenceFragment.DIALOG";

    private PreferenceActivity activity;

    /** Starts the settings and picks a header as the user would. */
    private Fragment openScreen(int headerId) {
        // Each call starts a fresh activity and replaces the field. This lets a test reopen a
        // screen after a change has recreated the activity.
        activity = Robolectric.setupActivity(PreferenceActivity.class);
        NavigationView headers = (NavigationView) activity.getSupportFragmentManager()
                .findFragmentByTag("fragment:prefs-headers").getView();
        // Performing the menu action goes through the same listener as a tap. The idle lets the
        // replacing fragment transaction commit before the screen is looked up.
        headers.getMenu().performIdentifierAction(headerId, 0);
        shadowOf(getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("fragment:prefs-screen");
    }

    /** Opens the dialog of a preference and returns it. */
    private static AlertDialog openPreferenceDialog(PreferenceFragmentCompat screen, String key) {
        screen.findPreference(key).performClick();
        shadowOf(getMainLooper()).idle();
        // The preference dialog lives in the screen's own fragment manager, not its child manager,
        // and is cast to AlertDialog.
        return (AlertDialog) ((DialogFragment) screen.getFragmentManager().findFragmentByTag(PREF_DIALOG)).getDialog();
    }

    private static void pickFromList(PreferenceFragmentCompat screen, String key, int position) {
        // A null view is passed because the click only needs a position and an id, and the index
        // is used for both.
        openPreferenceDialog(screen, key).getListView().performItemClick(null, position, position);
        shadowOf(getMainLooper()).idle();
    }

    /** Types the shown random number (or a wrong one) into the confirmation dialog and confirms. */
    private static void answerRandomNumber(Fragment host, String tag, boolean correctly) {
        View view = host.getChildFragmentManager().findFragmentByTag(tag).getView();
        String number = ((TextView) view.findViewById(R.id.lblNumber)).getText().toString();
        ((EditText) view.findViewById(R.id.txtInput)).setText(correctly ? number : (number.startsWith("1") ? "2" : "1") + number.substring(1));
        // button1 is clicked as the confirmation, and the idle lets the confirmed action run.
        view.findViewById(R.id.button1).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void headersOpenTheirScreens() {
        assertTrue(openScreen(R.id.menu_item_preferences_general) instanceof GeneralPreferencesFragment);
        assertTrue(openScreen(R.id.menu_item_preferences_backup) instanceof BackupFragment);
        assertTrue(openScreen(R.id.menu_item_preferences_exchange) instanceof ui2.ExchangeSettingsFragment);
    }

    @Test
    @Config(qualifiers = "large-land")
    public void twoPanesShowTheFirstScreenBesideTheHeaders() {
        activity = Robolectric.setupActivity(PreferenceActivity.class);
        Fragment screen = activity.getSupportFragmentManager().findFragmentByTag("fragment:prefs-screen");
        assertTrue(screen instanceof GeneralPreferencesFragment);
        assertEquals(R.id.content_secondary, screen.getId());
    }

    @Test
    public void numberingOpensAfterConfirmationInItsOwnHost() {
        GeneralPreferencesFragment general = (GeneralPreferencesFragment) openScreen(R.id.menu_item_preferences_general);
        // The menu item only opens the dialog:documentNumbering confirmation in the general
        // screen's child manager. The numbering screen starts after the correct number is typed.
        shadowOf(activity).clickMenuItem(R.id.menu_item_document_indexes);
        shadowOf(getMainLooper()).idle();
        answerRandomNumber(general, "dialog:documentNumbering", true);

        // The numbering screen is not shown in this activity. It is sent by fragment class name to
        // FragmentHostActivity, which the test then builds from the captured intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NumberingPreferencesFragment.class.getName(), intent.getStringExtra("com.mayer.esale2.extra.FRAGMENT_NAME"));
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
        NumberingPreferencesFragment numbering = (NumberingPreferencesFragment) host.getSupportFragmentManager()
                .findFragmentByTag("fragment:prefs-document-numbering");
        assertNotNull(numbering.findPreference("document-number:order"));
    }

    @Test
    public void layoutScreenOpensForItsTableAndStoresTheSortColumn() {
        // The table name travels in the fragment arguments, and the screen's preference keys end
        // with it, as in layout:sort-column-towary.
        Bundle args = new Bundle();
        args.putString("esale:TABLE", "towary");
        Intent intent = new Intent().putExtra("com.mayer.esale2.extra.FRAGMENT_NAME", LayoutPreferencesFragment.class.getName())
                .putExtra("com.mayer.esale2.extra.FRAGMENT_TAG", "fragment:layout")
                .putExtra("com.mayer.esale2.extra.TITLE", R.string.title_view)
                .putExtra("com.mayer.esale2.extra.FRAGMENT_ARGS", args);
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
        LayoutPreferencesFragment layout = (LayoutPreferencesFragment) host.getSupportFragmentManager().findFragmentByTag("fragment:layout");

        StringListPreference sortColumn = (StringListPreference) layout.findPreference("layout:sort-column-towary");
        // The sort direction stays disabled until a sort column is chosen.
        assertTrue(!layout.findPreference("layout:sort-direction-towary").isEnabled());
        // The position is looked up by value, so the test does not depend on the order of the
        // column list.
        pickFromList(layout, "layout:sort-column-towary", sortColumn.findIndexOfValue("nazwa"));

        assertEquals("nazwa", new SettingsStore(host).forTable("towary").sortOrder);
        assertTrue(layout.findPreference("layout:sort-direction-towary").isEnabled());
    }

    @Test
    public void generalSettingsAreReadBackThroughSettingsStore() {
        // Each change recreates the activity, so each starts from a fresh screen.
        pickFromList((GeneralPreferencesFragment) openScreen(R.id.menu_item_preferences_general), "general:theme", 2);
        pickFromList((GeneralPreferencesFragment) openScreen(R.id.menu_item_preferences_general), "general:font-scale", 3);

        SettingsStore settings = new SettingsStore(activity);
        assertEquals("DARK", settings.getTheme());
        assertEquals(115, settings.getFontScale());
    }

    @Test
    public void deviceNamePicIsRefused() {
        GeneralPreferencesFragment general = (GeneralPreferencesFragment) openScreen(R.id.menu_item_preferences_general);
        // general:device opens an edit-text dialog, and android.R.id.edit is its input field.
        AlertDialog dialog = openPreferenceDialog(general, "general:device");
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("Pic");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        // Pic is refused outright. No name-change confirmation appears and the stored device stays
        // empty.
        assertNull(general.getChildFragmentManager().findFragmentByTag("dialog:nameChange"));
        assertEquals("", new SettingsStore(activity).getDevice());
    }

    @Test
    public void deviceNameIsStoredOnlyAfterConfirmation() {
        GeneralPreferencesFragment general = (GeneralPreferencesFragment) openScreen(R.id.menu_item_preferences_general);
        AlertDialog dialog = openPreferenceDialog(general, "general:device");
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("tablet-2");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // OK alone stores nothing; the new name waits for the dialog:nameChange confirmation.
        assertEquals("", new SettingsStore(activity).getDevice());

        View confirm = general.getChildFragmentManager().findFragmentByTag("dialog:nameChange").getView();
        confirm.findViewById(R.id.button1).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("tablet-2", new SettingsStore(activity).getDevice());
    }

    @Test
    public void removingAPairedPrinterUnpairsItAndForgetsItsAddress() {
        // The shadow adapter returns a device for a well-formed address, and the same device
        // object serves both passes.
        final BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        final int[] headers = { R.id.menu_item_printers, R.id.menu_item_fiscal_printers };
        final String[] screens = { "printer", "fiscal" };
        // headers[i] and screens[i] pair a header with the key prefix of its preferences, so the
        // same steps cover printer:address and printer:device-remove, then fiscal:address and
        // fiscal:device-remove.
        for (int i = 0; i < headers.length; i++) {
            // The bond is set again on each pass because the previous pass removed it.
            shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
            shadowOf(printer).setCreatedBond(true);
            // The address is stored before the screen opens, so the screen starts with a device to
            // remove.
            RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                    .putString(screens[i] + ":address", printer.getAddress()).commit();
            PreferenceFragmentCompat screen = (PreferenceFragmentCompat) openScreen(headers[i]);
            screen.findPreference(screens[i] + ":device-remove").performClick();
            shadowOf(getMainLooper()).idle();
            screen.getChildFragmentManager().findFragmentByTag("dialog:deviceRemoval").getView().findViewById(R.id.button1).performClick();
            shadowOf(getMainLooper()).idle();

            assertEquals(BluetoothDevice.BOND_NONE, printer.getBondState());
            // Once the device is removed, its remove preference is disabled.
            assertFalse(screen.findPreference(screens[i] + ":device-remove").isEnabled());
        }
        // The printer settings keep the address in deviceAddress and the fiscal settings in
        // address, and both must now be null.
        SettingsStore settings = new SettingsStore(activity);
        assertNull(settings.getPrinterSettings().deviceAddress);
        assertNull(settings.getFiscalSettings().address);
    }

    @Test
    public void numberingIsResetOnlyAfterTheRandomNumberIsTyped() {
        GeneralPreferencesFragment general = (GeneralPreferencesFragment) openScreen(R.id.menu_item_preferences_general);
        AppDatabase database = AppDatabase.getInstance();
        // Non-default counters 7 and 5 make the reset visible, since both read 1 afterwards.
        database.execute("UPDATE konfig SET nrza = 7, nrfk = 5");

        shadowOf(activity).clickMenuItem(R.id.menu_item_reset_indexes);
        shadowOf(getMainLooper()).idle();
        // A wrong number must leave nrza at 7. The dialog must still exist, because the second,
        // correct answer looks it up by the same tag.
        answerRandomNumber(general, "dialog:resetNumbers", false);
        assertEquals(7, database.queryInt("SELECT nrza FROM konfig"));

        answerRandomNumber(general, "dialog:resetNumbers", true);
        assertEquals(1, database.queryInt("SELECT nrza FROM konfig"));
        assertEquals(1, database.queryInt("SELECT nrfk FROM konfig"));
    }

    /**
     * Backup and restore run while dialog:progress is shown. This polls up to 100 times at 50 ms,
     * about 5 s, idling the looper so completion callbacks can run. On timeout it returns quietly
     * and leaves the failure to the assertions.
     */
    private static void awaitTask(BackupFragment backup) throws InterruptedException {
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < 100 && backup.getChildFragmentManager().findFragmentByTag("dialog:progress") != null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void databaseRestoreBringsBackTheRowsOfTheBackup() throws InterruptedException {
        // Marks the app's external files directory as mounted before the backup screen opens.
        ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        BackupFragment backup = (BackupFragment) openScreen(R.id.menu_item_preferences_backup);
        AppDatabase database = AppDatabase.getInstance();
        database.execute("UPDATE konfig SET nrza = 5");

        backup.findPreference("backup:database-backup").performClick();
        awaitTask(backup);
        // A finished backup enables the restore preference.
        assertTrue(backup.findPreference("backup:database-restore").isEnabled());

        // The value is changed after the backup so the restore has something to undo: 5 in the
        // backup, 9 now, and 5 expected after restoring.
        database.execute("UPDATE konfig SET nrza = 9");
        backup.findPreference("backup:database-restore").performClick();
        shadowOf(getMainLooper()).idle();
        answerRandomNumber(backup, "dialog:restore-database", true);
        awaitTask(backup);

        assertEquals(5, AppDatabase.getInstance().queryInt("SELECT nrza FROM konfig"));
    }
}
