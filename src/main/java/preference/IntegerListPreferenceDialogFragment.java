/*
 * Shows an IntegerListPreference as a single-choice dialog of int values. On first creation,
 * onCreate loads the entries, the values and the current index from the preference; after
 * recreation it loads them from the bundle that onSaveInstanceState writes under the same three
 * keys. Tapping a row records its index, reports a positive click to the base class and dismisses
 * the dialog. onDialogClosed then receives true and stores the value at that index once the change
 * listener accepts it.
 */
package preference;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceDialogFragmentCompat;

/**
 * A single-choice list of int values where picking an item commits it and closes the dialog.
 */
public class IntegerListPreferenceDialogFragment extends PreferenceDialogFragmentCompat {

    private CharSequence[] entries;
    private int[] entryValues;
    private int selectedIndex;

    public static IntegerListPreferenceDialogFragment newInstance(String key) {
        final Bundle bundle = new Bundle(1);
        bundle.putString(ARG_KEY, key);

        final IntegerListPreferenceDialogFragment fragment = new IntegerListPreferenceDialogFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    private IntegerListPreference getIntegerListPreference() {
        return (IntegerListPreference) getPreference();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        if (state == null) {
            IntegerListPreference preference = getIntegerListPreference();
            // The index becomes the checked row; onDialogClosed stores nothing when the index lies
            // outside entryValues.
            selectedIndex = preference.findIndexOfValue(preference.getValue());
            entries = preference.getEntries();
            entryValues = preference.getEntryValues();
        } else {
            // 0 is used only when the key is missing from the saved bundle.
            selectedIndex = state.getInt("IntegerListPreferenceDialogFragment.index", 0);
            entries = state.getCharSequenceArray("IntegerListPreferenceDialogFragment.entries");
            entryValues = state.getIntArray("IntegerListPreferenceDialogFragment.entryValues");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putInt("IntegerListPreferenceDialogFragment.index", selectedIndex);
        state.putCharSequenceArray("IntegerListPreferenceDialogFragment.entries", entries);
        state.putIntArray("IntegerListPreferenceDialogFragment.entryValues", entryValues);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        builder.setSingleChoiceItems(entries, selectedIndex, this);
        // Picking an item closes the dialog, so no positive button is needed
        builder.setPositiveButton(null, null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult && entryValues != null && selectedIndex >= 0 && selectedIndex < entryValues.length) {
            final IntegerListPreference pref = getIntegerListPreference();
            final int value = entryValues[selectedIndex];
            // The change listener can reject the value, and the preference then keeps its old one.
            if (pref.callChangeListener(value)) {
                pref.setValue(value);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Non-negative values are list positions, and negative ones are the dialog's buttons.
        if (which >= 0) {
            selectedIndex = which;
            // Reporting BUTTON_POSITIVE makes the base class close with a positive result, which
            // is what lets onDialogClosed save the picked value.
            super.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            dialog.dismiss();
        } else {
            // Button presses keep their own negative codes and are handled by the base class.
            super.onClick(dialog, which);
        }
    }
}
