package activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import app.ThemedActivity;

import com.mayer.esale2.R;

/**
 * Hosts the client editor named in the intent, with its tag, arguments and title. The editor sets
 * this activity's result (the saved client's ROWID) and finishes it.
 */
public final class ClientCreatorActivity extends ThemedActivity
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
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
