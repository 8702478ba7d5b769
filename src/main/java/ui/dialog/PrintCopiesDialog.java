package ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.mayer.esale2.R;

import app.util.ConversionUtils;
import app.util.NumberFormatter;
import content.SettingsStore;
import print.PrinterType;

import java.util.ArrayList;

/**
 * Dialog for choosing a printer and a copy count between 1 and maxCopies. The count changes by
 * typing, by tapping the arrow buttons, or by holding them, which repeats a step every 50 ms
 * through the handler. The count is written to the printer settings only when the dialog is
 * confirmed.
 */
public final class PrintCopiesDialog extends BaseDialogFragment implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, View.OnKeyListener, TextView.OnEditorActionListener, TextWatcher, Handler.Callback {
    /**
     * Druckereinstellungen
     */
    private SettingsStore printSettings;
    /**
     * Handler zum Erkennen von längerem Drücken der Auf-/Ab-Tasten
     */
    private Handler handler;

    /**
     * NumberFormatter zum formatieren einer Zahl
     */
    private NumberFormatter formatter;

    /**
     * Bedienelement zur Auswahl des Druckers
     */
    private Spinner printerSpinner;

    /**
     * Bedienelement zur Eingabe der Kopien
     */
    private EditText copiesField;

    /**
     * Bestätigungs-Schaltfläche
     */
    private Button confirmButton;

    /**
     * Abbrechen-Schaltfläche
     */
    private Button cancelButton;

    /**
     * Schaltfläche zum Erhöhen der Anzahl
     */
    private ImageButton incrementButton;

    /**
     * Schaltfläche zum Vezringern der Anzahl
     */
    private ImageButton decrementButton;

    /**
     * Callback
     */
    private DialogListener callback;

    /**
     * Maximale Anzahl Kopien
     */
    private int maxCopies = 9;

    /**
     * Anzahl Kopien
     */
    private int copies = 1;

    /**
     * Primärer Drucker verfügbar
     */
    private boolean primaryPrinter = true;

    /**
     * Sekundärer Drucker verfügbar
     */
    private boolean secondaryPrinter;

    /**
     * Prüfen, ob die Verringern-Schaltfläche aktiviert werden kann
     *
     * @return <code>true</code>, wenn aktiviert werden kann, andernfalls <code>false</code>
     */
    private boolean canDecrement() {
        return copies > 1;
    }

    /**
     * Prüfen, ob die Erhöhen-Schaltfläche aktiviert werden kann
     *
     * @return <code>true</code>, wenn aktiviert werden kann, andernfalls <code>false</code>
     */
    private boolean canIncrement() {
        return copies < maxCopies;
    }

    /**
     * Anzahl Kopien verringern
     */
    private void decrement() {
        if (!canDecrement()) {
            // wir können nicht mehr weiter verringern
            return;
        }
        // Anzahl verringern
        setCopies(copies - 1);
    }

    /**
     * Anzahl Kopien ändern
     *
     * @param numberOfCopies
     *            Anzahl Kopien
     */
    private void setCopies(int numberOfCopies) {
        // Clamps to 1..maxCopies, so with the default maximum 0 becomes 1 and 12 becomes 9.
        if (numberOfCopies < 1) {
            // Zahl muss mindestens 1 sein
            numberOfCopies = 1;
        }
        if (numberOfCopies > maxCopies) {
            // Maximale Anzahl kann nicht überschritten werden
            numberOfCopies = maxCopies;
        }
        // Anzahl übergeben und Textfeld aktualisieren
        copies = numberOfCopies;
        // The field is null before onCreateView and after onDestroyView, and then only the count
        // changes. Setting the text triggers afterTextChanged, which refreshes the enabled state
        // of the arrow buttons; setCopies does not do that itself.
        if (copiesField != null) {
            copiesField.setText(formatter.format("%d", Integer.valueOf(numberOfCopies)));
            // Selecting everything lets the next typed digit replace the value instead of being
            // appended to it.
            copiesField.selectAll();
        }
    }

