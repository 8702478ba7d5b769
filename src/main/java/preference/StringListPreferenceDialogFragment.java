/*
 * Shows a single-choice list for a string list preference and stores the value behind the tapped
 * row. onCreate copies the labels, the values and the current index from the preference, or from
 * the saved bundle after recreation, so the list can be rebuilt without reading the preference
 * again. A row tap records its index and closes the dialog as a positive result, and
 * onDialogClosed then maps that index to its entry value.
 */
package preference;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceDialogFragmentCompat;

public class StringListPreferenceDialogFragment extends PreferenceDialogFragmentCompat {

    private CharSequence[] entries;
    private CharSequence[] entryValues;
    private int selectedIndex;

    public static StringListPreferenceDialogFragment newInstance(String key) {
        final Bundle bundle = new Bundle(1);
        bundle.putString(ARG_KEY, key);

        final StringListPreferenceDialogFragment fragment = new StringListPreferenceDialogFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    private StringListPreference getStringListPreference() {
        return (StringListPreference) getPreference();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        if (state == null) {
            StringListPreference preference = getStringListPreference();
            selectedIndex = preference.findIndexOfValue(preference.getValue());
            entries = preference.getEntries();
            entryValues = preference.getEntryValues();
        } else {
            // The default of 0 is used only when the bundle lacks the key.
            selectedIndex = state.getInt("StringListPreferenceDialogFragment.index", 0);
            entries = state.getCharSequenceArray("StringListPreferenceDialogFragment.entries");
            entryValues = state.getCharSequenceArray("StringListPreferenceDialogFragment.entryValues");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putInt("StringListPreferenceDialogFragment.index", selectedIndex);
        state.putCharSequenceArray("StringListPreferenceDialogFragment.entries", entries);
        state.putCharSequenceArray("StringListPreferenceDialogFragment.entryValues", entryValues);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Row taps arrive at this fragment's onClick, with which set to the row index.
        builder.setSingleChoiceItems(entries, selectedIndex, this);
        // Picking an item closes the dialog, so no positive button is needed
        builder.setPositiveButton(null, null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // A positive close writes only for an index inside entryValues, e.g. 0 to 2 for three
        // values; a negative index leaves the preference alone.
        if (positiveResult && entryValues != null && selectedIndex >= 0 && selectedIndex < entryValues.length) {
            final StringListPreference pref = getStringListPreference();
            // A null entry value is stored as null rather than as the text "null".
            final String value = entryValues[selectedIndex] != null ? entryValues[selectedIndex].toString() : null;
            if (pref.callChangeListener(value)) {
                pref.setValue(value);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Row indices are 0 or above, while the button constants are negative, so a row tap is
        // recorded as a positive press before the dialog is dismissed.
        if (which >= 0) {
            selectedIndex = which;
            super.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            dialog.dismiss();
        } else {
            // Button presses pass through unchanged, e.g. BUTTON_NEGATIVE gives a negative result.
            super.onClick(dialog, which);
        }
    }
}
