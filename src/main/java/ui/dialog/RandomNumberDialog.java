/*
 * Shows a randomly generated eight-digit number and asks the user to type it back before the
 * dialog can be confirmed. The number is created once in onCreate and carried through saved state,
 * so the same number is shown again after recreation. Edits to the input field clear any error and
 * enable the confirm button only when the field is non-empty. Confirm, the keyboard Done action
 * and the Enter keys all go through onClick. There the input is compared with the number, and the
 * callback receives BUTTON_POSITIVE only on an exact match.
 */
package ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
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

import com.mayer.esale2.R;

import app.selection.ViewUtils;

import java.util.Random;

public final class RandomNumberDialog extends BaseDialogFragment implements View.OnClickListener, View.OnKeyListener, TextView.OnEditorActionListener, TextWatcher {
    /**
     * Callback
     */
    private DialogListener callback;

    /**
     * Dialog-Meldung
     */
    private CharSequence message;

    /**
     * Benötigte Eingabe
     */
    private CharSequence requiredInput;

    /**
     * Bedienelement für Meldungstext
     */
    private TextView messageView;

    /**
     * Bedienelement zur Anzeige der geforderten Zahl
     */
    private TextView numberView;

    /**
     * Bedienelement der Eingabe
     */
    private EditText inputEdit;

    /**
     * Textfeld inkl. Meldungsfunktion
     */
    private android.support.design.widget.TextInputLayout inputLayout;

    /**
     * Schaltfläche für bestätigen
     */
    private Button confirmButton;

    /**
     * Schaltfläche für abbrechen
     */
    private Button cancelButton;

