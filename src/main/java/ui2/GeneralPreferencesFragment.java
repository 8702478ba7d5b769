/*
 * Shows the general settings screen (device name, theme, font scale, usage statistics) and two
 * options-menu actions for document numbering. A device-name edit is never stored directly:
 * onPreferenceChange rejects it and opens a confirmation dialog that carries the new name in its
 * arguments. On confirmation, resetDatabase wipes the database files, numbering backups, recovery
 * directory and reminders, and only then is the name written. Every dialog is tagged;
 * onDialogShown configures it by that tag, and onButtonClick routes its result by the same tag.
 * The database and the unsent-documents flag are set up in onCreate before super.onCreate runs.
 */
package ui2;

import activities.FragmentHostActivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import app.AppApplication;
import app.LocalBackupHelper;
import app.files.ExtensionFilter;
import app.files.FileNames;
import app.files.FileUtils;
import app.util.Analytics;
import app.util.FileLogger;

import com.mayer.esale2.R;

import content.ReminderScheduler;

import data.AppDatabase;

import java.io.File;
import java.io.FilenameFilter;

import preference.IntegerListPreference;
import preference.PreferenceDialogFragmentBase;
import preference.StringListPreference;
import preference.StringPreference;

import ui.dialog.DialogListener;
import ui.dialog.MessageDialog;
import ui.dialog.RandomNumberDialog;

