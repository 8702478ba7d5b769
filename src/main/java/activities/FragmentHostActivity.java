package activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import app.ThemedActivity;

import com.mayer.esale2.R;

import ui.dialog.DialogListener;

/**
 * Hosts one fragment named by class in the intent, with its tag, arguments and title. A hosted
 * picker sets this activity's result and finishes it, which hands the result to the caller. Up
 * returns to the parent intent when one is given. Dialogs the fragment shows on this activity's
 * manager report to the fragment.
 */
public class FragmentHostActivity extends ThemedActivity implements DialogListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);

        final Intent intent = getIntent();
        final int title = intent.getIntExtra("com.mayer.esale2.extra.TITLE", 0);
        if (title != 0)
            setTitle(title);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            final Fragment fragment = Fragment.instantiate(this,
                    intent.getStringExtra("com.mayer.esale2.extra.FRAGMENT_NAME"),
                    intent.getBundleExtra("com.mayer.esale2.extra.FRAGMENT_ARGS"));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, fragment, intent.getStringExtra("com.mayer.esale2.extra.FRAGMENT_TAG"))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            final Intent parent = getIntent().getParcelableExtra("com.mayer.esale2.extra.PARENT_INTENT");
            if (parent != null)
                startActivity(new Intent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private DialogListener getHostedListener()
    {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        return fragment instanceof DialogListener ? (DialogListener) fragment : null;
    }

    @Override
    public void onDialogShown(DialogFragment dialog)
    {
        if (getHostedListener() != null)
            getHostedListener().onDialogShown(dialog);
    }

    @Override
    public void onButtonClick(DialogFragment dialog, int which)
    {
        if (getHostedListener() != null)
            getHostedListener().onButtonClick(dialog, which);
    }

    @Override
    public void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id)
    {
        if (getHostedListener() != null)
            getHostedListener().onItemClick2(dialog, parent, view, position, id);
    }
}
