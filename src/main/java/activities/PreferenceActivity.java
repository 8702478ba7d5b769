/*
 * Hosts the settings: onCreate adds the headers list only on a fresh start, and
 * openPreferenceScreen maps a header item to a new settings fragment. The fragment goes beside the
 * list when the layout has a second pane, or over the list with a back stack entry otherwise. Up
 * is always shown and acts as Back.
 */
package activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import app.ThemedActivity;

import com.mayer.esale2.R;

import ui2.BackupFragment;
import ui2.BarcodePreferencesFragment;
import ui2.ExchangeSettingsFragment;
import ui2.FiscalSettingsFragment;
import ui2.GeneralPreferencesFragment;
import ui2.PreferenceHeadersFragment;
import ui2.PrinterPreferencesFragment;

/**
 * Settings. The list of settings screens (PreferenceHeadersFragment) fills the first pane. A
 * chosen screen opens in R.id.content_secondary when the layout has a second pane, otherwise it
 * replaces the list and Back returns to it.
 */
public final class PreferenceActivity extends ThemedActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the list and any open screen, so adding here
        // again would stack a second list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, new PreferenceHeadersFragment(), "fragment:prefs-headers")
                    .commit();
        }
    }

    /**
     * Opens the settings screen of a header menu item. Returns false for an item without one.
     */
    public boolean openPreferenceScreen(int menuItemId)
    {
        final Fragment fragment;
        // Each call builds a new screen fragment; an unknown item id leaves the current screen
        // untouched and reports false to the caller.
        switch (menuItemId) {
            case R.id.menu_item_preferences_general:
                fragment = new GeneralPreferencesFragment();
                break;
            case R.id.menu_item_preferences_exchange:
                fragment = new ExchangeSettingsFragment();
                break;
            case R.id.menu_item_preferences_barcode:
                fragment = new BarcodePreferencesFragment();
                break;
            case R.id.menu_item_preferences_backup:
                fragment = new BackupFragment();
                break;
            case R.id.menu_item_printers:
                fragment = new PrinterPreferencesFragment();
                break;
            case R.id.menu_item_fiscal_printers:
                fragment = new FiscalSettingsFragment();
                break;
            default:
                return false;
        }

        // With two panes the new screen replaces the old one without a back stack entry, so Back
        // leaves settings; with one pane the entry lets Back bring the headers list back.
        if (findViewById(R.id.content_secondary) != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_secondary, fragment, "fragment:prefs-screen")
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, fragment, "fragment:prefs-screen")
                    .addToBackStack(null)
                    .commit();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            // Up pops an open screen in the one-pane layout and otherwise leaves settings, exactly
            // as the Back key does.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
