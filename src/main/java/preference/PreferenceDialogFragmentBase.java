/*
 * A preference screen fragment that decides which dialog opens for a dialog preference.
 * onDisplayPreferenceDialog asks the callback fragment, then the activity. If neither handles the
 * request and no dialog is showing under the fixed tag, it takes the fragment from
 * createDialogFragment, which maps this package's preference types to their dialogs, or falls back
 * to the support library's edit-text, list and multi-select dialogs. It also lets callers choose
 * the shared preferences file, and it treats a click on a preference whose intent no activity
 * resolves as handled.
 */
package preference;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.EditTextPreferenceDialogFragmentCompat;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.ListPreferenceDialogFragmentCompat;
import android.support.v7.preference.MultiSelectListPreferenceDialogFragmentCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.internal.AbstractMultiSelectListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public abstract class PreferenceDialogFragmentBase extends PreferenceFragmentCompat {

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Try Fragment callback
        boolean handled = false;
        if (getCallbackFragment() instanceof OnPreferenceDisplayDialogCallback) {
            handled = ((OnPreferenceDisplayDialogCallback) getCallbackFragment()).onPreferenceDisplayDialog(this, preference);
        }

        // Try Activity callback
        if (!handled && getActivity() instanceof OnPreferenceDisplayDialogCallback) {
            handled = ((OnPreferenceDisplayDialogCallback) getActivity()).onPreferenceDisplayDialog(this, preference);
        }

        if (handled) {
            return;
        }

        // One preference dialog at a time: a click while the tagged dialog is still attached is
        // ignored.
        if (getFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG") != null) {
            return;
        }

        // A subclass can override createDialogFragment to add types; null means no type in that
        // mapping matched.
        DialogFragment fragment = createDialogFragment(preference);
        if (fragment == null) {
            if (preference instanceof EditTextPreference) {
                fragment = EditTextPreferenceDialogFragmentCompat.newInstance(preference.getKey());
            } else if (preference instanceof ListPreference) {
                fragment = ListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
            } else if (preference instanceof AbstractMultiSelectListPreference) {
                fragment = MultiSelectListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
            } else {
                // Any other preference type has no dialog here, so it is rejected.
                throw new IllegalArgumentException("Tried to display dialog for unknown "
                        + "preference type. Did you forget to override onCreateCustomPreferenceDialog()?");
            }
        }

        // The dialog finds its preference through this target fragment and the key argument, so
        // the target must be set before show.
        fragment.setTargetFragment(this, 0);
        fragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
    }

    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        RecyclerView list = super.onCreateRecyclerView(inflater, parent, savedInstanceState);
        // Tells the RecyclerView that adapter changes don't change its own size, which spares it
        // relayouts of the list's bounds.
        list.setHasFixedSize(true);
        return list;
    }

    /**
     * Checked in order, so a class that extends more than one listed type gets the dialog of the
     * first match.
     */
    public DialogFragment createDialogFragment(Preference preference) {
        if (preference instanceof StringPreference) {
            return StringPreferenceDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof IntegerPreference) {
            return IntegerPreferenceDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof StringListPreference) {
            return StringListPreferenceDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof IntegerListPreference) {
            return IntegerListPreferenceDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof StringSetPreference) {
            return StringSetPreferenceDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof InformationPreference) {
            return InformationPreferenceDialogFragment.newInstance(preference.getKey());
        }

        return null;
    }

    /**
     * Preferences read through the manager after this call use the given file name and mode.
     */
    public void setSharedPreferences(String name, int mode) {
        PreferenceManager manager = getPreferenceManager();
        manager.setSharedPreferencesName(name);
        manager.setSharedPreferencesMode(mode);
    }

    private boolean canHandleIntent(Preference preference) {
        Intent intent = preference.getIntent();
        // True when there is no intent or an activity resolves it for MATCH_DEFAULT_ONLY; an
        // intent that nothing installed can open gives false.
        return intent == null || getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Returning true stops Preference from going on to start an intent that no activity
        // resolves.
        return super.onPreferenceTreeClick(preference) || !canHandleIntent(preference);
    }
}
