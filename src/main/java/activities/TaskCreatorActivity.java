package activities;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;

import com.mayer.esale2.R;

import ui.dialog.DialogListener;

/**
 * Hosts the task editor named in the intent, with its tag, arguments and title, as
 * FragmentHostActivity does. The editor sets this activity's result (the saved task's ROWID) and
 * finishes it. The editor shows its date, time and progress dialogs on this activity's fragment
 * manager, so those dialogs ask the activity to be set up; it hands them on to the editor.
 */
public final class TaskCreatorActivity extends FragmentHostActivity implements DialogListener
{
    private DialogListener getEditor()
    {
        return (DialogListener) getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Override
    public void onDialogShown(DialogFragment dialog)
    {
        getEditor().onDialogShown(dialog);
    }

    @Override
    public void onButtonClick(DialogFragment dialog, int which)
    {
        getEditor().onButtonClick(dialog, which);
    }

    @Override
    public void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id)
    {
        getEditor().onItemClick2(dialog, parent, view, position, id);
    }
}
