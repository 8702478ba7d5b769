/*
 * Edits, per document type, a number stored in the konfig table in a column named nr followed by
 * that type. onCreate sets up the shared database before the base class runs, and
 * onCreatePreferences loads the preference screen, reads each type's current number and enables
 * only the preferences whose type both the profile settings and the license allow. When the user
 * changes a value, onPreferenceChange writes it back to konfig and logs the old and new number.
 * typeForKey links each preference key to its document type for both steps.
 */
package ui2;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.Preference;

import com.mayer.esale2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.util.FileLogger;
import app.util.LicenseManager;
import content.ProfileSettings;
import data.AppDatabase;
import data.DocumentType;
import preference.IntegerPreference;
import preference.PreferenceDialogFragmentBase;

public final class NumberingPreferencesFragment extends PreferenceDialogFragmentBase implements Preference.OnPreferenceChangeListener
{
    /**
     * Keys tried in onCreatePreferences; each one has a case in typeForKey, which throws for any
     * other key.
     */
    private static final String[] documentPrefKeys = new String[] {
        "document-number:order",
        "document-number:invoice",
        "document-number:receipt",
        "document-number:delivery-note",
        "document-number:return-note",
        "document-number:package-receipt",
        "document-number:package-delivery",
        "document-number:inventory-receipt",
        "document-number:inventory-transfer",
        "document-number:stock-requisition",
        "document-number:physical-inventory",
        "document-number:freebie-delivery-note",
        "document-number:scrap-report",
        "document-number:cash-receipt",
        "document-number:cash-payment",
        "document-number:visit"
    };

    private AppDatabase database;

    /**
     * Maps a key to its DocumentType; a key without a case leaves type null and raises
     * IllegalArgumentException, and a null key fails in the string switch with a
     * NullPointerException.
     */
    private DocumentType typeForKey(final String key)
    {
        DocumentType type = null;

        switch (key)
        {
            case "document-number:order":
                type = DocumentType.ZA;
                break;
            case "document-number:invoice":
                type = DocumentType.FK;
                break;
            case "document-number:receipt":
                type = DocumentType.PR;
                break;
            case "document-number:delivery-note":
                type = DocumentType.DD;
                break;
            case "document-number:return-note":
                type = DocumentType.DZ;
                break;
            case "document-number:package-receipt":
                type = DocumentType.PO;
                break;
            case "document-number:package-delivery":
                type = DocumentType.WO;
                break;
            case "document-number:inventory-receipt":
                type = DocumentType.MP;
                break;
            case "document-number:inventory-transfer":
                type = DocumentType.MW;
                break;
            case "document-number:stock-requisition":
                type = DocumentType.ZP;
                break;
            case "document-number:physical-inventory":
                type = DocumentType.IN;
                break;
            case "document-number:freebie-delivery-note":
                type = DocumentType.WG;
                break;
            case "document-number:scrap-report":
                type = DocumentType.LI;
                break;
            case "document-number:cash-receipt":
                type = DocumentType.KP;
                break;
            case "document-number:cash-payment":
                type = DocumentType.KW;
                break;
            case "document-number:visit":
                type = DocumentType.WIZ;
                break;
        }

        if (type == null)
        {
            throw new IllegalArgumentException("Unknown preference key: " + key);
        }

        return type;
    }

    @Override
    public void onCreatePreferences(final Bundle state, final String rootKey)
    {
        setSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
        setPreferencesFromResource(R.xml.preferences_document_numbering, rootKey);

        final ArrayList<DocumentType> enabledTypes = new ProfileSettings(getContext()).getDocumentTypes();
        final int licenseType = LicenseManager.getInstance().getLicenseType();

        // some license types allow only a subset of document types
        switch (licenseType)
        {
            // Licenses 66 and 76 keep only ZA, license 83 keeps ZA, KP, KPS, KW, KWS and WIZ, and
            // any other license leaves the profile list untouched. For example, a profile with ZA,
            // FK and KP under license 83 ends with ZA and KP, so the invoice preference is
            // disabled.
            case 66:
            case 76:
                enabledTypes.retainAll(Collections.singletonList(DocumentType.ZA));
                break;
            case 83:
                enabledTypes.retainAll(Arrays.asList(new DocumentType[] {
                    DocumentType.ZA,
                    DocumentType.KP, DocumentType.KPS,
                    DocumentType.KW, DocumentType.KWS,
                    DocumentType.WIZ}));
        }

        for (String key : documentPrefKeys)
        {
            final IntegerPreference preference = (IntegerPreference) findPreference(key);

            // findPreference gives null when the loaded screen has no preference for the key, so
            // such keys are skipped.
            if (preference != null)
            {
                DocumentType type = typeForKey(key);
                // The column name is nr followed by the type's string form, and the single value
                // read from konfig becomes the value the preference shows.
                int firstSuffix = database.queryInt("SELECT nr" + type + " FROM konfig");

                preference.setValue(firstSuffix);
                // Types removed by the profile or the license stay on screen but cannot be edited.
                preference.setEnabled(enabledTypes.contains(type));
                preference.setOnPreferenceChangeListener(this);
            }
        }
    }

    @Override
    public void onCreate(final Bundle state)
    {
        // onCreatePreferences reads from database, so it is assigned and opened ahead of
        // super.onCreate in case the base class runs that callback from there.
        database = AppDatabase.getInstance();
        database.openDefault(getContext());

        super.onCreate(state);
    }

	@Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue)
    {
        final IntegerPreference field = (IntegerPreference) preference;
        // The listener runs before the preference stores newValue, so getValue still returns the
        // old number, which lets the log line show the change from old to new.
        int currentValue = field.getValue();

        final DocumentType type = typeForKey(preference.getKey());
        // The statement has no WHERE clause, so it sets this type's nr column in every konfig row.
        database.execute("UPDATE konfig SET nr" + type + " = " + newValue);

        FileLogger.log("Document numeration changed; type = " + type + ", from = " + currentValue + ", to = " + newValue + ", reason = USER_DECISION");

        // Returning true lets the preference accept and keep the new value.
        return true;
    }
}
