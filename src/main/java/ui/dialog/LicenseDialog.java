/*
 * Registers a license key against a serial number from LicenseManager. When default license info
 * exists, the dialog shows its formatted key and an input field. Confirming runs checkKey and then
 * register, and the dialog closes only after a successful registration. Without license info, a
 * message layout with a single OK button is shown instead. The serial is parcelled into the saved
 * state, so a recreated dialog keeps the same mode.
 */
package ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.AppApplication;
import app.selection.ViewUtils;
import app.text.SerialKeyWatcher;
import app.util.LicenseManager;
import app.util.LicenseManager.LicenseInfo;

import com.mayer.esale2.R;

import content.SettingsStore;
import widget.Toaster;

/**
 * Dialog that displays the serial number and asks for a key.
 */
public final class LicenseDialog extends BaseDialogFragment
        implements View.OnClickListener, View.OnKeyListener, TextView.OnEditorActionListener, TextWatcher {

    private LicenseManager licenseManager;
    /**
     * A null value selects the message-only layout and behaviour in both onCreateView and
     * onCreateDialog.
     */
    private LicenseInfo serial;

    // widgets
    private Button positiveButton;
    private Button negativeButton;
    private EditText inputView;
    private TextInputLayout inputLayout;
    private TextView messageView;
    private TextView serialNumberView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // The message layout has no serial or input views, so some lookups below can give null
        // there; that is why the input setup runs only when a serial exists.
        int layoutId = (serial != null) ? R.layout.dialog_license : R.layout.dialog_message;
        View view = inflater.inflate(layoutId, container, false);

        // initialize widgets.
        messageView = view.findViewById(R.id.txtField1);
        serialNumberView = view.findViewById(R.id.lblSerialNumber);
        inputView = view.findViewById(R.id.txtInput);
        inputLayout = view.findViewById(R.id.txtInputLayout);
        positiveButton = view.findViewById(R.id.button1);
        negativeButton = view.findViewById(R.id.button2);

        if (serial != null) {
            // show the serial number
            serialNumberView.setText(serial.formattedKey);

            // add a text watcher for the key input.
            inputView.addTextChangedListener(new SerialKeyWatcher());
            inputView.addTextChangedListener(this);
            inputView.setOnEditorActionListener(this);
            inputView.setOnKeyListener(this);
        } else {
            messageView.setText(R.string.message_registration2);

            // Without a serial, the negative button is relabelled OK, made visible and focused;
            // pressing it dismisses the dialog.
            negativeButton.setText(R.string.button_ok);
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.requestFocus();
        }

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit clears an error left by a rejected key.
        inputLayout.setError(null);
        inputLayout.setErrorEnabled(false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onCreate(Bundle savedState) {
        // LicenseManager is fetched first because a fresh dialog asks it for the default license
        // info.
        licenseManager = LicenseManager.getInstance();

        if (savedState != null)
            serial = savedState.getParcelable("esale:serial");
        else
            serial = licenseManager.getDefaultLicenseInfo();

        super.onCreate(savedState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("esale:serial", serial);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        Dialog dialog = super.onCreateDialog(savedState);

        // keep the message-only dialog from interacting with the input method
        if (serial == null) {
            Window window = dialog.getWindow();
            // The window can be null, so the flag is added only when one exists.
            if (window != null)
                window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button1: {
                // The key text and the serial's type go to checkKey; a result of 0 leaves the
                // dialog open with the error under the input.
                String inputText = ViewUtils.getTextOrNull(inputView);

                // validate key with the serial
                int activation = licenseManager.checkKey(inputText, serial.type, 0);

                if (activation == 0) {
                    inputLayout.setError(getString(R.string.toast_license_invalid));
                } else {
                    // A non-zero activation is passed on to register; if that fails, a toast is
                    // shown and the dialog stays open for another try.
                    boolean registered = licenseManager.register(inputText, serial.type, activation);
                    if (!registered) {
                        Toaster.makeText(getActivity(), R.string.toast_license_error, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // remove assigned tin number if needed.
                    if (activation == 66) {
                        // For an activation value of 66, the device setting in SettingsStore is
                        // set to an empty string and a toast is shown before closing.
                        SettingsStore store = new SettingsStore(AppApplication.getInstance());
                        store.setDevice("");

                        Toaster.makeText(getActivity(), R.string.toast_enter_tin, Toast.LENGTH_LONG).show();
                    }

                    // Only a successful registration reaches this dismiss.
                    dismiss();
                }
                break;
            }

            case R.id.button2:
                dismiss();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                // A null event or key-up confirms through onClick, and DONE is consumed either
                // way.
                if ((event == null || event.getAction() == KeyEvent.ACTION_UP) && positiveButton.isEnabled())
                    onClick(positiveButton);

                return true;
        }

        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.isCanceled())
            return false;

        switch (v.getId()) {
            case R.id.txtInput:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        // Enter is consumed on both down and up, and only key-up submits the key.
                        if (event.getAction() == KeyEvent.ACTION_UP && positiveButton.isEnabled())
                            onClick(positiveButton);

                        return true;
                }
        }

        return false;
    }
}
