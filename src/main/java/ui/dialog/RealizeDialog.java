package ui.dialog;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mayer.esale2.R;

import data.AppDatabase;

/**
 * Asks whether to realize one agenda entry, showing the name and description of its task. The
 * positive button reaches the listener as BUTTON_POSITIVE, the negative one as BUTTON_NEGATIVE.
 */
public final class RealizeDialog extends BaseDialogFragment implements View.OnClickListener {

    private long entryId;
    private DialogListener listener;

    // widgets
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
        positiveButton = null;
        negativeButton = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.dialog_realize, container, false);

        TextView messageView = view.findViewById(R.id.txtField1);
        positiveButton = view.findViewById(R.id.button1);
        negativeButton = view.findViewById(R.id.button2);

        // the task's name, then its description on the next line when it has one.
        Cursor cursor = AppDatabase.getInstance().rawQuery("SELECT nazwa, opis FROM plan_list WHERE _id = ?",
            Long.toString(entryId));
        try {
            if (cursor.moveToFirst()) {
                String text = cursor.getString(0);
                if (!cursor.isNull(1))
                    text = text + "\n" + cursor.getString(1);
                messageView.setText(text);
            }
        } finally {
            cursor.close();
        }

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onCreate(Bundle savedState) {
        if (savedState != null)
            entryId = savedState.getLong("esale:entryId");

        super.onCreate(savedState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("esale:entryId", entryId);
    }

    /**
     * Sets the plan rowid of the entry to realize; it must be set before the dialog is shown.
     */
    public void setEntryId(long entryId) {
        this.entryId = entryId;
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