    /**
     * Anzahl Kopien erhöhen
     */
    private void increment() {
        if (!canIncrement()) {
            // wir können nicht mehr weiter erhöhen
            return;
        }
        // Anzahl erhöhen
        setCopies(copies + 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.printSettings = null;
        this.handler = null;
        this.formatter = null;
        this.callback = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A running auto-repeat ends with the view.
        this.handler.removeCallbacksAndMessages(null);
        // Listeners are detached before the view fields are cleared, because the listener methods
        // dereference these fields.
        this.confirmButton.setOnClickListener(null);
        this.cancelButton.setOnClickListener(null);
        this.incrementButton.setOnTouchListener(null);
        this.incrementButton.setOnLongClickListener(null);
        this.incrementButton.setOnKeyListener(null);
        this.decrementButton.setOnTouchListener(null);
        this.decrementButton.setOnLongClickListener(null);
        this.decrementButton.setOnKeyListener(null);
        this.copiesField.removeTextChangedListener(this);
        this.copiesField.setOnEditorActionListener(null);
        this.copiesField.setOnKeyListener(null);
        this.copiesField = null;
        this.confirmButton = null;
        this.cancelButton = null;
        this.incrementButton = null;
        this.decrementButton = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout laden
        final View view;
        view = inflater.inflate(R.layout.dialog_printing, container, false);

        // Bedienelemente abfragen
        this.printerSpinner = (Spinner) view.findViewById(R.id.printers);
        this.copiesField = (EditText) view.findViewById(R.id.copies);
        this.incrementButton = (ImageButton) view.findViewById(R.id.increment);
        this.decrementButton = (ImageButton) view.findViewById(R.id.decrement);
        this.confirmButton = (Button) view.findViewById(R.id.button1);
        this.cancelButton = (Button) view.findViewById(R.id.button2);

        // After recreation the count and printer flags come from the saved state. The fallbacks
        // match the field defaults, and the stored setting is the fallback for the count.
        if (savedInstanceState != null) {
            this.copies = savedInstanceState.getInt("esale:numberOfCopies", printSettings.getCopies());
            this.primaryPrinter = savedInstanceState.getBoolean("esale:primaryPrinter", true);
            this.secondaryPrinter = savedInstanceState.getBoolean("esale:secondaryPrinter", false);
        } else {
            // Anzahl Kopien übernehmen
            this.copies = printSettings.getCopies();
        }

        // Drucker eintragen und Schaltflächen aktivieren
        this.printerSpinner.setAdapter(new PrinterAdapter(getActivity(), primaryPrinter, secondaryPrinter));
        // The adapter reads primaryPrinter and secondaryPrinter only at this point, so
        // setSecondaryPrinter takes effect only when called before the view is created. Confirm
        // needs at least one configured printer and a count within 1..maxCopies. This state is set
        // once here and later edits do not change it.
        this.confirmButton.setEnabled(printerSpinner.getCount() > 0 && (copies > 0 && copies <= maxCopies));
        this.incrementButton.setEnabled(canIncrement());
        this.decrementButton.setEnabled(canDecrement());

        // Events registrieren
        this.confirmButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        // Touch, long-click and key listeners together make a tap step once, a hold repeat, and a
        // hardware key step once per key-down.
        this.incrementButton.setOnTouchListener(this);
        this.incrementButton.setOnLongClickListener(this);
        this.incrementButton.setOnKeyListener(this);
        this.decrementButton.setOnTouchListener(this);
        this.decrementButton.setOnLongClickListener(this);
        this.decrementButton.setOnKeyListener(this);
        // The watcher is registered before the initial text is set below, so that text passes
        // through afterTextChanged and sets the arrow buttons' state.
        this.copiesField.addTextChangedListener(this);
        this.copiesField.setOnEditorActionListener(this);
        this.copiesField.setOnKeyListener(this);

        // On recreation the text is not set here. The field restores its own saved text, which
        // then reaches the watcher.
        if (savedInstanceState == null) {
            copiesField.setText(formatter.format("%d", Integer.valueOf(copies)));
            copiesField.selectAll();
        }
        return view;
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
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // nicht verwendet
    }

    /*
     * (non-Javadoc)
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Every edit is validated here. Out-of-range input is rewritten, which calls this method
        // again with an in-range value, so the recursion ends after one extra pass. For example,
        // empty text gives MIN_VALUE and the field becomes 1, and typing 25 makes the field 9.
        int value;
        if (s.length() > 0) {
            // Eingabe analysieren
            value = ConversionUtils.parseIntOrDefault(s, Integer.MAX_VALUE);
        } else {
            // Eingabe ist leer
            value = Integer.MIN_VALUE;
        }
        if (value < 1) {
            // Minimale Anzahl unterschritten
            this.copies = 1;

            // Wiederholtes drücken stoppen
            this.handler.removeCallbacksAndMessages(null);

            // Textfeld aktualisieren
            this.copiesField.setText(formatter.format("%d", Integer.valueOf(copies)));
            this.copiesField.selectAll();
            return;
        }
        if (value > maxCopies) {
            // Maximale Anzahl überschritten
            this.copies = maxCopies;

            // Wiederholtes drücken stoppen
            this.handler.removeCallbacksAndMessages(null);

            // Textfeld aktualisieren
            this.copiesField.setText(formatter.format("%d", Integer.valueOf(copies)));
            this.copiesField.selectAll();
            return;
        }

        // Anzahl aktualisieren
        this.copies = value;

        // Schaltflächen aktivieren
        this.incrementButton.setEnabled(canIncrement());
        this.decrementButton.setEnabled(canDecrement());

        // Reaching either limit ends a running repeat. This also covers typing a limit value while
        // a button is held.
        if (!this.incrementButton.isEnabled() || !this.decrementButton.isEnabled()) {
            // Wiederholtes drücken stoppen
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Settings, handler and formatter exist before onCreateView, which reads printSettings and
        // formatter.
        this.printSettings = new SettingsStore(getActivity());
        // Runs on the main looper with this class as callback. Message 1 repeats increment and
        // message 2 repeats decrement.
        this.handler = new Handler(Looper.getMainLooper(), this);
        this.formatter = new NumberFormatter(printSettings.getLocale());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("esale:numberOfCopies", this.copies);
        outState.putBoolean("esale:primaryPrinter", this.primaryPrinter);
        outState.putBoolean("esale:secondaryPrinter", this.secondaryPrinter);
    }

    /*
     * (non-Javadoc)
     * @see android.os.Handler.Callback#handleMessage(android.os.Message)
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Each message performs one step and, while the limit is not reached, schedules the next
        // step in 50 ms. A hold from 1 to 9 takes 8 steps, about 400 ms.
        switch (msg.what) {
            case 1: {
                // Anzahl erhöhen
                increment();
                // At the limit the chain ends and the pressed highlight is cleared, even though
                // the finger may still be down.
                if (canIncrement()) {
                    // Countdown erneut starten
                    handler.sendEmptyMessageDelayed(1, 50);
                } else {
                    // Button zurücksetzen
                    incrementButton.setPressed(false);
                }
                return true;
            }
            case 2: {
                // Anzahl verringern
                decrement();
                if (canDecrement()) {
                    // Countdown erneut starten
                    handler.sendEmptyMessageDelayed(2, 50);
                } else {
                    // Button zurücksetzen
                    decrementButton.setPressed(false);
                }
                return true;
            }
        }
        // Nachricht nicht erkannt
        return false;
    }

    /**
     * Anzahl Kopien auslesen
     *
     * @return Anzahl Kopien
     */
    public int getCopies() {
        return this.copies;
    }

    /*
     * (non-Javadoc)
     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Abbrechen-Ereignis an Rückruf weiterleiten
        super.onCancel(dialog);
        // Back or a touch outside reports the same negative button as the cancel button.
        if (this.callback != null) {
            this.callback.onButtonClick(this, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Without a callback, confirming also does not store the count.
        if (this.callback == null) {
            // niemand möchte informiert werden
            return;
        }
        switch (v.getId()) {
            case R.id.button1: {
                // Only confirm stores the count as the new default. Cancel and back leave the
                // setting unchanged.
                printSettings.setCopies(this.copies);
                this.callback.onButtonClick(this, DialogInterface.BUTTON_POSITIVE);
                break;
            }
            case R.id.button2: {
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
                // A soft keyboard sends DONE with a null event. A hardware key delivers down and
                // up, and only the up confirms, so one press confirms once. True is returned in
                // both cases, so the action is consumed.
                if ((event == null || event.getAction() == KeyEvent.ACTION_UP) && this.confirmButton.isEnabled()) {
                    // wir bestätigen den Dialog
                    onClick(this.confirmButton);
                }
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
        // Canceled key events are left to the default handling.
        if (event.isCanceled()) {
            // Ereignis wurde bereits verarbeitet
            return false;
        }
        switch (v.getId()) {
            case R.id.copies: {
                switch (keyCode) {
                    // Enter confirms on key-up only. The down event is consumed too, so the field
                    // does not act on it.
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER: {
                        // Ereignis verarbeiten
                        if (event.getAction() == KeyEvent.ACTION_UP && this.confirmButton.isEnabled()) {
                            // wir bestätigen den Dialog
                            onClick(this.confirmButton);
                        }
                        return true;
                    }
                }
                return false;
            }
            case R.id.increment: {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BUTTON_A:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER: {
                        // Stepping on key-down lets key auto-repeat, which sends repeated downs,
                        // step repeatedly. Consuming the key keeps the button's own click handling
                        // from running.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            // wir erhöhen die Anzahl
                            increment();
                        }
                        return true;
                    }
                }
                return false;
            }
            case R.id.decrement: {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BUTTON_A:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER: {
                        // Same rule as for the increment button.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            // wir verringern die Anzahl
                            decrement();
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

    /*
     * (non-Javadoc)
     * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
     */
    @Override
    public boolean onLongClick(View v) {
        // Pending steps are removed first, so only one repeat chain runs. The touch-down step has
        // already happened, and the first repeated step follows 50 ms after the long press is
        // recognized.
        switch (v.getId()) {
            case R.id.increment: {
                // Wiederholtes drücken starten
                this.handler.removeCallbacksAndMessages(null);
                this.handler.sendEmptyMessageDelayed(1, 50);
                return true;
            }
            case R.id.decrement: {
                // Wiederholtes drücken starten
                this.handler.removeCallbacksAndMessages(null);
                this.handler.sendEmptyMessageDelayed(2, 50);
                return true;
            }
            default: {
                // nicht verwendet
                return false;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Ereignis an View weiterleiten
        v.performClick();

        switch (v.getId()) {
            case R.id.increment: {
                switch (event.getActionMasked()) {
                    // The down step gives a single tap its one change. A hold adds the long-click
                    // repeat on top of it.
                    case MotionEvent.ACTION_DOWN: {
                        // wir erhöhen die Anzahl
                        increment();
                        break;
                    }
                    // Release or cancel ends the repeat chain.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // Erhöhen-Schaltfläche wurde losgelassen
                        this.handler.removeCallbacksAndMessages(null);
                        break;
                    }
                }
                break;
            }
            case R.id.decrement: {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        // wir verringern die Anzahl
                        decrement();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // Verringern-Schaltfläche wurde losgelassen
                        this.handler.removeCallbacksAndMessages(null);
                        break;
                    }
                }
                break;
            }
        }

        // Returning false lets the button process the touch itself, and its long-click detection
        // depends on that.
        return false;
    }

