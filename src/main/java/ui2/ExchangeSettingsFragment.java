/*
 * Edits per-company exchange settings for a primary and a secondary server, each with address,
 * user, password, directory, port, a type list and a passive switch. onCreatePreferences points
 * the preference manager at a shared-preferences file named after the current company database,
 * inflates the screen and binds the fourteen preferences into fields. The type listeners keep each
 * server's port and passive switch in step with its type. The options menu can swap the two
 * servers in place. It can also import another company's settings by copying that company's
 * preference file into the current one, then rebuilding the screen so the fields point at fresh
 * preference objects.
 */
package ui2;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mayer.esale2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import content.SettingsStore;
import data.AppDatabase;
import ui.dialog.DialogListener;
import ui.dialog.ListDialog;
import app.util.Analytics;
import app.util.FileLogger;

import preference.IntegerListPreference;
import preference.IntegerPreference;
import preference.PreferenceDialogFragmentBase;
import preference.StringPreference;
import app.files.ExtensionFilter;
import app.files.FileNames;
import app.files.FileUtils;

@SuppressWarnings({"UnnecessaryInterfaceModifier", "unused"})
public final class ExchangeSettingsFragment extends PreferenceDialogFragmentBase
                                            implements DialogListener, Preference.OnPreferenceChangeListener {

    // Primary server preferences, filled by bindPreferences and replaced each time the screen is
    // rebuilt after an import.
    private @Nullable StringPreference primaryAddressPref;
    private @Nullable StringPreference primaryUserPref;
    private @Nullable StringPreference primaryPasswordPref;
    private @Nullable StringPreference primaryDirPref;
    private @Nullable IntegerPreference primaryPortPref;
    private @Nullable SwitchPreferenceCompat primaryPassivePref;
    private @Nullable IntegerListPreference primaryTypePref;

    // Secondary server preferences, bound the same way; swapServers exchanges values field by
    // field between the two groups, so both groups must be bound before it runs.
    private @Nullable StringPreference secondaryAddressPref;
    private @Nullable StringPreference secondaryUserPref;
    private @Nullable StringPreference secondaryPasswordPref;
    private @Nullable StringPreference secondaryDirPref;
    private @Nullable IntegerPreference secondaryPortPref;
    private @Nullable SwitchPreferenceCompat secondaryPassivePref;
    private @Nullable IntegerListPreference secondaryTypePref;

    // True when more than one dat file exists, so some company other than the current one is
    // available; computed in onCreatePreferences and read by onPrepareOptionsMenu to enable the
    // import item.
    private boolean importEnabled;

    /**
     * Funkcja zlicza pliki baz danych firm.
     * Jesli plik jest tylko jeden, to jest to plik bie¿¹cy i importowanie nie ma sensu, bo u¿ytkownik
     * nie ma z której firmy importowaæ serwera.
     * 
     * @return liczba plików baz danych.
     */
    private int countExchangeFiles() {
        // The directory of the company databases is found through the path Android gives a
        // database named default.dat, using only its parent, and is created if missing before
        // counting.
        final File dir = getContext().getDatabasePath("default.dat").getParentFile();
        if (dir.exists() == false) {
            dir.mkdirs();
        }

        // Counts only files with the dat extension, the current company's file included, so a
        // result of 1 means there is nothing to import.
        return FileUtils.countFiles(dir, new ExtensionFilter("dat"));
    }

    /**
     * Pokazuje listê plików, na podstawie nazw których nastêpy import preferencji wymiany z innej
     * firmy.
     */
    private void showImportDialog() {
        // A dialog already shown under this tag is left as is, which keeps a second tap on the
        // menu item from stacking two import lists.
        if (getChildFragmentManager().findFragmentByTag("dialog:import") != null) {
            // nie mo¿emy wyswietlic 2 dialogów to samo
            return;
        }

        Analytics.getInstance().logEvent("prefs_import_exchange", (Bundle) null);

        // Same directory lookup as countExchangeFiles, so both see the same set of files.
        final File dir = getContext().getDatabasePath("default.dat").getParentFile();
        if (dir.exists() == false) {
            dir.mkdirs();
        }

        // pobieramy listê plików
        final ArrayList<String> list = FileUtils.listFileNames(dir, new ExtensionFilter("dat"));
        // The list may be null and is then passed on as is; otherwise the current company is
        // removed by exact name and the rest is sorted ignoring case, e.g. beta.dat, Alpha.dat
        // becomes Alpha.dat, beta.dat.
        if (list != null) {
            // usuwamy plik obecnej firmy i sortujemy liste alfabetycznie
            list.remove(AppDatabase.getInstance().getDatabaseName());
            Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
        }

        // pokazujemy dialog importu
        final Bundle args = new Bundle(1);
        // The names travel in the dialog arguments; onDialogShown reads them back from there to
        // build the adapter.
        args.putStringArrayList("files", list);

        final ListDialog dlg = new ListDialog();
        dlg.setArguments(args);
        // Shown through the child fragment manager under the tag that onDialogShown and
        // onItemClick2 switch on.
        dlg.show(getChildFragmentManager(), "dialog:import");
    }

    /**
     * Funkcja w³¹cza s³uchanie zdarzeñ na nastawach.
     */
    private void bindPreferences() {
        // Every lookup is cast without a check, so the XML resource must define each key with
        // exactly these preference classes.
        primaryAddressPref = (StringPreference) findPreference("exchange:primary-address");
        primaryUserPref = (StringPreference) findPreference("exchange:primary-user");
        primaryPasswordPref = (StringPreference) findPreference("exchange:primary-password");
        primaryDirPref = (StringPreference) findPreference("exchange:primary-dir");
        primaryPassivePref = (SwitchPreferenceCompat) findPreference("exchange:primary-passive");
        primaryTypePref = (IntegerListPreference) findPreference("exchange:primary-type");
        primaryPortPref = (IntegerPreference) findPreference("exchange:primary-port");

        secondaryAddressPref = (StringPreference) findPreference("exchange:secondary-address");
        secondaryUserPref = (StringPreference) findPreference("exchange:secondary-user");
        secondaryPasswordPref = (StringPreference) findPreference("exchange:secondary-password");
        secondaryDirPref = (StringPreference) findPreference("exchange:secondary-dir");
        secondaryPassivePref = (SwitchPreferenceCompat) findPreference("exchange:secondary-passive");
        secondaryTypePref = (IntegerListPreference) findPreference("exchange:secondary-type");
        secondaryPortPref = (IntegerPreference) findPreference("exchange:secondary-port");

        // The passive switch is enabled only when the type is not 0, matching what
        // onPreferenceChange does for later changes; the listener is attached after this initial
        // state is set.
        primaryPassivePref.setEnabled(primaryTypePref.getValue() != 0);
        primaryTypePref.setOnPreferenceChangeListener(this);

        secondaryPassivePref.setEnabled(secondaryTypePref.getValue() != 0);
        secondaryTypePref.setOnPreferenceChangeListener(this);

    }

    /**
     * Zmienia kolejnoœæ serwerów.
     */
    private void swapServers() {
        // zamieniamy serwery
        String tempString;

        // Each value pair is exchanged through a temporary, text values first.
        tempString = primaryAddressPref.getText();
        primaryAddressPref.setText(secondaryAddressPref.getText());
        secondaryAddressPref.setText(tempString);

        tempString = primaryUserPref.getText();
        primaryUserPref.setText(secondaryUserPref.getText());
        secondaryUserPref.setText(tempString);

        tempString = primaryPasswordPref.getText();
        primaryPasswordPref.setText(secondaryPasswordPref.getText());
        secondaryPasswordPref.setText(tempString);

        tempString = primaryDirPref.getText();
        primaryDirPref.setText(secondaryDirPref.getText());
        secondaryDirPref.setText(tempString);

        int tempInt;

        // The port moves together with the type, so each server keeps its own port rather than a
        // type default.
        tempInt = primaryPortPref.getValue();
        primaryPortPref.setValue(secondaryPortPref.getValue());
        secondaryPortPref.setValue(tempInt);

        tempInt = primaryTypePref.getValue();
        primaryTypePref.setValue(secondaryTypePref.getValue());
        secondaryTypePref.setValue(tempInt);

        boolean tempBool;

        tempBool = primaryPassivePref.isChecked();
        primaryPassivePref.setChecked(secondaryPassivePref.isChecked());
        secondaryPassivePref.setChecked(tempBool);

        // The enabled state of the passive switches is swapped too, so each switch stays enabled
        // or disabled in line with the type that moved with it.
        tempBool = primaryPassivePref.isEnabled();
        primaryPassivePref.setEnabled(secondaryPassivePref.isEnabled());
        secondaryPassivePref.setEnabled(tempBool);

        // loggujemy zdarzenie
        Analytics.getInstance().logEvent("prefs_serwer_swap", (Bundle) null);

        // prezentujemy akcjê u¿ytkonikowi
        Snackbar.make(getListView(), R.string.toast_serwer_swapped, Snackbar.LENGTH_SHORT).show();
    }

    /*==============================================================================================

                                          KLASA FRAGMENT

    ==============================================================================================*/

    @Override
    public void onCreatePreferences(Bundle bundle, String key) {
        // plik preferencji unikatowy dla ka¿dej firmy, poniewa¿ nastawy wymiany mog¹ byæ ró¿ne
        setSharedPreferences("server_" + FileNames.getNameWithoutExtension(AppDatabase.getInstance().getDatabaseName()),
            Context.MODE_MULTI_PROCESS);

        // Inflation comes after the shared-preferences file has been chosen, so these preferences
        // read and write the company-specific file, whose name is server_ plus the database name
        // without extension, e.g. shop.dat gives server_shop.
        setPreferencesFromResource(R.xml.preferences_exchange, key);

        // Binding needs the inflated screen, so it must follow setPreferencesFromResource.
        bindPreferences();

        // Counted once per creation; a database file added while the screen is open does not
        // enable import until the fragment is created again.
        importEnabled = countExchangeFiles() > 1;
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // The menu item is looked up by id, so the menu resource must contain it for findItem to
        // return it.
        super.onPrepareOptionsMenu(menu);

        // je¿eli zosta³ tylko plik obecnej firmy, to nie ma z czego importowaæ, dlatego w takim
        // przypadku wy³aczamy mo¿liwoæ importowania
        menu.findItem(R.id.menu_item_import).setEnabled(importEnabled);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Without this the fragment's options-menu callbacks are not called, and neither the
        // import nor the swap item would appear.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Both handled items return true so the event stops here; other items go to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.menu_item_import:
                showImportDialog();
                return true;
            case R.id.menu_item_swap_servers:
                swapServers();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The inflated menu supplies the import and swap items handled in onOptionsItemSelected.
        inflater.inflate(R.menu.preferences_exchange_menu, menu);
    }

    @Override
    public void onDialogShown(@NonNull android.support.v4.app.DialogFragment df) {
        // The switch on the tag needs a non-null tag; only the import dialog is set up here.
        switch (df.getTag()) {
            case "dialog:import": {
                // The adapter is built from the arguments stored in showImportDialog; it reports
                // zero items if the list is null.
                ArrayList<String> values = df.getArguments().getStringArrayList("files");
                CompanyAdapter adapter = new CompanyAdapter(values);

                ListDialog dlg = (ListDialog) df;
                dlg.setTitleRes(R.string.title_select_company);
                dlg.setFastScroll(true);
                dlg.setListener(this);
                dlg.setAdapter(adapter);
                break;
            }
        }
    }

    // No buttons need handling, since selection is by list item.
    @Override
    public void onButtonClick(@NonNull android.support.v4.app.DialogFragment df, int button) {
    }

    @Override
    public void onItemClick2(@NonNull android.support.v4.app.DialogFragment df, @NonNull AdapterView<?> parent,
                             @NonNull View view, int position, long id) {
        switch (df.getTag()) {
            case "dialog:import":
                // Dismissed before importing, so the Snackbar shown by importCompany appears over
                // the settings list.
                df.dismiss();
                // Adapter items are full file names with extension, as importCompany expects.
                importCompany((String) parent.getItemAtPosition(position));
                break;
        }
    }

    /**
     * Funkcja importuje nastawy ze wskazanej firmy.
     * 
     * @param filename nazwa firmy, której nastawy maj¹ zostaæ skopiowane
     */
    private void importCompany(@NonNull String filename) {
        // Guards against the current company even though showImportDialog already removed it from
        // the list.
        if (filename.equals(AppDatabase.getInstance().getDatabaseName())) {
            Snackbar.make(getListView(), R.string.toast_company_already_selected, Snackbar.LENGTH_LONG).show();
            return;
        }

        // bierzemy nazwê preferencji poprzedniej firmy z nazwy pliku bazy
        final String prevPrefs = "server_" + FileNames.getNameWithoutExtension(filename);

        // kopiujemy nastawy
        if (SettingsStore.copyPreferences(getContext().getSharedPreferences(prevPrefs, Context.MODE_MULTI_PROCESS), getPreferenceManager().getSharedPreferences())) {
            // log informacyjny
            FileLogger.log("Exchange preferences imported; from = " + FileNames.getNameWithoutExtension(filename) + ", to = " +
                FileNames.getNameWithoutExtension(AppDatabase.getInstance().getDatabaseName()));

            // odpinamy sluchaczy zmian od starych nastawow
            primaryTypePref.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) null);
            // Listeners are detached from the old preference objects before the screen is cleared,
            // so those objects no longer call back into this fragment.
            secondaryTypePref.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) null);

            // The screen is emptied and refilled so the preferences show the copied values.
            getPreferenceScreen().removeAll();

            // przepinamy nastawy
            addPreferencesFromResource(R.xml.preferences_exchange);
            // Points every field at the new objects and reattaches the type listeners.
            bindPreferences();

            // informujemy o powodzeniu operacji
            Snackbar.make(getListView(), R.string.toast_preferences_import_success, Snackbar.LENGTH_SHORT).show();
        } else {
            // informujemy o niepowodzeniu operacji
            Snackbar.make(getListView(), R.string.toast_preferences_import_fail, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Klasa zapewnia adaptera dla listy firm.
     */
    private static final class CompanyAdapter extends BaseAdapter {
        /**
         * May be null, in which case getCount reports 0.
         */
        private ArrayList<String> files;

        public CompanyAdapter(ArrayList<String> files) {
            this.files = files;
        }

        @Override
        public int getCount() {
            // A null list counts as an empty one.
            return (files != null) ? files.size() : 0;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            TextView handle;

            // w zale¿noci czy mamy do czynienia z recyklingiem, czy z pierwszym tworzeniem
            if (convertView == null) {
                // A new row is inflated only when no recycled view is offered; the layout's root
                // must be a TextView for the cast.
                handle = (TextView) LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.listitem_single, parent, false);
            } else {
                // istniej¹cy views - bierzemy od razu uchwyt dla wygody
                handle = (TextView) convertView;
            }

            // uaktualniamy treæ
            final String filename = getItem(position);
            // default.dat is shown with a localized label; other files show their name without
            // extension, e.g. north.dat as north.
            if ("default.dat".equals(filename) == false) {
                handle.setText(FileNames.getNameWithoutExtension(filename));
            } else {
                handle.setText(R.string.companies_default);
            }

            return handle;
        }

        @Override
        public String getItem(int position) {
            // Returns the full file name, which onItemClick2 passes to importCompany.
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }
    }

    /*==============================================================================================

                                              INTERFEJSY

    ==============================================================================================*/

    /*==================================================
              INTERFACE OnPreferenceChangeListener
    ==================================================*/

    @Override
    public boolean onPreferenceChange(@NonNull Preference preference, @NonNull Object newValue) {
        // Port follows the chosen type: type 0 sets 8008 and disables the passive switch, types 1
        // and 2 set 21 and enable it, and any other value changes nothing. E.g. switching the
        // primary type from 0 to 2 puts 21 into the primary port, replacing what was there.
        switch (preference.getKey()) {
            case "exchange:primary-type":
                switch ((Integer) newValue) {
                    case 0:
                        primaryPortPref.setValue(8008);
                        primaryPassivePref.setEnabled(false);
                        break;
                    case 1:
                    case 2:
                        primaryPortPref.setValue(21);
                        primaryPassivePref.setEnabled(true);
                        break;
                }
                break;

            // Same rules applied to the secondary server's port and switch.
            case "exchange:secondary-type":
                switch ((Integer) newValue) {
                    case 0:
                        secondaryPortPref.setValue(8008);
                        secondaryPassivePref.setEnabled(false);
                        break;
                    case 1:
                    case 2:
                        secondaryPortPref.setValue(21);
                        secondaryPassivePref.setEnabled(true);
                        break;
                }
                break;
        }

        // Returning true lets the new type value be stored.
        return true;
    }

}