public final class GeneralPreferencesFragment extends PreferenceDialogFragmentBase
        implements DialogListener, Preference.OnPreferenceChangeListener {

    /**
     * Dialog tags; onDialogShown and onButtonClick both switch on these, so each tag picks both
     * how a dialog is set up and what its positive button does.
     */
    private static final String NAME_CHANGE = "dialog:nameChange";
    private static final String NUMBER_DIALOG_TEMP = "dialog:resetNumbers";
    private static final String NUMBER_DIALOG_CHANGE = "dialog:documentNumbering";

    /**
     * Argument key for the pending device name in the confirmation dialog's bundle; fragment
     * arguments are restored with the dialog, so the name is not lost if the dialog is recreated.
     */
    private static final String KEY_NAME = "name";

    private static final String FRAGMENT_DOCUMENT_NUMBERING = "fragment:prefs-document-numbering";

    private AppDatabase database;
    private LocalBackupHelper numberingHelper;
    /**
     * Computed once in onCreate and not refreshed afterwards, so the device-name guard reflects
     * the state when the screen was created.
     */
    private boolean hasUnsentDocuments;
    /**
     * True when the host layout has a secondary content pane; set in onActivityCreated and used by
     * openDocumentNumbering to choose between an in-place fragment and a new activity.
     */
    private boolean twoPane;

    private StringPreference deviceNamePref;
    private StringListPreference themePref;
    private IntegerListPreference fontScalePref;
    private SwitchPreferenceCompat usageStatsPref;

    /**
     * Remembers the open database path, closes the database, deletes every .dat file in its
     * directory (the current one too), and rebuilds numbering backups as slot 1 only. It then
     * removes the recovery directory and reminders and reopens the same path. Closing must come
     * before deleting so no open handle holds the files.
     */
    private void resetDatabase() {
        Context context = getContext();
        String dbPath = database.getDatabasePath();

        database.close();

        // Delete all database files
        File dbDirectory = context.getDatabasePath("default.dat").getParentFile();
        File[] files = dbDirectory.listFiles((FilenameFilter) new ExtensionFilter("dat"));
        for (File file : files) {
            FileUtils.deleteRecursively(file);
        }

        // Both backup slots are removed before slot 1 is created again, so only a fresh slot 1
        // remains.
        numberingHelper.deleteBackup(0);
        numberingHelper.deleteBackup(1);
        numberingHelper.createBackup(1);

        // Delete recovery directory
        File recoveryDir = new File(context.getFilesDir(), "recovery");
        FileUtils.deleteRecursively(recoveryDir);

        ReminderScheduler.deleteReminders(context, null, null);

        // A failed reopen throws IllegalStateException rather than leaving the shared database
        // closed without notice.
        if (!database.openPath(dbPath)) {
            throw new IllegalStateException("Unable to reopen database file: " + dbPath);
        }
    }

    /**
     * The recovery file sits in the "recovery" folder under files dir, named after the current
     * database with its extension replaced by ".bin".
     */
    private boolean hasRecoveryFile() {
        File recoveryFile = new File(getContext().getFilesDir(), "recovery" + '/'
                + FileNames.replaceExtension(database.getDatabaseName(), ".bin"));
        return recoveryFile.exists();
    }

    /**
     * Checks the open database as "main" first, then attaches each other .dat file as "aux". A
     * file counts only if it attaches, has a "dokumenty" table and holds unsettled documents. The
     * first such file returns true; errors are logged and that file is skipped.
     */
    private boolean hasUnsentDatabase() {
        final String DB_AUX = "aux";

        boolean result = database.hasUnsettledDocuments("main");
        if (result) {
            return true;
        }

        String dbPath = database.getDatabasePath();

        File dbDirectory = getContext().getDatabasePath("default.dat").getParentFile();
        File[] files = dbDirectory.listFiles((FilenameFilter) new ExtensionFilter("dat"));

        // Look for unsent documents in the other database files
        for (File file : files) {
            String path = file.getPath();

            // The open database was already checked as "main", so it is not attached a second
            // time.
            if (!TextUtils.equals(dbPath, path)) {
                try {
                    if (!database.attach(path, DB_AUX)) {
                        continue;
                    }

                    if (!database.tableExists(DB_AUX, "dokumenty")) {
                        continue;
                    }

                    if (!database.hasUnsettledDocuments(DB_AUX)) {
                        continue;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FileLogger.logError(e);
                    continue;
                } finally {
                    database.detach(DB_AUX);
                }
                return true;
            }
        }

        // Reaching here means no file matched, and result is still false from the first check.
        return result;
    }

    /**
     * Refuses while the main database has unsettled documents or a recovery file exists; only then
     * is the reset-confirmation dialog shown.
     */
    private void showResetNumbersDialog() {
        if (database.hasUnsettledDocuments("main")) {
            Snackbar.make(getListView(), R.string.toast_document_unsent, Snackbar.LENGTH_LONG).show();
        } else if (hasRecoveryFile()) {
            Snackbar.make(getListView(), R.string.toast_document_unrecovered, Snackbar.LENGTH_LONG).show();
        } else {
            new RandomNumberDialog().show(getChildFragmentManager(), NUMBER_DIALOG_TEMP);
        }
    }

    /**
     * Same guards as showResetNumbersDialog; only the tag differs, and that selects the dialog
     * text and the action on confirmation.
     */
    private void showDocumentNumberingDialog() {
        if (database.hasUnsettledDocuments("main")) {
            Snackbar.make(getListView(), R.string.toast_document_unsent, Snackbar.LENGTH_LONG).show();
        } else if (hasRecoveryFile()) {
            Snackbar.make(getListView(), R.string.toast_document_unrecovered, Snackbar.LENGTH_LONG).show();
        } else {
            new RandomNumberDialog().show(getChildFragmentManager(), NUMBER_DIALOG_CHANGE);
        }
    }

    /**
     * In two-pane mode it replaces this fragment's container with the numbering screen and adds it
     * to the back stack. Otherwise it starts FragmentHostActivity, passing the fragment class
     * name, tag, title and this activity's intent as extras.
     */
    private void openDocumentNumbering() {
        if (twoPane) {
            android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();

            ft.setBreadCrumbTitle(R.string.title_preferences_document_numbers);
            ft.replace(getId(), new NumberingPreferencesFragment(), FRAGMENT_DOCUMENT_NUMBERING);
            ft.addToBackStack(null);

            ft.commit();
        } else {
            Intent intent = new Intent(getContext(), FragmentHostActivity.class);
            intent
                    .putExtra("com.mayer.esale2.extra.FRAGMENT_NAME", NumberingPreferencesFragment.class.getName())
                    .putExtra("com.mayer.esale2.extra.FRAGMENT_TAG", FRAGMENT_DOCUMENT_NUMBERING)
                    .putExtra("com.mayer.esale2.extra.TITLE", R.string.title_preferences_document_numbers)
                    .putExtra("com.mayer.esale2.extra.PARENT_INTENT", getActivity().getIntent());
            startActivity(intent);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The preferences file is opened with MODE_MULTI_PROCESS, so reads are not limited to this
        // process's cached copy.
        setSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);

        setPreferencesFromResource(R.xml.preferences_general, rootKey);

        deviceNamePref = (StringPreference) findPreference("general:device");
        deviceNamePref.setOnPreferenceChangeListener(this);

        themePref = (StringListPreference) findPreference("general:theme");
        themePref.setOnPreferenceChangeListener(this);

        fontScalePref = (IntegerListPreference) findPreference("general:font-scale");
        fontScalePref.setOnPreferenceChangeListener(this);

        usageStatsPref = (SwitchPreferenceCompat) findPreference("general:usage-stats");
        // Enabled here in code whatever the XML resource declares.
        usageStatsPref.setEnabled(true);
        usageStatsPref.setOnPreferenceChangeListener(this);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        twoPane = getActivity().findViewById(R.id.content_secondary) != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The database must be open before hasUnsentDatabase runs, because that method queries it
        // and lists its directory.
        database = AppDatabase.getInstance();
        database.openDefault(getContext());

        numberingHelper = new LocalBackupHelper(getContext());
        hasUnsentDocuments = hasUnsentDatabase();

        // The fields are assigned before the superclass's onCreate runs.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        String key = preference.getKey();

        switch (key) {
            case "general:device":
                if (hasUnsentDocuments) {
                    Snackbar.make(getListView(), R.string.toast_document_unsent, Snackbar.LENGTH_LONG).show();
                } else {
                    super.onDisplayPreferenceDialog(preference);
                }
                break;
            default:
                super.onDisplayPreferenceDialog(preference);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_item_reset_indexes:
                showResetNumbersDialog();
                return true;
            case R.id.menu_item_document_indexes:
                showDocumentNumberingDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.preferences_general_menu, menu);
    }

    /**
     * Applies titles, messages and callbacks by tag each time a dialog is shown. The name-change
     * dialog makes "No" the default button, so an accidental confirm does not wipe data.
     */
    @Override
    public void onDialogShown(DialogFragment dialog) {
        String tag = dialog.getTag();

        switch (tag) {
            case NAME_CHANGE: {
                MessageDialog messageDialog = (MessageDialog) dialog;

                messageDialog.setTitleRes(R.string.title_question);
                messageDialog.setMessageRes(R.string.message_preferences_name_change);
                messageDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
                messageDialog.setPositiveTextRes(R.string.button_yes);
                messageDialog.setNegativeTextRes(R.string.button_no);

                messageDialog.setCloseable(true);
                messageDialog.setListener(this);
                break;
            }
            case NUMBER_DIALOG_TEMP: {
                RandomNumberDialog numberDialog = (RandomNumberDialog) dialog;

                numberDialog.setTitleRes(R.string.title_index_reset);
                numberDialog.setMessageRes(R.string.message_index_reset);
                numberDialog.setCloseable(true);
                numberDialog.setCallback(this);
                break;
            }
            case NUMBER_DIALOG_CHANGE: {
                RandomNumberDialog numberDialog = (RandomNumberDialog) dialog;

                numberDialog.setTitleRes(R.string.title_index_change);
                numberDialog.setMessageRes(R.string.message_index_change);
                numberDialog.setCloseable(true);
                numberDialog.setCallback(this);
                break;
            }
        }
    }

    /**
     * List item clicks are not used by any dialog on this screen.
     */
    @Override
    public void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Every button dismisses the dialog; only BUTTON_POSITIVE goes on to the tag's action.
     */
    @Override
    public void onButtonClick(DialogFragment dialog, int which) {
        String s = dialog.getTag();

        switch (s) {
            case NAME_CHANGE: {
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    break;
                }

                // Dismissed before the reset so the dialog is gone before the database is torn
                // down and reopened.
                dialog.dismiss();

                // The old name is read before setText so the log line can record both values.
                String oldName = deviceNamePref.getText();
                String newName = dialog.getArguments().getString(KEY_NAME, null);

                resetDatabase();
                // onPreferenceChange returned false for this key, so this is the call that stores
                // the new name, and it runs only after the reset succeeds.
                deviceNamePref.setText(newName);

                FileLogger.log("Device name changed; from = " + oldName + ", to = " + newName);
                Snackbar.make(getListView(), R.string.toast_device_name_changed, Snackbar.LENGTH_SHORT).show();
                break;
            }
            case NUMBER_DIALOG_TEMP: {
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    break;
                }

                dialog.dismiss();

                // Resets numbering with a null argument after the user confirms, then logs the
                // reason.
                database.resetNumbering(null);
                FileLogger.log("Document numeration reset; reason = USER_DECISION");

                Snackbar.make(getListView(), R.string.toast_index_reset, Snackbar.LENGTH_SHORT).show();
                break;
            }
            case NUMBER_DIALOG_CHANGE: {
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    break;
                }

                dialog.dismiss();
                // Confirming only navigates to the numbering screen; no data is changed here.
                openDocumentNumbering();
                break;
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        String s = preference.getKey();

        switch (s) {
            case "general:device":
                String name = (String) o;

                if ("pic".equalsIgnoreCase(name)) {
                    Snackbar.make(getListView(), R.string.toast_device_name_invalid, Snackbar.LENGTH_LONG).show();
                    return false;
                }

                Bundle args = new Bundle(1);
                args.putString(KEY_NAME, name);

                MessageDialog messageDialog = new MessageDialog();

                messageDialog.setArguments(args);
                messageDialog.show(getChildFragmentManager(), NAME_CHANGE);
                return false;
            case "general:theme":
                // Theme and font scale are passed to the application's callbacks right away, and
                // returning true lets the preference store the value.
                AppApplication.getInstance().getFontScaleCallbacks().setThemeMode((String) o);
                return true;
            case "general:font-scale":
                // The value is unboxed as an int, so this key must hold integers.
                AppApplication.getInstance().getFontScaleCallbacks().setFontScale((int) o);
                return true;
            case "general:usage-stats":
                boolean enabled = (boolean) o;
                Analytics.getInstance().setCollectionEnabled(enabled);
                return true;
        }

        // Keys not handled above are accepted unchanged.
        return true;
    }
}
