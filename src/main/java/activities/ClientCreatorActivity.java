package activities;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;

import ui.dialog.DialogListener;

/**
 * Hosts the client editor named in the intent, with its tag, arguments and title, as
 * FragmentHostActivity does. The editor sets this activity's result (the saved client's ROWID) and
 * finishes it. The editor shows its dialogs on this activity's fragment manager, so their calls
 * are passed on to it.
 */
public final class ClientCreatorActivity extends FragmentHostActivity implements DialogListener
{
    private DialogListener getEditor()
    {
        return (DialogListener) getSupportFragmentManager()
                .findFragmentByTag(getIntent().getStringExtra("com.mayer.esale2.extra.FRAGMENT_TAG"));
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