    /**
     * The number is generated only on a fresh start; after recreation it comes from the bundle, so
     * the user never sees it change mid-entry.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // nextInt(88888889) yields 0 to 88888888, so the sum ranges from 11111111 to 99999999.
        // That is always eight digits, which matches the length filter applied in onCreateView.
        if (savedInstanceState != null) {
            // Status wiederherstellen
            this.message = savedInstanceState.getCharSequence("esale:message");
            this.requiredInput = savedInstanceState.getCharSequence("esale:requiredInput");
        } else {
            // Zahl generieren
            this.requiredInput = Integer.toString(11111111 + new Random().nextInt(88888889));
        }
        super.onCreate(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        // nicht verwendet
    }

    /*
     * (non-Javadoc)
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // nicht verwendet
    }

    /*
     * (non-Javadoc)
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    @Override
    public void afterTextChanged(final Editable s) {
        // Fehlermeldung löschen
        this.inputLayout.setError(null);
        // Every edit removes a previous mismatch error, so the message disappears as soon as the
        // user starts correcting the entry.
        this.inputLayout.setErrorEnabled(false);

        // Schaltfläche aktualisieren
        this.confirmButton.setEnabled(!TextUtils.isEmpty(s));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.callback = null;
    }

    /**
     * Listeners are detached before the view references are dropped, so late events cannot reach a
     * fragment whose views are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.inputEdit.removeTextChangedListener(this);
        this.inputEdit.setOnEditorActionListener(null);
        this.inputEdit = null;
        this.confirmButton.setOnClickListener(null);
        this.confirmButton = null;
        this.cancelButton.setOnClickListener(null);
        this.cancelButton = null;
        this.numberView = null;
        this.messageView = null;
    }

    /**
     * The fields set here are read by the listeners, so the fragment must pass through
     * onCreateView before any click or key event arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout laden
        final View view;
        view = inflater.inflate(R.layout.dialog_input_random, container, false);

        // Bedienelemente ermitteln
        this.messageView = (TextView) view.findViewById(R.id.lblMessage);
        this.numberView = (TextView) view.findViewById(R.id.lblNumber);
        this.inputEdit = (EditText) view.findViewById(R.id.txtInput);
        this.inputLayout = (android.support.design.widget.TextInputLayout) view.findViewById(R.id.txtInputLayout);
        this.confirmButton = (Button) view.findViewById(R.id.button1);
        this.cancelButton = (Button) view.findViewById(R.id.button2);

        // Inhalt übertragen
        setMessage(this.message);
        // The number is placed in the view only here; the field itself is not updated when the
        // view is recreated.
        this.numberView.setText(this.requiredInput);

        // Eingabe initialisieren
        this.inputEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The limit of 8 matches the digit count of the generated number, so the user cannot type
        // past a valid answer.
        ViewUtils.addInputFilter(this.inputEdit, new InputFilter.LengthFilter(8));

        // Ereignisse zuweisen
        this.inputEdit.addTextChangedListener(this);
        this.inputEdit.setOnEditorActionListener(this);
        this.inputEdit.setOnKeyListener(this);
        // The confirm button starts enabled only if the field already holds text, for example text
        // restored by the framework.
        this.confirmButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);

        // Bestätigen-Schaltfläche aktivieren
        this.confirmButton.setEnabled(!TextUtils.isEmpty(this.inputEdit.getText()));
        return view;
    }

    /**
     * Both values are saved so the restored dialog shows the same number and message as before.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("esale:requiredInput", this.requiredInput);
        outState.putCharSequence("esale:message", this.message);
    }

    /**
     * Meldungstext ändern
     *
     * @param resId Ressource der Statusmeldung
     */
    public void setMessageRes(final int resId) {
        setMessage(getText(resId));
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Without a callback, the confirm button does nothing at all, including the check of the
        // input and the error message.
        if (this.callback == null) {
            // niemand möchte informiert werden
            return;
        }
        switch (v.getId()) {
            case R.id.button1: {
                // wir prüfen die Eingabe
                final String inputText = ViewUtils.getTextOrNull(this.inputEdit);
                // The comparison is an exact string match. For example, if the number is
                // "48213907" and the user types "4821390", the strings differ, so the error is
                // shown and the dialog stays open.
                if (!this.requiredInput.equals(inputText)) {
                    // Fehlermeldung anzeigen
                    this.inputLayout.setError(getString(R.string.toast_number_invalid));
                    // The early return keeps the dialog open; the error stays visible until the
                    // next edit clears it in afterTextChanged.
                    return;
                }

                // wir schließen den Dialog mit OK
                if (this.callback != null) {
                    // This is reached only after a match, so BUTTON_POSITIVE always means the user
                    // typed the shown number.
                    this.callback.onButtonClick(this, DialogInterface.BUTTON_POSITIVE);
                }
                break;
            }
            // Cancel is reported without looking at the input.
            case R.id.button2: {
                // wir schließen den Dialog mit Abbrechen
                this.callback.onButtonClick(this, DialogInterface.BUTTON_NEGATIVE);
                break;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE: {
                // A null event comes from the soft keyboard's Done action. For hardware keys, only
                // the release confirms, so one press does not confirm twice.
                if ((event == null || event.getAction() == KeyEvent.ACTION_UP) && this.confirmButton.isEnabled()) {
                    // wir bestätigen den Dialog
                    onClick(this.confirmButton);
                }
                // Done is consumed even when confirm is disabled, so an empty field does not
                // trigger the default editor action.
                return true;
            }
            default: {
                // Aktion nicht erkannt
                return false;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnKeyListener#onKey(android.view.View, int, android.view.KeyEvent)
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Canceled key events are passed on unhandled.
        if (event.isCanceled()) {
            // Ereignis wurde bereits verarbeitet
            return false;
        }
        switch (v.getId()) {
            case R.id.txtInput: {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    // Both the press and the release of Enter are consumed, so the key never
                    // reaches the field itself; only the release confirms.
                    case KeyEvent.KEYCODE_NUMPAD_ENTER: {
                        // Ereignis verarbeiten
                        if (event.getAction() == KeyEvent.ACTION_UP && confirmButton.isEnabled()) {
                            // wir bestätigen den Dialog
                            onClick(confirmButton);
                        }
                        return true;
                    }
                }
                return false;
            }
            default: {
                // Element nicht erkannt
                return false;
            }
        }
    }

    /**
     * Meldungstext ändern
     *
     * @param text Meldungstext
     */
    public void setMessage(CharSequence text) {
        // The text is stored so that a message set before the view exists is applied later by
        // onCreateView.
        this.message = text;
        if (this.messageView != null) {
            this.messageView.setText(text);
            // An empty or null message hides the view entirely, leaving no blank gap above the
            // number.
            this.messageView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Rückruf registrieren
     *
     * @param callback Rückruf oder <code>null</code>, wenn keine Ereignisse gemeldet werden sollen
     */
    public void setCallback(DialogListener callback) {
        this.callback = callback;
    }
}