    /**
     * Sekundärer Drucker hinzufügen
     *
     * @param value <code>true</code>, wenn der sekundäre Drucker verfügbar ist, andernfalls <code>false</code>
     */
    public void setSecondaryPrinter(boolean value) {
        // Read only when the view is created. The value is kept across recreation.
        this.secondaryPrinter = value;
    }

    /**
     * Ausgewählten Drucker ermitteln
     *
     * @return Ausgewählter Drucker
     */
    public PrinterType getSelectedPrinter() {
        // Null until onCreateView has run. Also null when no printer is listed, since an empty
        // spinner has no selection.
        if (this.printerSpinner == null) {
            // Element nicht verfügbar
            return null;
        }
        return (PrinterType) this.printerSpinner.getSelectedItem();
    }

    /**
     * Rückruf registrieren
     *
     * @param callback Rückruf oder <code>null</code>, wenn keine Ereignisse gemeldet werden sollen
     */
    public void setCallback(DialogListener callback) {
        this.callback = callback;
    }

    /**
     * Adapter für Einträge der Drucker-Auswahlliste
     */
    private static final class PrinterAdapter extends BaseAdapter {
        /**
         * Liste verfügbarer Drucker
         */
        private ArrayList<PrinterType> printers = new ArrayList<>(2);

