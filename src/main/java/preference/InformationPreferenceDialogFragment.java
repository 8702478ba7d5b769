/*
 * Shows a read-only information dialog: closing it writes nothing back, links in the message
 * become clickable once the dialog is shown, and the negative button is removed.
 */
package preference;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public final class InformationPreferenceDialogFragment extends PreferenceDialogFragmentCompat {

    public static InformationPreferenceDialogFragment newInstance(String key) {
        final Bundle bundle = new Bundle(1);
        bundle.putString(ARG_KEY, key);

        final InformationPreferenceDialogFragment fragment = new InformationPreferenceDialogFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
    }

    @Override
    public void onStart() {
        // The message view exists only once super.onStart() has shown the dialog, so the lookup
        // must come after this call.
        super.onStart();

        // Make links in the message clickable
        ((TextView) getDialog().findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // A null label drops the negative button that the superclass set up from the preference.
        builder.setNegativeButton(null, null);
    }
}
