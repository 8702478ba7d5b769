/*
 * Shows a message with up to three buttons and reports which one is pressed to a DialogListener as
 * a DialogInterface button constant. Texts are stored by the setters and applied to the widgets
 * when the view exists, either directly or when onCreateView replays the setters. A button whose
 * text is null is hidden. If sound is enabled when a fresh dialog is created, the default
 * notification ringtone is loaded in onCreate, played on each onResume and stopped in onDetach. On
 * first creation only, focus goes to the button chosen with setDefaultButton.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.mayer.esale2.R;

/**
 * Dialog that displays a message with up to three buttons and an optional notification sound.
 */
public class MessageDialog extends BaseDialogFragment implements View.OnClickListener {

    private CharSequence message;
    private CharSequence negativeText;
    private CharSequence neutralText;
    private CharSequence positiveText;

    private DialogListener listener;
    /**
     * Read only in onCreate of a fresh dialog and not saved, so it must be set before the dialog
     * is created.
     */
    private boolean soundEnabled;
    /**
     * Compared against the DialogInterface button constants; any other value, such as the default
     * 0, focuses no button.
     */
    private int defaultButton;
    private Ringtone dialogSound;

    // widgets
    private TextView messageView;
    private Button positiveButton;
    private Button neutralButton;
    private Button negativeButton;

    @Override
    public void onDetach() {
        super.onDetach();
        // Stopping here ends a sound still playing when the dialog goes away; with the field
        // nulled, a later onResume plays nothing.
        if (dialogSound != null) {
            // release resources.
            dialogSound.stop();
            dialogSound = null;
        }
        listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        positiveButton.setOnClickListener(null);
        neutralButton.setOnClickListener(null);
        negativeButton.setOnClickListener(null);

        messageView = null;
        positiveButton = null;
        neutralButton = null;
        negativeButton = null;
    }

    @Override
    public void onResume() {
        // Plays on every resume, so coming back to a dialog that is still shown plays the sound
        // again.
        super.onResume();
        if (dialogSound != null) {
            dialogSound.play();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // The lookups come before the setters so that the stored texts reach the widgets and set
        // each button's visibility.
        View view = inflater.inflate(R.layout.dialog_message, container, false);

        // initialize widgets.
        messageView = view.findViewById(R.id.txtField1);
        positiveButton = view.findViewById(R.id.button1);
        neutralButton = view.findViewById(R.id.button3);
        negativeButton = view.findViewById(R.id.button2);

        // setup all optional properties
        setMessage(message);
        setPositiveText(positiveText);
        setNeutralText(neutralText);
        setNegativeText(negativeText);

        // Focus is requested only on first creation, not after recreation from saved state.
        if (savedState == null) {
            // focus the default button.
            switch (defaultButton) {
                case DialogInterface.BUTTON_NEGATIVE:
                    negativeButton.requestFocus();
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    neutralButton.requestFocus();
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    positiveButton.requestFocus();
                    break;
            }
        }

        // listen to button pressings.
        positiveButton.setOnClickListener(this);
        neutralButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        return view;
    }

    /**
     * getString fills the format arguments. For example, a resource "Deleted %1$d items" with 3
     * gives "Deleted 3 items". This needs the fragment attached.
     */
    public void setFormattedMessage(@StringRes int messageId, Object... formatArgs) {
        setMessage(getString(messageId, formatArgs));
    }

    @Override
    public void onCreate(Bundle savedState) {
        // restore member variables or load the notification sound.
        if (savedState != null) {
            // The texts and default button are restored before super.onCreate, while a fresh
            // dialog keeps whatever the setters stored.
            message = savedState.getCharSequence("esale:message");
            positiveText = savedState.getCharSequence("esale:positiveText");
            neutralText = savedState.getCharSequence("esale:neutralText");
            negativeText = savedState.getCharSequence("esale:negativeText");
            defaultButton = savedState.getInt("esale:defaultButton");
        } else {
            // The sound is not reloaded after recreation, since soundEnabled is not part of the
            // saved state.
            if (soundEnabled) {
                Uri notification = Settings.System.DEFAULT_NOTIFICATION_URI;
                dialogSound = RingtoneManager.getRingtone(getActivity(), notification);
            }
        }

        super.onCreate(savedState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The listener and soundEnabled are not saved and must be set again after recreation.
        outState.putCharSequence("esale:message", message);
        outState.putCharSequence("esale:positiveText", positiveText);
        outState.putCharSequence("esale:neutralText", neutralText);
        outState.putCharSequence("esale:negativeText", negativeText);
        outState.putInt("esale:defaultButton", defaultButton);
    }

    public void setNeutralText(CharSequence neutralText) {
        this.neutralText = neutralText;
        if (neutralButton != null) {
            neutralButton.setText(neutralText);
            // Only null hides the button; an empty string still shows it with no label.
            neutralButton.setVisibility((neutralText != null) ? View.VISIBLE : View.GONE);
        }
    }

    public void setPositiveText(CharSequence positiveText) {
        this.positiveText = positiveText;
        if (positiveButton != null) {
            positiveButton.setText(positiveText);
            positiveButton.setVisibility((positiveText != null) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the dialog button that gets the focus when the dialog is first shown.
     */
    public void setDefaultButton(int defaultButton) {
        this.defaultButton = defaultButton;
    }

    /**
     * Resource lookups like this one need the fragment attached to a context.
     */
    public void setMessageRes(@StringRes int messageId) {
        setMessage(getText(messageId));
    }

    public void setNegativeTextRes(@StringRes int negativeTextId) {
        setNegativeText(getText(negativeTextId));
    }

    public void setNeutralTextRes(@StringRes int neutralTextId) {
        setNeutralText(getText(neutralTextId));
    }

    public void setPositiveTextRes(@StringRes int positiveTextId) {
        setPositiveText(getText(positiveTextId));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        Dialog dialog = super.onCreateDialog(savedState);

        // keep the dialog from interacting with the input method.
        Window window = dialog.getWindow();
        if (window != null)
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (listener == null)
            return;

        // button1, button2 and button3 map to positive, negative and neutral, matching the lookups
        // in onCreateView.
        switch (v.getId()) {
            case R.id.button1:
                listener.onButtonClick(this, DialogInterface.BUTTON_POSITIVE);
                break;

            case R.id.button2:
                listener.onButtonClick(this, DialogInterface.BUTTON_NEGATIVE);
                break;

            case R.id.button3:
                listener.onButtonClick(this, DialogInterface.BUTTON_NEUTRAL);
                break;
        }
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public void setNegativeText(CharSequence negativeText) {
        this.negativeText = negativeText;
        if (negativeButton != null) {
            negativeButton.setText(negativeText);
            negativeButton.setVisibility((negativeText != null) ? View.VISIBLE : View.GONE);
        }
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        // Unlike the buttons, the message view stays visible when the message is null or empty.
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    public void setListener(DialogListener listener) {
        // The listener is not saved with the state and is cleared in onDetach, so it must be set
        // again after recreation.
        this.listener = listener;
    }
}
