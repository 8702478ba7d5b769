/*
 * A preference screen for printer command settings, read from the "preferences" shared
 * preferences, with a menu action that copies one printer model's commands over the current ones.
 * The clone item opens a list dialog tagged "dialog:clone". onDialogShown fills that dialog with
 * model names, and onItemClick2 maps the clicked position to a model value. applyCommands then
 * stores that model's encoded commands through SettingsStore, rebuilds the screen, and offers an
 * undo snackbar that writes the earlier values back.
 */
package ui2;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import app.adapter.FilterableArrayAdapter;
import content.SettingsStore;
import ui.dialog.DialogListener;
import ui.dialog.ListDialog;
import preference.PreferenceDialogFragmentBase;
import print.PrinterCommand;
import print.PrinterModel;

import com.mayer.esale2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public final class PrinterCommandsFragment extends PreferenceDialogFragmentBase implements DialogListener {
    private void showCloneDialog() {
        // The check stops a second dialog from opening after repeated taps or after recreation,
        // when the child manager still holds the first one.
        if (getChildFragmentManager().findFragmentByTag("dialog:clone") != null) {
            return;
        }
        // The dialog is shown bare; onDialogShown sets its title, adapter and listener.
        ListDialog dialog = new ListDialog();
        dialog.show(getChildFragmentManager(), "dialog:clone");
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Binds the screen to the shared preferences named "preferences" before the XML is
        // inflated, so the preferences read and write that file.
        setSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
        setPreferencesFromResource(R.xml.preferences_printer_commands, rootKey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.preferences_printer_commands_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_item_commands_clone) {
            return super.onOptionsItemSelected(item);
        }
        showCloneDialog();
        return true;
    }

    @Override
    public void onDialogShown(DialogFragment dialog) {
        String tag = dialog.getTag();
        char c = 65535;
        // The hash test alone is not enough, so equals confirms the exact tag. For any other tag c
        // keeps 65535 and the method returns.
        if (tag.hashCode() == -339224405 && tag.equals("dialog:clone")) {
            c = 0;
        }
        if (c != 0) {
            return;
        }
        // The first entry is skipped
        String[] printerModels = getResources().getStringArray(R.array.prefs_printer_model_entries);
        // The first model entry is left out of the list. For entries [A, B, C] the list shows [B,
        // C], and list position 0 means B.
        ArrayList<String> items = new ArrayList<>(printerModels.length - 1);
        Collections.addAll(items, printerModels);
        items.remove(0);
        FilterableArrayAdapter<String> adapter = new FilterableArrayAdapter<>(R.layout.listitem_single_choice, items);
        ListDialog listDialog = (ListDialog) dialog;
        listDialog.setTitle(R.string.title_preferences_clone);
        listDialog.setCloseable(true);
        listDialog.setListener(this);
        listDialog.setAdapter(adapter);
    }

    /**
     * Buttons need no handling; the dialog closes through its closeable setting or through an item
     * click.
     */
    @Override
    public void onButtonClick(DialogFragment dialog, int button) {
    }

    @Override
    public void onItemClick2(DialogFragment dialog, AdapterView<?> adapterView, View view, int position, long id) {
        String tag = dialog.getTag();
        char c = 65535;
        if (tag.hashCode() == -339224405 && tag.equals("dialog:clone")) {
            c = 0;
        }
        if (c != 0) {
            return;
        }
        String[] values = getResources().getStringArray(R.array.prefs_printer_model_values);
        // The +1 undoes the skipped first entry, so list position 0 reads values[1]. A null result
        // makes applyCommands return without changes.
        PrinterModel selectedModel = PrinterModel.parse(values[position + 1], null);
        dialog.dismiss();
        applyCommands(selectedModel);
    }

    private void applyCommands(PrinterModel model) {
        if (model == null) {
            return;
        }
        final SettingsStore settingsStore = new SettingsStore(getContext());
        // The current encoded values are saved before they are overwritten. The undo listener
        // keeps this map to restore them.
        final HashMap<PrinterCommand, byte[]> settings = settingsStore.getEncodedValues();
        settingsStore.setEncodedValues(PrinterModel.getCommands(getContext(), model));
        // The screen is cleared and inflated again so the preferences show the newly stored
        // commands.
        getPreferenceScreen().removeAll();
        addPreferencesFromResource(R.xml.preferences_printer_commands);
        Snackbar snackbar = Snackbar.make(getListView(), R.string.toast_preferences_clone, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.button_undo, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Undo writes the saved map back and rebuilds the screen the same way.
                settingsStore.setEncodedValues(settings);
                PrinterCommandsFragment.this.getPreferenceScreen().removeAll();
                PrinterCommandsFragment.this.addPreferencesFromResource(R.xml.preferences_printer_commands);
            }
        });
        snackbar.show();
    }
}
