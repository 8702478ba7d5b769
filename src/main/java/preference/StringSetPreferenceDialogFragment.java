/*
 * Shows a multi-choice dialog that edits a string-set preference. The selection is copied from the
 * preference when the fragment is first created, is toggled in place as the user checks items, and
 * is kept across recreation through the saved-state bundle. It is written back only when the
 * dialog closes with a positive result. The changed flag links the click handler to the close
 * handler, so an untouched dialog writes nothing.
 */
package preference;

import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class StringSetPreferenceDialogFragment extends android.support.v7.preference.PreferenceDialogFragmentCompat implements DialogInterface.OnMultiChoiceClickListener {

	private CharSequence[] entryValues;
	private CharSequence[] entries;
	/**
	 * Holds entry values as strings, so the checked state of each item is matched through toString
	 * of its entry value.
	 */
	private Set<String> selectedValues = new HashSet<>();
	/**
	 * Becomes true on the first click that alters the set and stays true until the dialog closes;
	 * checking an item and then unchecking it still leaves it true.
	 */
	private boolean changed;

	/**
	 * getPreference in the base class looks up the preference by the "key" argument, so the
	 * fragment must be created through this method or be given the same argument.
	 */
	public static StringSetPreferenceDialogFragment newInstance(String key) {
		Bundle args = new Bundle(1);
		args.putString("key", key);

		StringSetPreferenceDialogFragment fragment = new StringSetPreferenceDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private StringSetPreference getStringSetPreference() {
		return (StringSetPreference) getPreference();
	}

	@Override
	protected void onPrepareDialogBuilder(android.support.v7.app.AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		// Null entry values give a zero-length array, so the dialog shows no checked items.
		final int entryCount = entryValues != null ? entryValues.length : 0;
		boolean[] checkedItems = new boolean[entryCount];
		for (int i = 0; i < entryCount; i++) {
			checkedItems[i] = selectedValues.contains(entryValues[i].toString());
		}

		builder.setMultiChoiceItems(entries, checkedItems, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On a fresh start the selection comes from the preference. After recreation it comes from
		// the saved state, so unconfirmed edits survive. The keys must match the ones written in
		// onSaveInstanceState.
		if (savedInstanceState == null) {
			StringSetPreference pref = getStringSetPreference();

			selectedValues.clear();
			selectedValues.addAll(pref.getValues());

			changed = false;
			entries = pref.getEntries();
			entryValues = pref.getEntryValues();
		} else {
			ArrayList<String> v = savedInstanceState.getStringArrayList("StringSetPreferenceDialogFragment.values");
			if (v != null) {
				selectedValues.clear();
				selectedValues.addAll(v);
			}
			changed = savedInstanceState.getBoolean("StringSetPreferenceDialogFragment.changed", false);
			entries = savedInstanceState.getCharSequenceArray("StringSetPreferenceDialogFragment.entries");
			entryValues = savedInstanceState.getCharSequenceArray("StringSetPreferenceDialogFragment.entryValues");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putStringArrayList("StringSetPreferenceDialogFragment.values", new ArrayList<>(selectedValues));
		savedInstanceState.putBoolean("StringSetPreferenceDialogFragment.changed", changed);
		savedInstanceState.putCharSequenceArray("StringSetPreferenceDialogFragment.entries", entries);
		savedInstanceState.putCharSequenceArray("StringSetPreferenceDialogFragment.entryValues", entryValues);
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		StringSetPreference pref = getStringSetPreference();

		// setValues runs only when the dialog was confirmed, something changed, and callChangeListener accepts
		// the set.
		if (positiveResult && changed) {
			final Set<String> values = selectedValues;
			if (pref.callChangeListener(values)) {
				pref.setValues(values);
			}
		}

		changed = false;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// which indexes the same array used to build the checked list, so entries and entryValues
		// are expected to line up one to one.
		final String value = entryValues[which].toString();
		boolean modified = changed;
		if (isChecked) {
			// add and remove return false when the set already matches, so a callback for an
			// unchanged state does not set the flag.
			modified |= selectedValues.add(value);
		} else {
			modified |= selectedValues.remove(value);
		}
		changed = modified;
	}
}
