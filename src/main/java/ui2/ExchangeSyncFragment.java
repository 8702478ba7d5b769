/*
 * Runs the synchronization screen: an action list, a data-type list whose entries depend on the
 * action, trace and class texts, and a start item. Clicking start runs the checks in
 * startExchangeIfAllowed in a fixed order (battery, lock flags, unsent documents or agenda,
 * recovery file, network, metered network) and stops at the first failure with a Snackbar. A
 * metered network instead raises a yes/no dialog, and its yes button starts the exchange anyway.
 * The exchange runs in ExchangeService, started with an intent carrying the chosen values, while
 * an ExchangeFragment added to the child fragment manager is consulted through isExchangeStarted
 * to avoid starting twice.
 */
package ui2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.preference.Preference;
import android.view.View;
import android.widget.AdapterView;

import com.mayer.esale2.R;

import java.io.File;

import content.IntentFactory;
import data.AppDatabase;
import ui.dialog.DialogListener;
import ui.dialog.MessageDialog;
import app.util.Analytics;
import net.NetworkUtils;
import net.solsalio.ExchangeFragment;
import net.solsalio.ExchangeService;

import preference.IntegerListPreference;
import preference.PreferenceDialogFragmentBase;
import preference.StringPreference;
import app.files.FileNames;

@SuppressWarnings({"UnnecessaryInterfaceModifier", "unused"})
public final class ExchangeSyncFragment extends PreferenceDialogFragmentBase
                                        implements DialogListener, Preference.OnPreferenceChangeListener {

    // Singleton database opened in onCreate; used for the lock query, the unsent-data checks and
    // the recovery file name.
    private @Nullable AppDatabase database;
    // Bound in onCreatePreferences and cleared in onDestroy; the action value decides which
    // data-type entries are offered.
    private @Nullable IntegerListPreference actionTypePref;
    private @Nullable IntegerListPreference dataTypePref;
    private @Nullable StringPreference tracePref;
    private @Nullable StringPreference classPref;

    /**
     * Funkcja zwraca nazwê akcji.
     * 
     * @param type typ synchronizacji
     * 
     * @return nazwa akcji.
     */
    private @NonNull String actionName(int type) {
        // Maps the action value to an analytics event name: 0 send, 1 receive, 2 prepare, 3 send
        // and receive, 4 send and prepare; any other value throws.
        switch (type) {
            case 0:
                return "exchange_send";
            case 1:
                return "exchange_receive";
            case 2:
                return "exchange_prepare";
            case 3:
                return "exchange_send_receive";
            case 4:
                return "exchange_send_prepare";
        }

        throw new IllegalArgumentException("Unknown action type: " + type);
    }

    /**
     * Startuje synchronizacjê.
     */
    private void startExchangeIfAllowed() {
        // najpierw sprawdzamy, czy poziom na³adowania baterii jest wystarczaj¹cy
        final double level = batteryLevel();
        // Only a reading from 0 to 5 percent blocks; batteryLevel returns -1 while charging or
        // when status is unknown, so those cases pass. E.g. level 3 of scale 100 gives 3.0 and
        // stops here, while level 12 of 200 gives 6.0 and passes.
        if ((level >= 0.0) && (level <= 5.0)) {
            Snackbar.make(getListView(), R.string.toast_battery_critical, Snackbar.LENGTH_LONG).show();
            return;
        }

        // sprawdzamy, czy blokada wysy³ania/odbierania danych na urz¹dzeniu przeno¶nym nie jest
        // ustawiona
        final int action = actionTypePref.getValue();
        // Lock flags are checked only when the data type is 0.
        final int content = dataTypePref.getValue();
        if (content == 0) {
            // Reads the lock_type row of the admin table as an integer used as a set of bits.
            final int lockType = database.queryInt(
                "SELECT wartosc FROM admin WHERE klucz = ?", new Object[]{"lock_type"}
            );

            // bit 4 - blokada wysylania, bit 2 - blokada odbierania
            if ((lockType & 6) != 0) {
                // Which bits matter depends on the action: send (0) checks mask 4, receive and
                // prepare (1, 2) check mask 2, and the combined actions (3, 4) check both, send
                // first. E.g. lockType 6 with action 3 reports only the send lock.
                switch (action) {
                    case 0:
                        if ((lockType & 4) == 4) {
                            Snackbar.make(
                                getListView(), R.string.toast_exchange_send_locked, Snackbar.LENGTH_LONG
                            ).show();
                            return;
                        }
                        break;
                    case 1:
                    case 2:
                        if ((lockType & 2) == 2) {
                            Snackbar.make(
                                getListView(), R.string.toast_exchange_receive_locked, Snackbar.LENGTH_LONG
                            ).show();
                            return;
                        }
                        break;
                    case 3:
                    case 4:
                        if ((lockType & 4) == 4) {
                            Snackbar.make(
                                getListView(), R.string.toast_exchange_send_locked, Snackbar.LENGTH_LONG
                            ).show();
                            return;
                        }
                        if ((lockType & 2) == 2) {
                            Snackbar.make(
                                getListView(), R.string.toast_exchange_receive_locked,
                                Snackbar.LENGTH_LONG
                            ).show();
                            return;
                        }
                        break;
                }
            }
        }

        // przed odbieraniem danych sprawdzamy, czy nie ma niewyslanych dokumentow lub agendy
        if ((action == 1) &&
            ((content == 0) || (content == 3))) {
            // Only for receiving with data type 0 or 3: an unsettled document for main blocks the
            // run first, then an active agenda.
            if (database.hasUnsettledDocuments("main")) {
                Snackbar.make(getListView(), R.string.toast_document_unsent, Snackbar.LENGTH_LONG).show();
                return;
            }
            if (database.hasActiveAgenda()) {
                Snackbar.make(getListView(), R.string.toast_agenda_unsent, Snackbar.LENGTH_LONG).show();
                return;
            }
        }

        // sprawdzamy, czy s¹ dokumenty do odzyskania
        final File file = new File(
            getContext().getFilesDir(),
            "recovery/" + FileNames.replaceExtension(database.getDatabaseName(), ".bin")
        );
        // A recovery file for this company, named after the database with a .bin extension under
        // recovery in the files directory (e.g. shop.dat gives recovery/shop.bin), blocks any
        // exchange while it exists.
        if (file.exists()) {
            Snackbar.make(getListView(), R.string.toast_document_unrecovered, Snackbar.LENGTH_LONG).show();
            return;
        }

        // sprawdzamy, czy jest dostepne polaczenie sieciowe
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            // The Snackbar offers a shortcut to the wireless settings screen.
            final Snackbar snack = Snackbar.make(getListView(), R.string.toast_no_network_connection, Snackbar.LENGTH_LONG);
            snack.setAction(R.string.button_settings, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS).
                        addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    // Started only if some activity can resolve the intent, so on a device without
                    // that screen the tap does nothing.
                    if (IntentFactory.canResolveIntent(getContext(), intent)) {
                        startActivity(intent);
                    }
                }
            });
            snack.show();
            return;
        }

        // sprawdzamy, czy po³aczenie sieciowe nie jest mierzone
        if (NetworkUtils.isActiveNetworkMetered(getContext()) && (action == 1) &&
            ((content == 1) || (content == 2))) {
            // A metered network matters only for receiving with data type 1 or 2; the answer is
            // handled in onButtonClick.
            new MessageDialog().show(getChildFragmentManager(), "dialog:network-metered");
            return;
        }

        // All checks passed; the trace and class texts are read at this moment.
        startExchangeService(action, content, tracePref.getText(), classPref.getText());
    }

    /** Zwraca poziom na³adowania baterii w procentach lub -1 podczas ladowania. **/
    private double batteryLevel() {
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without subscribing to updates.
        final Intent battery = getContext().registerReceiver(null,
            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // With no battery intent, -1 is returned, so the battery check passes.
        if (battery == null) return -1.0;

        final int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS,
            BatteryManager.BATTERY_STATUS_UNKNOWN);
        // Charging and unknown status return -1 and full returns 100 without reading the level;
        // other statuses compute a percentage from level and scale.
        switch (status) {
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return -1.0;
            case BatteryManager.BATTERY_STATUS_FULL:
                return 100.0;
        }

        final int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // The 100. literal makes the division floating point, e.g. 45 of 50 gives 90.0 and 1 of 3
        // gives 33.33 rather than 0.
        return 100. * level / scale;
    }

    /*==============================================================================================

                                          KLASA FRAGMENT

    ==============================================================================================*/

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Preference references are dropped here; the database field stays set.
        actionTypePref = null;
        dataTypePref = null;
        tracePref = null;
        classPref = null;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String key) {
        // The fields are bound right after inflation so onViewStateRestored can use them.
        setPreferencesFromResource(R.xml.preferences_sync, key);
        actionTypePref = (IntegerListPreference) findPreference("exchange:action-type");
        dataTypePref = (IntegerListPreference) findPreference("exchange:data-type");
        tracePref = (StringPreference) findPreference("exchange:trace");
        classPref = (StringPreference) findPreference("exchange:class");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hides the activity's floating action button while this screen shows; the lookup may find
        // nothing, which is tolerated.
        FloatingActionButton fabStart = (FloatingActionButton)getActivity().findViewById(R.id.fab);
        if (fabStart != null) {
            fabStart.hide();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The database is fetched and opened before the superclass creation runs, so it is ready
        // by the time the start item can be clicked.
        database = AppDatabase.getInstance();
        database.openDefault(getContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The data-type entries are set for the stored action while keeping the stored data type;
        // the listener is attached afterward, so only later action changes reset the data type.
        setDataTypeOptions(actionTypePref.getValue(), true);
        actionTypePref.setOnPreferenceChangeListener(this);
    }

    @Override
    public void onDialogShown(@NonNull android.support.v4.app.DialogFragment df) {
        // Only the metered-network question is set up, with No as the default button.
        switch (df.getTag()) {
            case "dialog:network-metered": {
                MessageDialog dlg = (MessageDialog) df;
                dlg.setTitleRes(R.string.title_question);
                dlg.setMessageRes(R.string.message_network_metered);
                dlg.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
                dlg.setPositiveTextRes(R.string.button_yes);
                dlg.setNegativeTextRes(R.string.button_no);
                dlg.setSoundEnabled(true);
                dlg.setListener(this);
                break;
            }
        }
    }

    @Override
    public void onButtonClick(@NonNull android.support.v4.app.DialogFragment df, int button) {
        switch (df.getTag()) {
            case "dialog:network-metered":
                // Both buttons dismiss; only the positive one starts the service, with values read
                // again from the preferences and without repeating the checks in
                // startExchangeIfAllowed.
                if (button != DialogInterface.BUTTON_POSITIVE) {
                    df.dismiss();
                } else {
                    df.dismiss();
                    startExchangeService(actionTypePref.getValue(), dataTypePref.getValue(),
                        tracePref.getText(), classPref.getText());
                }
                break;
        }
    }

    // List clicks are not used by the dialogs of this screen.
    @Override
    public void onItemClick2(@NonNull android.support.v4.app.DialogFragment df, @NonNull AdapterView<?> parent,
                             @NonNull View view, int position, long id) {
    }

    /*==============================================================================================

                                              INTERFEJSY

    ==============================================================================================*/

    /*==================================================
              INTERFACE OnPreferenceChangeListener
    ==================================================*/

    @Override
    public boolean onPreferenceTreeClick(@NonNull Preference preference) {
        // Preferences without a key go to the default handling; of the keyed ones only
        // exchange:start is intercepted.
        if (preference.hasKey() == false) {
            return super.onPreferenceTreeClick(preference);
        }

        // Any key other than exchange:start falls to the default branch.
        switch (preference.getKey()) {
            default:
                return super.onPreferenceTreeClick(preference);
            case "exchange:start":
                startExchangeIfAllowed();
                return true;
        }
    }

    @Override
    public boolean onPreferenceChange(@NonNull Preference preference, @NonNull Object newValue) {
        // Changing the action rebuilds the data-type entries and resets the data type to 0;
        // returning true lets the new action be stored.
        switch (preference.getKey()) {
            case "exchange:action-type":
                setDataTypeOptions((Integer) newValue, false);
                break;
        }

        return true;
    }

    /**
     * Ustawia opcje dla listy rodzaju danych.
     * 
     * @param action rodzaj wymiany
     * @param keepValue true, jesli wartosc nastawu zostala wychwycona z pliku preferencji
     */
    private void setDataTypeOptions(int action, boolean keepValue) {
        // Actions 0, 1 and 2 each get their own entry arrays; 3 and 4 disable the list and leave
        // its entries as they were; other actions only enable it. With keepValue false the data
        // type is reset to 0, e.g. moving from receive with data type 2 to send leaves data type
        // 0.
        switch (action) {
            case 0:
                dataTypePref.setEnabled(true);
                dataTypePref.setEntriesRes(R.array.exchange_data_send_entries);
                dataTypePref.setEntryValuesRes(R.array.exchange_data_send_values);
                if (keepValue == false) {
                    dataTypePref.setValue(0);
                }
                break;
            case 1:
                dataTypePref.setEnabled(true);
                dataTypePref.setEntriesRes(R.array.exchange_data_receive_entries);
                dataTypePref.setEntryValuesRes(R.array.exchange_data_receive_values);
                if (keepValue == false) {
                    dataTypePref.setValue(0);
                }
                break;
            case 2:
                dataTypePref.setEnabled(true);
                dataTypePref.setEntriesRes(R.array.exchange_data_prepare_entries);
                dataTypePref.setEntryValuesRes(R.array.exchange_data_prepare_values);
                if (keepValue == false) {
                    dataTypePref.setValue(0);
                }
                break;
            case 3:
            case 4:
                dataTypePref.setEnabled(false);
                if (keepValue == false) {
                    dataTypePref.setValue(0);
                }
                break;
            default:
                dataTypePref.setEnabled(true);
                break;
        }
    }

    /*==============================================================================================

                                           METODY PRYWATNE

    ==============================================================================================*/

    /**
     * Startuje serwis synchronizacji danych.
     *
     * @param action rodzaj operacji (wysy³anie, dwukierunkowa, odbieranie)
     * @param content zakres danych, kór¹ bêd¹ synchronizowane
     * @param trace wartosc nastawu exchange:trace przekazywana do serwisu
     * @param exchangeClass nazwa klasy wymiany, która ma zostac uruchomiona
     */
    private void startExchangeService(int action, int content,
                                      @Nullable String trace, @Nullable String exchangeClass) {
        // An ExchangeFragment is added without a view under a fixed tag on first use; if one
        // already exists and reports an exchange started, nothing more happens.
        final android.support.v4.app.FragmentManager fm = getChildFragmentManager();
        ExchangeFragment fragment = (ExchangeFragment) fm.findFragmentByTag("fragment:exchange-service");
        if (fragment == null) {
            fragment = new ExchangeFragment();
            final android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
            ft.add(fragment, "fragment:exchange-service");
            // commitAllowingStateLoss lets the add go through even after the fragment's state has
            // been saved.
            ft.commitAllowingStateLoss();
        } else if (fragment.isExchangeStarted()) {
            return;
        }

        // informacja o akcji dla analityki
        final Bundle eventBundle = new Bundle(1);
        eventBundle.putInt("data_type", content);
        // The event name comes from actionName and carries the data type.
        Analytics.getInstance().logEvent(actionName(action), eventBundle);

        // uruchamiamy serwis synchronizacji
        final Intent intent = new Intent("esale.intent.action.exchange.EXCHANGE",
            null, getContext(), ExchangeService.class);
        // The extras carry the raw action and content codes plus the trace and class texts, which
        // may be null.
        intent.putExtra("esale.intent.extra.ACTION", action).
               putExtra("esale.intent.extra.CONTENT_TYPE", content).
               putExtra("esale.intent.extra.TRACE", trace).
               putExtra("esale.intent.extra.CLASS", exchangeClass);
        // The service does the exchange itself; this method returns right after starting it.
        getContext().startService(intent);
    }

}
