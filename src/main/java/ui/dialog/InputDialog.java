/*
 * Shows a dialog with one text field, a message and two buttons, and reports button presses to a
 * DialogListener. Each setter stores its value in a field and also applies it to the widgets when
 * the view exists. onCreateView replays all setters, so settings made before the view was built,
 * or restored from the bundle in onCreate, reach the new widgets. Every edit passes through
 * afterTextChanged, which cleans the text and, unless empty input is allowed, enables the positive
 * button only for non-empty text. Enter keys and the DONE editor action confirm through
 * onClick(positiveButton) only while that button is enabled.
 */
package ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.selection.ViewUtils;
import app.text.DecimalDigitsFilter;
import app.text.DecimalSeparatorTransformationMethod;
import app.text.TextCleaner;

import com.mayer.esale2.R;

import content.SettingsStore;

public class InputDialog extends BaseDialogFragment
        implements View.OnClickListener, View.OnKeyListener, TextView.OnEditorActionListener, TextWatcher {

    /**
     * When false, the positive button is enabled only while the input is non-empty; it defaults to
     * true.
     */
    private boolean allowEmpty;
    /**
     * Applied with TextCleaner.clean on every edit and when set; a null value skips the cleaning
     * in setIgnoredChars.
     */
    private CharSequence ignoredChars;
    private CharSequence message;
    /**
     * Last value given to setText; typing does not update it, so getText reads the widget while
     * the view exists.
     */
    private CharSequence text;
    private int inputType;
    /**
     * -1 means no limit; any value from 0 up turns on the counter and a LengthFilter.
     */
    private int maxLength;
    private int maxLines;
    /**
     * -1 means no DecimalDigitsFilter; 0 or more installs one built with this value.
     */
    private int digits;
    private CharSequence hint;
    private DialogListener listener;
    /**
     * Built in onCreate from the SettingsStore locale, so it exists before onCreateView passes
     * through setInputType.
     */
    private DecimalSeparatorTransformationMethod toggleTransformation;

    // widgets
    private Button positiveButton;
    private Button negativeButton;
    private EditText editText;
    private TextInputLayout inputLayout;
    private TextView messageView;

    /**
     * Once the listener is dropped, onClick ignores later button presses instead of reaching a
     * host that is gone.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Unregisters this fragment from the widgets and drops the references, so setters then only
     * store values until onCreateView applies them to a new view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        editText.removeTextChangedListener(this);
        editText.setOnEditorActionListener(null);
        editText = null;

        positiveButton.setOnClickListener(null);
        positiveButton = null;

        negativeButton.setOnClickListener(null);
        negativeButton = null;

        messageView = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // The widgets are looked up first because every setter below writes to them only when they
        // are non-null; the setters then replay the stored fields.
        View view = inflater.inflate(R.layout.dialog_input, container, false);

        // initialize widgets.
        messageView = view.findViewById(R.id.lblMessage);
        editText = view.findViewById(R.id.txtInput);
        inputLayout = view.findViewById(R.id.txtInputLayout);
        positiveButton = view.findViewById(R.id.button1);
        negativeButton = view.findViewById(R.id.button2);

        // set them up stuff with the properties needed
        setText(text);
        setMessage(message);
        setHint(hint);
        setInputType(inputType);
        setMaxLength(maxLength);
        setMaxLines(maxLines);
        setDigits(digits);
        setIgnoredChars(ignoredChars);
        setAllowEmpty(allowEmpty);

        // Listeners are attached after the setters run, so the initial setText does not pass
        // through afterTextChanged; setAllowEmpty has already set the button state from that
        // initial text.
        editText.addTextChangedListener(this);
        editText.setOnEditorActionListener(this);

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        return view;
    }

    /**
     * Cleaning runs before the emptiness check, so the button state reflects the cleaned text;
     * with allowEmpty true the button is left as setAllowEmpty set it.
     */
    @Override
    public void afterTextChanged(Editable s) {
        TextCleaner.clean(s, ignoredChars);

        if (!allowEmpty) {
            positiveButton.setEnabled(!TextUtils.isEmpty(s));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * A fresh dialog keeps text, message, hint and ignoredChars as the caller set them, but resets
     * the other fields to defaults, so setInputType, setMaxLength, setMaxLines, setDigits and
     * setAllowEmpty take effect only when called after onCreate. The defaults match the bundle
     * fallbacks used when restoring.
     */
    @Override
    public void onCreate(Bundle savedState) {
        SettingsStore store = new SettingsStore(getActivity());

        toggleTransformation = new DecimalSeparatorTransformationMethod(store.getLocale());

        if (savedState != null) {
            text = savedState.getCharSequence("esale:text");
            message = savedState.getCharSequence("esale:message");
            hint = savedState.getCharSequence("esale:hint");
            ignoredChars = savedState.getCharSequence("esale:ignoredChars");

            inputType = savedState.getInt("esale:inputType", InputType.TYPE_CLASS_TEXT);
            maxLength = savedState.getInt("esale:maxLength", -1);
            maxLines = savedState.getInt("esale:maxLines", 1);
            digits = savedState.getInt("esale:digits", -1);
            allowEmpty = savedState.getBoolean("esale:allowEmpty", true);
        } else {
            // initialize member variables to default values.
            // NOTE: text, message, hint and ignoredChars are not initialized.
            inputType = InputType.TYPE_CLASS_TEXT;
            maxLength = -1;
            maxLines = 1;
            digits = -1;
            allowEmpty = true;
        }

        super.onCreate(savedState);
    }

    /**
     * Saves the stored fields, not the widget contents; the listener is not saved and must be set
     * again after recreation.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putCharSequence("esale:text", text);
        outState.putCharSequence("esale:message", message);
        outState.putCharSequence("esale:hint", hint);
        outState.putCharSequence("esale:ignoredChars", ignoredChars);
        outState.putInt("esale:inputType", inputType);
        outState.putInt("esale:maxLength", maxLength);
        outState.putInt("esale:maxLines", maxLines);
        outState.putInt("esale:digits", digits);
        outState.putBoolean("esale:allowEmpty", allowEmpty);
    }

    /**
     * An empty or null message hides the view with GONE, so it takes no space.
     */
    public void setMessage(CharSequence message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
            messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Selecting all lets the first keystroke replace the preset text.
     */
    public void setText(CharSequence text) {
        this.text = text;
        if (editText != null) {
            editText.setText(text);
            editText.selectAll();
        }
    }

    public void setDigits(int digits) {
        this.digits = digits;
        /*
         * only set the digits filter if with digit value.
         */
        if (editText != null) {
            // Any value from 0 up adds a DecimalDigitsFilter built with it; a negative value
            // removes any filter of that class. For example, setDigits(2) adds one and
            // setDigits(-1) takes it away.
            if (digits > -1)
                ViewUtils.addInputFilter(editText, new DecimalDigitsFilter(digits));
            else
                ViewUtils.removeInputFilterOfClass(editText, DecimalDigitsFilter.class);
        }
    }

    /**
     * Reading a string resource needs the fragment attached to a context.
     */
    public void setHintRes(@StringRes int hintId) {
        setHint(getText(hintId));
    }

    /**
     * Flags are tested bitwise. For example, TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL gets the
     * decimal transformation and, having no multi-line flag, the Enter key handler.
     */
    public void setInputType(int inputType) {
        this.inputType = inputType;
        if (editText != null) {
            // use the decimal separator transformation for decimal numbers.
            if ((inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0)
                editText.setTransformationMethod(toggleTransformation);
            else
                editText.setTransformationMethod(null);

            // confirm the dialog through the enter key unless the input is multi-line
            if ((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0)
                editText.setOnKeyListener(null);
            else
                editText.setOnKeyListener(this);

            editText.setInputType(inputType);
        }
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;

        // The counter lives on the layout and the filter on the EditText, so both are needed. For
        // example, maxLength 20 shows a counter against 20 and the LengthFilter rejects input past
        // 20 characters.
        if (editText != null && inputLayout != null) {
            // enable max length counter if length is specific
            if (maxLength > -1) {
                inputLayout.setCounterEnabled(true);
                inputLayout.setCounterMaxLength(maxLength);
                ViewUtils.addInputFilter(editText, new InputFilter.LengthFilter(maxLength));
            } else {
                inputLayout.setCounterEnabled(false);
                ViewUtils.removeInputFilterOfClass(editText, InputFilter.LengthFilter.class);
            }
        }
    }

    public void setMaxLines(int maxLines) {
        // Values below 1 become 1; for example, 0 gives a single line.
        if (maxLines < 1) {
            maxLines = 1;
        }
        this.maxLines = maxLines;

        if (editText != null) {
            // More than one line wraps text vertically, while a single line scrolls horizontally
            // instead of wrapping.
            if (maxLines > 1) {
                editText.setMaxLines(maxLines);
                editText.setHorizontallyScrolling(false);
            } else {
                editText.setMaxLines(1);
                editText.setHorizontallyScrolling(true);
            }
        }
    }

    /**
     * Returns the text of the input in the dialog.
     * <p/>
     * If the view of the dialog does not exist, the text set last is returned.
     *
     * @return The current text input in the dialog.
     */
    @Nullable
    public String getText() {
        if (editText != null)
            return ViewUtils.getTextOrNull(editText);

        // Without a view this falls back to the stored text, converted to a String, with null kept
        // as null.
        return (text != null) ? text.toString() : null;
    }

    /**
     * Button ids map to DialogInterface constants; with no listener set, clicks do nothing.
     */
    @Override
    public void onClick(View v) {
        if (listener == null)
            return;

        switch (v.getId()) {
            case R.id.button1:
                listener.onButtonClick(this, DialogInterface.BUTTON_POSITIVE);
                break;

            case R.id.button2:
                listener.onButtonClick(this, DialogInterface.BUTTON_NEGATIVE);
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                // A soft keyboard action may arrive without an event; with an event, only key-up
                // confirms, so one press does not confirm twice. DONE is consumed either way.
                if ((event == null || event.getAction() == KeyEvent.ACTION_UP) && positiveButton.isEnabled())
                    onClick(positiveButton);

                return true;
        }

        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Canceled key events are left to the default handling.
        if (event.isCanceled())
            return false;

        switch (v.getId()) {
            case R.id.txtInput:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        // Both down and up of Enter are consumed so the field does not act on
                        // them, while only key-up confirms.
                        if (event.getAction() == KeyEvent.ACTION_UP && positiveButton.isEnabled())
                            onClick(positiveButton);

                        return true;
                }
        }

        return false;
    }

    /**
     * onCreateView assigns positiveButton and editText together and onDestroyView clears them
     * together, so a non-null button means the input can be read here.
     */
    public void setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
        if (positiveButton != null) {
            if (allowEmpty)
                positiveButton.setEnabled(true);
            else
                positiveButton.setEnabled(!TextUtils.isEmpty(editText.getText()));
        }
    }

    public void setIgnoredChars(CharSequence ignoredChars) {
        this.ignoredChars = ignoredChars;
        // A null value skips cleaning the current text, while the stored value still changes.
        if (editText != null && ignoredChars != null)
            TextCleaner.clean(editText.getText(), ignoredChars);
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (editText != null)
            editText.setHint(hint);
    }

    /**
     * The listener lives only in this field: it is not saved with the state and is cleared in
     * onDetach.
     */
    public void setListener(DialogListener listener) {
        this.listener = listener;
    }
}
