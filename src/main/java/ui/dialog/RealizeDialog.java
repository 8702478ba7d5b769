package ui.dialog;

import android.database.Cursor;
import android.os.Bundle;

import com.mayer.esale2.R;

import data.AppDatabase;

/**
 * Asks whether to realize one agenda entry, showing the name and description of its task. The
 * positive button reaches the listener as BUTTON_POSITIVE, the negative one as BUTTON_NEGATIVE.
 */
public final class RealizeDialog extends MessageDialog {

    private long entryId;

    @Override
    public void onCreate(Bundle savedState) {
        // A recreated dialog gets its message and buttons back from MessageDialog's state.
        if (savedState == null) {
            // the task's name, then its description on the next line when it has one.
            Cursor cursor = AppDatabase.getInstance().rawQuery("SELECT nazwa, opis FROM plan_list WHERE _id = ?",
                Long.toString(entryId));
            try {
                if (cursor.moveToFirst())
                    setMessage(cursor.isNull(1) ? cursor.getString(0) : cursor.getString(0) + "\n" + cursor.getString(1));
            } finally {
                cursor.close();
            }
            setPositiveTextRes(R.string.menu_realize);
            setNegativeTextRes(android.R.string.cancel);
        }

        super.onCreate(savedState);
    }

    /**
     * Sets the plan rowid of the entry to realize; it must be set before the dialog is shown.
     */
    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }
}
