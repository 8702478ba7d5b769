/*
 * Edits an integer preference through a text field in a dialog. onCreate takes the starting value
 * from the preference, or from the saved bundle after recreation. onBindDialogView lets the
 * preference set up the field and then fills it. A positive close parses the text and stores it
 * only if the change listener accepts it, and the keyboard's done or enter key takes that same
 * positive path.
 */
package preference;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.util.ConversionUtils;

public final class IntegerPreferenceDialogFragment extends PreferenceDialogFragmentCompat
        implements TextView.OnEditorActionListener {

    /**
     * Set in onBindDialogView; onDialogClosed reads it, so the dialog view must have been bound
     * first.
     */
    private EditText editText;
    /**
     * Only seeds the field; it is not updated while the user types.
     */
    private int value;

    public static IntegerPreferenceDialogFragment newInstance(String key) {
        final Bundle bundle = new Bundle(1);
        bundle.putString(ARG_KEY, key);

        final IntegerPreferenceDialogFragment fragment = new IntegerPreferenceDialogFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    private IntegerPreference getIntegerPreference() {
        return (IntegerPreference) getPreference();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        editText = (EditText) view.findViewById(android.R.id.edit);
        // Failing here keeps a null field from reaching onDialogClosed.
        if (editText == null) {
            throw new IllegalStateException("Dialog view must contain an EditText with id @android:id/edit");
        }

        getIntegerPreference().onBindEditText(editText);
        editText.setOnEditorActionListener(this);
        editText.setSelectAllOnFocus(true);
        editText.setText(String.valueOf(value));
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        if (state == null) {
            // First creation reads the stored preference; a recreation uses the value saved under
            // the same key in onSaveInstanceState.
            value = getIntegerPreference().getValue();
        } else {
            value = state.getInt("IntegerPreferenceDialogFragment.value");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putInt("IntegerPreferenceDialogFragment.value", value);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) {
            return;
        }

        IntegerPreference preference = getIntegerPreference();
        // The preference's minimum is the default handed to parseIntOrDefault; this local shadows
        // the field of the same name, which stays unchanged.
        int value = ConversionUtils.parseIntOrDefault(editText.getText(), preference.getMin());
        // A listener returning false vetoes the change and the preference keeps its old value.
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
    }

    @Override
    protected boolean needInputMethod() {
        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // IME_NULL is the action id sent for a hardware enter key.
        switch (actionId) {
            case EditorInfo.IME_NULL:
                final View next = v.focusSearch(View.FOCUS_DOWN);
                if (next != null && next.onCheckIsTextEditor()) {
                    // Let the next field grab the focus, don't finish the dialog yet
                    break;
                }
                // else... fall through to finish the dialog

            case EditorInfo.IME_ACTION_DONE:
                // An enter key fires both a down and an up event; acting only on ACTION_UP, or on
                // a soft-keyboard action with no event, submits the dialog once.
                if (event == null ||
                        event.getAction() == KeyEvent.ACTION_UP) {
                    final Dialog dialog = getDialog();
                    if (dialog != null) {
                        // Going through onClick records the positive button, so onDialogClosed
                        // receives true when dismiss closes the dialog.
                        onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                }

                // True is returned for the ACTION_DOWN half as well, so the whole key press is
                // consumed.
                handled = true;
        }

        return handled;
    }
}