        /**
         * Erstellt einen neuen Adapter für Drucker-Auswahlliste
         *
         * @param context         Kontext
         * @param primaryPrinter  Primären Drucker hinzufügen
         * @param secondaryPrinter Sekundären Drucker hinzufügen
         */
        public PrinterAdapter(Context context, boolean primaryPrinter, boolean secondaryPrinter) {
            final SettingsStore settingsStore;
            settingsStore = new SettingsStore(context);

            if (primaryPrinter && settingsStore.isInterfaceSet(PrinterType.MAIN)) {
                // Primären Drucker hinzufügen
                this.printers.add(PrinterType.MAIN);
            }
            if (secondaryPrinter && settingsStore.isInterfaceSet(PrinterType.FISCAL)) {
                // Sekundären Drucker hinzufügen
                this.printers.add(PrinterType.FISCAL);
            }
        }

        /**
         * Ansicht für einen Eintrag zuweisen
         *
         * @param position   Position, für die die Ansicht erzeugt werden soll
         * @param view       Recycled view
         * @param parent     Elternelement
         * @param layoutId   Layout-ID
         * @return Ansicht für Eintrag
         */
        private View bindItemView(final int position, View view, ViewGroup parent, int layoutId) {
            // Recycled views are reused. Both item layouts need a TextView as root, because the
            // view is cast directly.
            if (view == null) {
                // neue Ansicht ereugen
                view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            }

            // Drucker-Typ zuweisen
            ((TextView) view).setText(getItem(position).getDescriptionRes());
            return view;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return this.printers.size();
        }

        /*
         * (non-Javadoc)
         * @see android.widget.BaseAdapter#getDropDownView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return this.bindItemView(position, convertView, parent, R.layout.spinner_dropdown_item);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return this.bindItemView(position, convertView, parent, R.layout.spinner_item);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public PrinterType getItem(int position) {
            return this.printers.get(position);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // The position serves as id. The list is fixed after construction.
            return position;
        }
    }
}
