package ui.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.mayer.esale2.R;

import data.AppDatabase;

/**
 * Takes the notes of a realized agenda entry, starting with the entry's current notes. The
 * positive button reaches the listener as BUTTON_POSITIVE, the negative one as BUTTON_NEGATIVE.
 */
public final class SummaryDialog extends InputDialog {

    private long entryId;

    @Override
    public void onCreate(Bundle savedState) {
        if (savedState != null)
            entryId = savedState.getLong("esale:entryId");

        super.onCreate(savedState);

        // A recreated dialog gets the typed text back from InputDialog's state.
        if (savedState == null) {
            setText(AppDatabase.getInstance().queryString("SELECT uwagi FROM plan WHERE rowid = ?", entryId));
            setHintRes(R.string.hint_enter_comments);
        }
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
    public long getEntryId() {
        return entryId;
    }

    /**
     * Returns the notes typed in, or null when the field is empty.
     */
    public String getNotes() {
        return getText();
    }
}
