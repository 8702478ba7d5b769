/*
 * Routes the modules menu to module lists and keeps the action bar's Up button in step with the
 * fragment back stack. onCreate opens the default database before the menu fragment is added,
 * registers the activity as back stack listener and on a fresh start adds the menu, may show the
 * licence dialog and may start a daily update check. openModule builds a fragment through
 * createModule and places it according to the inflated layout. The update receiver is registered
 * only between onResume and onPause, so a found release is offered only while this screen is in
 * front.
 */
package activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import app.ThemedActivity;
import app.util.LicenseManager;

import com.mayer.esale2.R;

import content.SettingsStore;
import data.AppDatabase;
import net.UpdateService;
import ui.dialog.DialogListener;
import ui.dialog.LicenseDialog;
import ui2.ModulesFragment;

/**
 * The start screen. The modules menu (ModulesFragment) fills the first pane. A chosen module opens
 * in R.id.content_secondary when the layout has a second pane, otherwise it replaces the menu and
 * Up or Back returns to it. Without a valid stored licence the registration dialog is shown and
 * the app runs as the demo edition.
 */
public final class MainActivity extends ThemedActivity
        implements DialogListener, FragmentManager.OnBackStackChangedListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Restored fragments come back during super.onCreate, before the back stack listener below
        // is added.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // the modules menu counts rows of the user's database.
        AppDatabase.getInstance().openDefault(this);

        // The listener only hears back stack changes made after it is added, so the direct call
        // sets Up for a recreated activity whose restored back stack already holds a module.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        onBackStackChanged();

        // A recreated activity gets the menu and any open module back from the fragment manager;
        // the licence and update checks run only on a fresh start, not on every rotation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, new ModulesFragment(), "fragment:modules")
                    .commit();

            // no valid licence: ask for registration.
            if (!LicenseManager.getInstance().isStoredValid())
                new LicenseDialog().show(getSupportFragmentManager(), "dialog:license");

            // look for a newer release once a day; UpdateService stores the date of a check that
            // found none.
            if (System.currentTimeMillis() - new SettingsStore(this).getUpdateCheckDate() > DateUtils.DAY_IN_MILLIS)
                startService(new Intent("esale.intent.action.update.CHECK", null, this, UpdateService.class));
        }
    }

    /**
     * Offers the download of a release UpdateService has found.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            // The snackbar is anchored to R.id.content and its text takes the version sent with
            // the broadcast; the intent is final so the button's listener can still read the
            // download URI when clicked.
            Snackbar.make(findViewById(R.id.content), getString(R.string.notify_update_content,
                    intent.getStringExtra("esale.intent.extra.VERSION")), Snackbar.LENGTH_LONG)
                    .setAction(R.string.button_download, new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            // Hands the found release's URI to UpdateService as a download
                            // request, with this activity as the context.
                            startService(new Intent("esale.intent.action.update.DOWNLOAD",
                                    (Uri) intent.getParcelableExtra("esale.intent.extra.URI"),
                                    MainActivity.this, UpdateService.class));
                        }
                    }).show();
        }
    };

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with the unregister in onPause, so broadcasts arriving while the screen is paused
        // are dropped and no snackbar is made for a hidden screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
                new IntentFilter("esale.intent.action.update.UPDATE_FOUND"));
    }

    @Override
    protected void onPause()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Matches the add in onCreate, so the fragment manager stops calling a destroyed activity.
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    /**
     * Returns the list of a module menu item, or null for an item without a module.
     */
    private static Fragment createModule(int menuItemId)
    {
        // A new fragment is built on every call, so choosing a module again replaces the shown
        // list with a fresh instance.
        switch (menuItemId) {
            case R.id.menu_item_modules_agenda:
                return new ui2.AgendaFragment();
            case R.id.menu_item_modules_tasks:
                return new ui2.TaskListFragment();
            case R.id.menu_item_modules_clients:
                return new ui2.ClientsFragment();
            case R.id.menu_item_modules_warehouses:
                return new ui2.WarehouseFragment();
            case R.id.menu_item_modules_merchandise:
                return new ui2.MerchandiseFragment2();
            case R.id.menu_item_modules_documents:
                return new ui2.DocumentsFragment3();
            case R.id.menu_item_modules_history:
                return new ui2.HistoryFragment();
            case R.id.menu_item_modules_accounts:
                return new ui2.AccountsFragment();
            case R.id.menu_item_modules_messages:
                return new ui2.MessagesFragment();
            case R.id.menu_item_modules_companies:
                return new ui2.CompanyListFragment();
            case R.id.menu_item_modules_reports:
                return new ui2.ReportsFragment();
            default:
                return null;
        }
    }

    /**
     * Opens the module of a menu item. Returns false for an item without one.
     */
    public boolean openModule(NavigationView navigationView, int menuItemId)
    {
        final Fragment fragment = createModule(menuItemId);
        if (fragment == null)
            return false;

        // The presence of R.id.content_secondary tells which layout was inflated. With two panes
        // the module replaces the previous one beside the menu and adds no back stack entry, so
        // Back leaves the activity. With one pane the module covers the menu, and the back stack
        // entry lets Back restore the menu and turns Up on through onBackStackChanged.
        if (findViewById(R.id.content_secondary) != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_secondary, fragment, "fragment:module")
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, fragment, "fragment:module")
                    .addToBackStack(null)
                    .commit();
        }
        return true;
    }

    /**
     * Up is shown while a module covers the menu.
     */
    @Override
    public void onBackStackChanged()
    {
        // Example: opening a module in the one-pane layout makes the count 1 and shows Up; Back
        // pops it to 0 and hides Up. Two-pane openings add no entries, so Up stays hidden there.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(
                    getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * The settings entry opens PreferenceActivity, the exchange entry the synchronisation screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The exchange screen runs in FragmentHostActivity; no parent intent is passed, so Up
        // there only finishes that activity and returns here.
        if (item.getItemId() == R.id.menu_item_exchange) {
            startActivity(new Intent(this, FragmentHostActivity.class)
                    .putExtra("com.mayer.esale2.extra.TITLE", R.string.title_exchange)
                    .putExtra("com.mayer.esale2.extra.FRAGMENT_NAME", ui2.ExchangeSyncFragment.class.getName())
                    .putExtra("com.mayer.esale2.extra.FRAGMENT_TAG", "fragment:exchange-sync"));
            return true;
        }
        if (item.getItemId() == R.id.menu_item_settings) {
            startActivity(new Intent(this, PreferenceActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Up pops the covering module just as Back does; it is shown only while the back stack is
        // not empty.
        onBackPressed();
        return true;
    }

    @Override
    public void onDialogShown(DialogFragment dialog)
    {
        // Only the licence dialog is configured here, and its title is set each time it is shown,
        // including after recreation.
        switch (dialog.getTag()) {
            case "dialog:license":
                ((LicenseDialog) dialog).setTitle(R.string.title_registration);
                break;
        }
    }

    /**
     * Button clicks from dialogs need no handling on this screen.
     */
    @Override
    public void onButtonClick(DialogFragment dialog, int which)
    {
    }

    /**
     * List clicks from dialogs need no handling on this screen.
     */
    @Override
    public void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id)
    {
    }
}
