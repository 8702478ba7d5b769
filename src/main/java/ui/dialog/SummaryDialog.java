package ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.selection.ViewUtils;

import com.mayer.esale2.R;

import data.AppDatabase;

/**
 * Takes the notes of a realized agenda entry. The field starts with the notes the entry already
 * has. The positive button reaches the listener as BUTTON_POSITIVE, which then reads getNotes and
 * getTaskId.
 */
public final class SummaryDialog extends BaseDialogFragment implements View.OnClickListener {

    private long entryId;
    private CharSequence notes;
    private DialogListener listener;

    // widgets
    private EditText notesEdit;
    private Button positiveButton;
    private Button negativeButton;

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        positiveButton.setOnClickListener(null);
        negativeButton.setOnClickListener(null);
        notesEdit = null;
        positiveButton = null;
        negativeButton = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.dialog_summary, container, false);

        notesEdit = view.findViewById(R.id.txtInput);
        positiveButton = view.findViewById(R.id.button1);
        negativeButton = view.findViewById(R.id.button2);

        // a recreated view gets the typed text back from its own state.
        if (savedState == null)
            notesEdit.setText(notes);

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onCreate(Bundle savedState) {
        if (savedState != null) {
            entryId = savedState.getLong("esale:entryId");
        } else {
            notes = AppDatabase.getInstance().queryString("SELECT uwagi FROM plan WHERE rowid = ?", entryId);
        }

        super.onCreate(savedState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("esale:entryId", entryId);
    }

    /**
     * Sets the plan rowid of the realized entry; it must be set before the dialog is shown.
     */
    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    /**
     * Returns the plan rowid given to setEntryId.
     */
    public long getTaskId() {
        return entryId;
    }

    /**
     * Returns the notes typed in, or null when the field is empty.
     */
    public String getNotes() {
        if (notesEdit != null)
            return ViewUtils.getTextOrNull(notesEdit);

        return (notes != null && notes.length() > 0) ? notes.toString() : null;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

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
}
