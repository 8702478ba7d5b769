package ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mayer.esale2.R;

import app.graphics.IndeterminateDrawable;

/**
 * Keeps its state in fields, so setters work before the view exists and after it is gone.
 * onCreateView pushes that state into the views, and it is saved across recreation. The default
 * style 0 is STYLE_SPINNER, so the dialog starts indeterminate and progress calls are ignored
 * until STYLE_HORIZONTAL is set.
 */
public final class ProgressDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Meldungstext
     */
    private CharSequence message;

    /**
     * Beschriftung der Bestätigungs-Schaltfläche
     */
    private CharSequence buttonText;

    /**
     * Dialog-Stil
     */
    private int style;

    /**
     * Maximaler Wert
     */
    private int max = 100;

    /**
     * Primärer Fortschritt
     */
    private int progress;

    /**
     * Sekundärer Fortschritt
     */
    private int secondaryProgress;

    /**
     * <code>true</code>, wenn unbestimmter Status vorliegt, andernfalls <code>false</code>
     */
    private boolean indeterminate;

    /**
     * Dialog-Meldung
     */
    private TextView messageView;

    /**
     * Standard-Fortschrittsbalken
     */
    private ProgressBar progressBar;

    /**
     * Horizontaler Fortschrittsbalken
     */
    private ProgressBar horizontalProgressBar;

    /**
     * Schaltfläche
     */
    private Button confirmButton;

    /**
     * Callback
     */
    private DialogListener callback;

    /**
     * Schaltfläche aktiviert
     */
    private boolean buttonEnabled = true;

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.callback = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.confirmButton.setOnClickListener(null);
        this.confirmButton = null;
        this.messageView = null;
        this.progressBar = null;
        this.horizontalProgressBar = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout laden
        final View view;
        view = inflater.inflate(R.layout.dialog_progress, container, false);

        // Bedienelemente ermitteln
        this.messageView = (TextView) view.findViewById(R.id.text1);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progress1);
        this.horizontalProgressBar = (ProgressBar) view.findViewById(R.id.progress2);
        this.confirmButton = (Button) view.findViewById(R.id.button1);

        // Fortschrittsbalken initialisieren
        IndeterminateDrawable drawable;
        drawable = new IndeterminateDrawable(progressBar.getContext(), this.progressBar);
        // 255 is full opacity on the 0..255 Drawable alpha scale.
        drawable.setAlpha(255);
        this.progressBar.setIndeterminateDrawable(drawable);

        // aktuellen Status übernehmen
        setStyle(style);
        setIndeterminate(this.indeterminate);
        setMax(this.max);
        setProgress(this.progress);
        setSecondaryProgress(this.secondaryProgress);
        setMessage(this.message);
        setButtonText(this.buttonText);
        setButtonEnabled(this.buttonEnabled);

        // Event registrieren
        this.confirmButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Status wiederherstellen
            this.message = savedInstanceState.getCharSequence("esale:message");
            this.style = savedInstanceState.getInt("esale:style");
            this.max = savedInstanceState.getInt("esale:max");
            this.progress = savedInstanceState.getInt("esale:progress");
            this.secondaryProgress = savedInstanceState.getInt("esale:secondaryProgress");
            this.indeterminate = savedInstanceState.getBoolean("esale:indeterminate");
            // Without the key the button stays enabled, matching the field default.
            this.buttonEnabled = savedInstanceState.getBoolean("esale:buttonEnabled", true);
            this.buttonText = savedInstanceState.getCharSequence("esale:buttonText");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("esale:message", this.message);
        outState.putInt("esale:style", this.style);
        outState.putInt("esale:max", this.max);
        outState.putInt("esale:progress", this.progress);
        outState.putInt("esale:secondaryProgress", this.secondaryProgress);
        outState.putBoolean("esale:indeterminate", this.indeterminate);
        outState.putBoolean("esale:buttonEnabled", this.buttonEnabled);
        outState.putCharSequence("esale:buttonText", this.buttonText);
    }

    /**
     * Beschriftung der Schaltfläche ändern
     *
     * @param resId Ressource der Beschriftung
     */
    public synchronized void setButtonTextRes(final int resId) {
        setButtonText(getText(resId));
    }

    /**
     * Maximalen Wert für den Fortschrittsbalken festlegen
     *
     * @param max Maximaler Wert
     */
    public synchronized void setMax(int max) {
        // A negative max becomes 0. Progress is lowered to the new max, so max 50 with progress 80
        // gives progress 50. Secondary progress is not adjusted here.
        if (max < 0) {
            // Statusanzeige kann nicht negativ sein
            max = 0;
        }
        this.max = max;
        if (this.progress > max) {
            // Fortschritt auf den maximalen Wert begrenzen
            this.progress = max;
        }
        // Only the horizontal bar uses a maximum.
        if (this.horizontalProgressBar != null) {
            this.horizontalProgressBar.setMax(max);
        }
    }

    /**
     * Meldungstext ändern
     *
     * @param resId Ressource der Statusmeldung
     */
    public synchronized void setMessageRes(final int resId) {
        setMessage(getText(resId));
    }

    /**
     * Meldungstext ändern
     *
     * @param text Meldungstext
     */
    public synchronized void setMessage(CharSequence text) {
        this.message = text;
        if (this.messageView != null) {
            this.messageView.setText(text);
        }
    }

    /**
     * Stil des Dialogs ändern
     *
     * @param style Stil
     */
    public synchronized void setStyle(int style) {
        this.style = style;
        // Before the views exist only the field changes. Styles other than spinner and horizontal
        // hide both bars.
        if (this.progressBar != null && this.horizontalProgressBar != null) {
            switch (style) {
                case android.app.ProgressDialog.STYLE_SPINNER: {
                    this.progressBar.setVisibility(View.VISIBLE);
                    this.horizontalProgressBar.setVisibility(View.GONE);
                    break;
                }
                case android.app.ProgressDialog.STYLE_HORIZONTAL: {
                    this.progressBar.setVisibility(View.GONE);
                    this.horizontalProgressBar.setVisibility(View.VISIBLE);
                    break;
                }
                default: {
                    this.progressBar.setVisibility(View.GONE);
                    this.horizontalProgressBar.setVisibility(View.GONE);
                    break;
                }
            }
        }
    }

    /**
     * Dialog-Gestaltung festlegen
     *
     * @param savedInstanceState Gespeicherter Status
     * @return Dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        Window window;

        // Erstellen und konfigurieren
        dialog = super.onCreateDialog(savedInstanceState);
        window = dialog.getWindow();
        // FLAG_ALT_FOCUSABLE_IM on this focusable window marks it as not interacting with the
        // input method.
        if (window != null) {
            // Standard-Verhalten der Tastatur
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        return dialog;
    }

    /**
     * Statusbalken-Stil ermitteln
     *
     * @return <code>true</code>, wenn der ProgressDialog im unbestimmten Zustand sein soll, andernfalls <code>false</code>
     */
    public boolean isIndeterminate() {
        // Spinner style counts as indeterminate regardless of the flag.
        return this.style == android.app.ProgressDialog.STYLE_SPINNER || this.indeterminate;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        if (this.callback == null) {
            // niemand möchte informiert werden
            return;
        }
        switch (v.getId()) {
            case R.id.button1: {
                // wir schließen den Dialog mit OK
                this.callback.onButtonClick(this, DialogInterface.BUTTON_POSITIVE);
                break;
            }
        }
    }

    /**
     * Schaltfläche aktivieren
     *
     * @param enabled <code>true</code>, wenn die Schaltfläche aktiviert werden soll, andernfalls <code>false</code>
     */
    public synchronized void setButtonEnabled(boolean enabled) {
        this.buttonEnabled = enabled;
        if (this.confirmButton != null) {
            this.confirmButton.setEnabled(enabled);
        }
    }

    /**
     * Fortschrittsanzeige in den unbestimmten Modus schalten
     *
     * @param indeterminate <code>true</code>, wenn der ProgressDialog im unbestimmten Zustand sein soll, andernfalls <code>false</code>
     */
    public synchronized void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        // Only the horizontal bar takes the flag. The spinner bar is indeterminate by style.
        if (this.style == android.app.ProgressDialog.STYLE_HORIZONTAL && this.horizontalProgressBar != null) {
            this.horizontalProgressBar.setIndeterminate(indeterminate);
        }
    }

    /**
     * Callback registrieren
     *
     * @param callback Callback oder <code>null</code>, wenn keine Informationen erwünscht sind
     */
    public void setCallback(DialogListener callback) {
        this.callback = callback;
    }

    /**
     * Sekundärer Fortschritt ändern
     *
     * @param value Sekundärer Fortschritt
     */
    public synchronized void setSecondaryProgress(int value) {
        // In indeterminate state the value is dropped, not stored, so it does not show after a
        // later switch to horizontal.
        if (isIndeterminate()) {
            // unbestimmter Fortschritt
            return;
        }
        if (value < 0) {
            // Statusanzeige kann nicht negativ sein
            value = 0;
        }
        if (value > this.max) {
            // maximaler Wert kann nicht überschritten werden
            value = this.max;
        }

        this.secondaryProgress = value;
        if (this.horizontalProgressBar != null) {
            this.horizontalProgressBar.setSecondaryProgress(value);
        }
    }

    /**
     * Beschriftung der Schaltfläche ändern
     *
     * @param text Beschriftung
     */
    public synchronized void setButtonText(CharSequence text) {
        this.buttonText = text;
        if (this.confirmButton != null) {
            this.confirmButton.setText(text);
            // A null label hides the button, while an empty label still shows it.
            this.confirmButton.setVisibility(text != null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Aktuellen Fortschritt ändern
     *
     * @param value Fortschritt
     */
    public synchronized void setProgress(int value) {
        // Same rule as the secondary progress. With max 100, 150 becomes 100 and -5 becomes 0.
        if (isIndeterminate()) {
            // unbestimmter Fortschritt
            return;
        }
        if (value < 0) {
            // Statusanzeige kann nicht negativ sein
            value = 0;
        }
        if (value > this.max) {
            // maximaler Wert kann nicht überschritten werden
            value = this.max;
        }

        this.progress = value;
        if (this.horizontalProgressBar != null) {
            this.horizontalProgressBar.setProgress(value);
        }
    }
}
