/*
 * Shows the column layout and sort settings for one table, named by the "esale:TABLE" argument, by
 * mapping that name to an XML preference resource. After loading, the fragment looks up that
 * table's sort column and sort direction preferences by key suffix. The direction is enabled only
 * while a sort column is chosen. The options menu opens a yes/no dialog; a positive answer clears
 * the stored layout through SettingsStore, rebuilds the screen from the same resource and binds
 * the sort preferences again.
 */
package ui2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.Preference;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.mayer.esale2.R;

import java.util.Locale;

import app.util.FileLogger;
import content.SettingsStore;
import preference.IntegerListPreference;
import preference.PreferenceDialogFragmentBase;
import preference.StringListPreference;
import ui.dialog.DialogListener;
import ui.dialog.MessageDialog;

public final class LayoutPreferencesFragment extends PreferenceDialogFragmentBase implements DialogListener,
		Preference.OnPreferenceChangeListener
{
	/**
	 * Matching ignores case under the US locale, so "Klienci" and "klienci" give the same
	 * resource; null gives 0, and any other unknown name throws IllegalArgumentException.
	 */
	private static int layoutResIdForTable(String table)
	{
		if (table == null)
			return 0;
		switch (table.toLowerCase(Locale.US))
		{
			case "dokumenty":
				return R.xml.preferences_layout_documents;
			case "klienci":
				return R.xml.preferences_layout_clients;
			case "pozycje":
				return R.xml.preferences_layout_items;
			case "towary":
				return R.xml.preferences_layout_merchandise;
			case "magazyny":
				return R.xml.preferences_layout_warehouses;
			case "historia_dokumenty":
				return R.xml.preferences_layout_history;
			case "historia_pozycje":
				return R.xml.preferences_layout_history_items;
			case "historia_obroty":
				return R.xml.preferences_layout_history_turnover;
			case "rozrachunki":
				return R.xml.preferences_layout_accounts;
			case "rozliczenia":
				return R.xml.preferences_layout_settlements;
			case "plan":
				return R.xml.preferences_layout_agenda;
			case "zadania":
				return R.xml.preferences_layout_tasks;
			default:
				throw new IllegalArgumentException("Unsupported table: " + table);
		}
	}

	private String tableName;
	private int layoutResId;

	private StringListPreference sortColumnPreference;
	private IntegerListPreference sortDirectionPreference;

	@Override
	public void onCreatePreferences(Bundle state, String key)
	{
		setSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);

		Bundle args = getArguments();
		if (args != null)
		{
			tableName = args.getString("esale:TABLE");
			layoutResId = layoutResIdForTable(tableName);

			// Zero arises only from a null table name; in that case the screen stays empty and no
			// menu is offered.
			if (layoutResId != 0)
			{
				setHasOptionsMenu(true);
				setPreferencesFromResource(layoutResId, key);
				bindSortPreferences();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_item_restore_default:
				MessageDialog restoreDefaultsDialog = new MessageDialog();
				restoreDefaultsDialog.show(getChildFragmentManager(), "dialog:restoreDefaults");
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.layout_menu, menu);
	}

	private void bindSortPreferences()
	{
		// Builds keys such as "layout:sort-column-klienci" for table "Klienci"; either preference
		// may be absent from the resource, hence the null checks below.
		String tableSuffix = "-" + tableName.toLowerCase(Locale.US);
		sortColumnPreference = (StringListPreference) findPreference("layout:sort-column" + tableSuffix);
		sortDirectionPreference = (IntegerListPreference) findPreference("layout:sort-direction" + tableSuffix);

		if (sortColumnPreference != null)
		{
			// A direction only matters once a column is chosen, so an empty or null column value
			// disables it.
			if (sortDirectionPreference != null)
				sortDirectionPreference.setEnabled(sortColumnPreference.getValue() != null &&
						sortColumnPreference.getValue().length() > 0);
			sortColumnPreference.setOnPreferenceChangeListener(this);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// This is called before the new value is saved, so the pending newValue decides whether
		// the direction is enabled.
		if (preference.getKey().startsWith("layout:sort-column"))
			sortDirectionPreference.setEnabled(newValue != null && ((String) newValue).length() > 0);
		return true;
	}

	private void resetLayoutPreferences()
	{
		if (sortColumnPreference != null)
			sortColumnPreference.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) null);

		SettingsStore settingsProvider = new SettingsStore(getContext());
		// Stored values are cleared before the screen is inflated again, so the new preferences
		// read their defaults.
		settingsProvider.clearLayout(tableName);

		FileLogger.log("Layout preferences restored; table = " + tableName);

		getPreferenceScreen().removeAll();
		addPreferencesFromResource(layoutResId);
		// Binding again points the sort fields at the newly inflated instances; without it they
		// would still refer to the removed preferences.
		bindSortPreferences();

		Snackbar.make(getListView(), R.string.toast_preferences_reset, Snackbar.LENGTH_SHORT).show();
	}

	@Override
	public void onDialogShown(DialogFragment dialogFragment)
	{
		switch (dialogFragment.getTag())
		{
			case "dialog:restoreDefaults":
				MessageDialog restoreDefaultsDialog = (MessageDialog) dialogFragment;
				restoreDefaultsDialog.setTitle(R.string.title_question);
				restoreDefaultsDialog.setMessageRes(R.string.message_view_defaults);
				// The negative button is the default, so the reset runs only after an explicit
				// yes.
				restoreDefaultsDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
				restoreDefaultsDialog.setPositiveTextRes(R.string.button_yes);
				restoreDefaultsDialog.setNegativeTextRes(R.string.button_no);
				restoreDefaultsDialog.setCloseable(true);
				restoreDefaultsDialog.setListener(this);
				break;
		}
	}

	@Override
	public void onItemClick2(DialogFragment dialogFragment, AdapterView<?> parent, View view, int position, long id)
	{
	}

	@Override
	public void onButtonClick(DialogFragment dialogFragment, int which)
	{
		switch (dialogFragment.getTag())
		{
			case "dialog:restoreDefaults":
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// The dialog is dismissed before the reset runs and shows its Snackbar.
						dialogFragment.dismiss();
						resetLayoutPreferences();
						break;
					// Any button other than positive, a negative answer included, only dismisses
					// the dialog.
					default:
						dialogFragment.dismiss();
						break;
				}
				break;
		}
	}
}
