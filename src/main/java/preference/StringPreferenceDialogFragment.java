/*
 * Edits a string preference through a text field in a dialog. onCreate takes the starting text
 * from the preference, or from the saved bundle after recreation. onBindDialogView lets the
 * preference configure the field, fills it, and enables the password visibility toggle for
 * password input types when the layout wraps the field in a TextInputLayout. A positive close
 * stores the text, with empty text turned to null, only if the preference accepts the change, and
 * the keyboard's done or enter key takes that same positive path.
 */
package preference;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.util.ConversionUtils;

public final class StringPreferenceDialogFragment extends PreferenceDialogFragmentCompat
        implements TextView.OnEditorActionListener {

    /**
     * Set in onBindDialogView; onDialogClosed reads it, so the view must be bound before the
     * dialog closes.
     */
    private EditText editText;
    /**
     * Only seeds the field; it is not updated while the user types.
     */
    private CharSequence text;

    public static StringPreferenceDialogFragment newInstance(String key) {
        final Bundle bundle = new Bundle(1);
        bundle.putString(ARG_KEY, key);

        final StringPreferenceDialogFragment fragment = new StringPreferenceDialogFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected boolean needInputMethod() {
        return true;
    }

    private StringPreference getStringPreference() {
        return (StringPreference) getPreference();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        editText = (EditText) view.findViewById(android.R.id.edit);
        if (editText == null) {
            // Failing here keeps a null field from reaching onDialogClosed.
            throw new IllegalStateException("Dialog view must contain an EditText with id @android:id/edit");
        }

        StringPreference stringPref = getStringPreference();
        stringPref.configureEditText(editText);
        editText.setOnEditorActionListener(this);
        editText.setSelectAllOnFocus(true);
        editText.setText(text);

        // This view is optional: a layout without a TextInputLayout under android.R.id.inputArea
        // just gets no toggle.
        final TextInputLayout editTextLayout =
                (TextInputLayout) view.findViewById(android.R.id.inputArea);

        if (editTextLayout != null) {
            editTextLayout.setPasswordVisibilityToggleEnabled(stringPref.isPasswordInput());
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        if (state == null) {
            text = getStringPreference().getText();
        } else {
            // Read back from the key written in onSaveInstanceState.
            text = state.getCharSequence("StringPreferenceDialogFragment.text");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putCharSequence("StringPreferenceDialogFragment.text", text);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) {
            return;
        }

        String value = ConversionUtils.toStringOrNull(editText.getText());
        // Empty text is stored as null, which also makes StringPreference disable its dependents.
        if (value != null && value.length() == 0) {
            value = null;
        }

        StringPreference preference = getStringPreference();
        // StringPreference refuses unchanged text here, so saving the same text writes nothing and
        // calls no listener.
        if (preference.callChangeListener(value)) {
            preference.setText(value);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        switch (actionId) {
            // IME_NULL is the action id sent for a hardware enter key.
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
