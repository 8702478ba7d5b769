/*
 * Builds the barcode scanner settings screen from an XML resource, stored in the shared
 * "preferences" file, and shows the model choice only while the interface setting is EMBEDDED. The
 * interface preference reports its changes to this fragment, which applies the same visibility
 * rule using the pending value. The vibrate option is enabled only on devices that report a
 * vibrator.
 */
package ui2;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;

import com.mayer.esale2.R;

import connection.ConnectionType;
import preference.PreferenceDialogFragmentBase;
import preference.StringListPreference;

public final class BarcodePreferencesFragment extends PreferenceDialogFragmentBase implements Preference.OnPreferenceChangeListener
{
	private StringListPreference interfacePreference;
	private StringListPreference modelPreference;
	private PreferenceCategory interfaceCategory;

	@Override
	public void onCreatePreferences(Bundle state, String key)
	{
		setSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
		setPreferencesFromResource(R.xml.preferences_barcode, key);

		interfaceCategory = (PreferenceCategory) findPreference("barcode:interface-category");
		interfacePreference = (StringListPreference) findPreference("barcode:interface");
		modelPreference = (StringListPreference) findPreference("barcode:model");

		// NONE is passed as the fallback, and any type other than EMBEDDED removes the model
		// choice from its category.
		ConnectionType interfaceType = ConnectionType.parse(interfacePreference.getValue(), ConnectionType.NONE);

		interfacePreference.setOnPreferenceChangeListener(this);
		applyInterfaceMode(interfaceType);

		Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
		findPreference("barcode:vibrate").setEnabled(vibrator != null && vibrator.hasVibrator());
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		String preferenceKey = preference.getKey();
		switch (preferenceKey)
		{
			case "barcode:interface":
				// This runs before the new value is stored, so it reads newValue instead of the
				// preference itself; returning true lets the change persist.
				applyInterfaceMode(ConnectionType.parse((String) newValue, ConnectionType.NONE));
		}
		return true;
	}

	private void applyInterfaceMode(ConnectionType type)
	{
		switch (type)
		{
			case EMBEDDED:
				interfaceCategory.addPreference(modelPreference);
				break;
			default:
				interfaceCategory.removePreference(modelPreference);
				break;
		}
	}
}
