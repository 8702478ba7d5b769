package ui2;

import activities.MainActivity;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale2.R;

import app.files.ExtensionFilter;
import app.files.FileNames;
import app.files.FileUtils;
import app.util.ArrayUtils;
import app.util.DateChangeReceiver;
import app.util.FileLogger;
import app.util.LicenseManager;
import app.util.MultiWindowChecker;
import content.ConfigUtils;
import content.PathObserver;
import content.ProfileSettings;
import content.SettingsStore;
import data.AppDatabase;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Strona startowa aplikacji.
 */
@SuppressWarnings("ConstantConditions")
public final class ModulesFragment extends Fragment implements AppDatabase.ChangeListener,
    NavigationView.OnNavigationItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener,
    LicenseManager.LicenseListener, DateChangeReceiver.DateChangeListener2
{
    /**
     * Items whose badge counts come from database tables. countItems returns -1 for these while
     * the database is closed. A change with a null table refreshes exactly these items.
     */
    private static final int[] moduleIds = {
        R.id.menu_item_modules_agenda,
        R.id.menu_item_modules_tasks,
        R.id.menu_item_modules_documents,
        R.id.menu_item_modules_history,
        R.id.menu_item_modules_clients,
        R.id.menu_item_modules_warehouses,
        R.id.menu_item_modules_merchandise,
        R.id.menu_item_modules_accounts
    };
    /**
     * Set to the most recent fragment in onCreate(). getInstance() hands it out.
     */
    private static ModulesFragment instance;

    private DateChangeReceiver receiver;
    private AppDatabase database;
    private PathObserver databaseWatcher;
    private PathObserver messagesWatcher;
    private LicenseManager appMode;
    private SettingsStore session;
    private NavigationView navigationView;
    private TextView titleView, subtitleView;
    private ProfileSettings permissions;
    private boolean hasSecondary;

    /**
     * Returns the number for an item's badge, or -1 when no badge should show. That happens when
     * the database is closed for a table-backed item, when a query throws IllegalStateException,
     * or when the id has no count here.
     */
    private long countItems(int itemId) {
        if (ArrayUtils.contains(moduleIds, itemId) && !database.isOpen()) {
            return -1;
        }
        //noinspection ConstantConditions
        try {
            switch (itemId) {
                case R.id.menu_item_modules_agenda:
                    // Counts plan entries with status -1 whose date range touches today in local
                    // time. The start must be at or before 23:59:59 today and the end at or after
                    // 00:00:00 today, and a NULL bound counts as open. An entry running from
                    // yesterday to tomorrow is counted; one that ended yesterday is not.
                    return database.queryLong("SELECT count(*) FROM plan WHERE " +
                        "(datarozpoczecia IS NULL OR datarozpoczecia <= strftime('%Y-%m-%d 23:59:59', 'now', 'localtime')) AND " +
                        "(datazakonczenia IS NULL OR datazakonczenia >= strftime('%Y-%m-%d 00:00:00', 'now', 'localtime')) AND " +
                        "status = -1");
                case R.id.menu_item_modules_tasks:
                    return database.queryLong("SELECT count(*) FROM zadania");
                case R.id.menu_item_modules_documents:
                    // Documents whose flagi equals 4 are not counted. In SQL, != is not true for
                    // NULL, so rows with NULL flagi are left out as well.
                    return database.queryLong("SELECT count(*) FROM " +
                        "dokumenty WHERE flagi != ?", 4);
                case R.id.menu_item_modules_history:
                    return database.queryLong("SELECT count(*) FROM historia_dokumenty_list");
                case R.id.menu_item_modules_clients:
                    return database.queryLong("SELECT count(*) FROM klienci");
                case R.id.menu_item_modules_warehouses:
                    return database.queryLong("SELECT count(*) FROM magazyny");
                case R.id.menu_item_modules_merchandise:
                    return database.queryLong("SELECT count(*) FROM towary");
                case R.id.menu_item_modules_accounts:
                    return database.queryLong("SELECT count(*) FROM rozrachunki");

                // These two count files on disk, so they are answered even while the database is
                // closed.
                case R.id.menu_item_modules_companies:
                    return countDatabaseFiles();
                case R.id.menu_item_modules_messages:
                    return countMessages();
            }
        } catch (IllegalStateException ex) {
            // A failed query is logged and falls through to -1, which hides the badge.
            ex.printStackTrace();

            // zapisz błąd w logu
            FileLogger.logError(ex);
        }
        return -1;
    }

    /**
     * Counts .dat files in the folder holding default.dat, the same folder and extension
     * DatabaseWatcher observes. The folder is created first, so the count always runs against an
     * existing directory.
     */
    private int countDatabaseFiles() {
        File path = getContext().getDatabasePath("default.dat").getParentFile();
        if (!path.exists()) {
            //noinspection ResultOfMethodCallIgnored
            path.mkdirs();
        }
        return FileUtils.countFiles(path, new ExtensionFilter("dat"));
    }

    /**
     * Counts visible regular files in files/messages. It uses the same test as MessagesWatcher's
     * filter, so the watcher fires for exactly the files counted here.
     */
    private int countMessages() {
        File path = new File(getContext().getFilesDir(), "messages");
        if (!path.exists()) {
            //noinspection ResultOfMethodCallIgnored
            path.mkdirs();
        }

        // zwróć liczbę załączników do wiadomości
        File[] files = path.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return !file.isDirectory() && !file.isHidden();
            }
        });
        // listFiles returns null when the directory cannot be listed; that shows as 0.
        return files != null ? files.length : 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Undoes every registration made in onCreate(): both watchers, the date receiver, and the
        // database, license and preference listeners. Leaving one out would keep callbacks
        // arriving after this point.
        super.onDestroy();

        // przestań obserwować zmiany w folderze kopii i wiadomości
        databaseWatcher.stopWatching();
        messagesWatcher.stopWatching();

        // wyrejestruj odbiornik daty
        getContext().unregisterReceiver(receiver);

        // przestań obserwować zmiany w bazie
        database.removeChangeListener(this);

        // przestań nasłuchiwać zmiany trybu licencji
        appMode.removeListener(this);

        // przestań nasłuchiwać zmiany preferencji
        session.unregisterListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // wyrejestruj odbiornik kliknięć w menu
        navigationView.setNavigationItemSelectedListener(null);
        // Drops the view references taken in onCreateView(). Preference callbacks can still arrive
        // afterwards, which is why onSharedPreferenceChanged checks both text views for null.
        navigationView = null;
        subtitleView = null;
        titleView = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // utwórz nowy widok
        View root = inflater.inflate(R.layout.fragment_modules, container, false);

        // pobierz referencje do kontrolek
        navigationView = root.findViewById(R.id.navigation);

        // zarejestruj odbiornik kliknięć w menu
        navigationView.setNavigationItemSelectedListener(this);

        // zmień widok siatki, jeśli mamy duży ekran, ale
        // nie jesteśmy w trybie multi-okna (ekrany dzielone)
        Configuration configuration = getResources().getConfiguration();
        // The two-column grid is used only on a large portrait screen outside multi-window.
        // Landscape, small screens and split screens keep the default single list.
        if (!MultiWindowChecker.isInMultiWindow(this) &&
            ConfigUtils.isLargeScreen(configuration) &&
            !ConfigUtils.isLandscape(configuration))
        {
            // utwórz menadżer układu
            RecyclerView.LayoutManager layoutManager = new
                GridLayoutManager(getContext(), 2);
            ((GridLayoutManager)layoutManager)
                .setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    // Span per position: position 0 spans both columns and every other item takes
                    // one, so items pair up below it.
                    @Override
                    public int getSpanSize(int position) {
                        // pierwsza pozycja zajmuje obie kolumny
                        return position != 0 ? 1 : 2;
                    }
                });

            // ustaw menadżera układu
            RecyclerView list = (RecyclerView)navigationView.getChildAt(0);
            // Relies on the NavigationView's first child being its RecyclerView.
            list.setLayoutManager(layoutManager);
        }

        // pobierz referencje do kontrolek
        View header = navigationView.getHeaderView(0);
        // The title shows the device name and the subtitle the database name; both are updated
        // later by onSharedPreferenceChanged.
        titleView = header.findViewById(R.id.text1);
        subtitleView = header.findViewById(R.id.text2);

        // pokaż nazwę urządzenia
        titleView.setText(session.getDevice());

        // zwróć widok
        return root;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // hasSecondary must be set before updateMenuVisibility, which re-checks the selection only
        // in the two-pane layout. On a fresh start in that layout, the first item is checked and
        // opened so the second column is not empty. After a restore, the saved selection is kept.
        super.onActivityCreated(savedInstanceState);

        // zapamiętaj, czy istnieje kontener drugiej kolumny
        hasSecondary = getActivity().findViewById(R.id.content_secondary) != null;

        // sprawdź, czy mamy kontener dla 2 kolumny
        if (hasSecondary) {
            // na dużych ekranach ustaw tryb wyboru
            navigationView.getMenu().setGroupCheckable(0, true, true);

            // jeśli nie przywracamy zapisanego stanu
            if (savedInstanceState == null) {
                // otwórz pierwszą pozycję z listy
                MenuItem item = navigationView.getMenu().getItem(0);

                // wybierz pierwszą pozycję
                navigationView.setCheckedItem(item.getItemId());

                // symuluj kliknięcie placeholdera
                onNavigationItemSelected(item);
            }
        }

        // zaktualizuj menu
        updateMenuVisibility();

        // zaktualizuj podtytuł
        if (database.isOpen()) {
            // The subtitle stays empty for the default database; otherwise it shows the file name
            // without its extension.
            if (!database.isDefaultDatabase()) {
                subtitleView.setText(FileNames.getNameWithoutExtension(
                    database.getDatabaseName()));
            }

            // zaktualizuj liczniki
            if (savedInstanceState == null) {
                // Counts are computed here only on a fresh start, not when state is being
                // restored.
                refreshCounts();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything registered here is released in onDestroy(). session must exist before
        // onCreateView() reads the device name, and permissions before updateMenuVisibility runs.
        super.onCreate(savedInstanceState);

        // pobierz referencję do menadżera licencji
        appMode = LicenseManager.getInstance();

        // nasłuchuj zmiany trybu licencji
        appMode.addListener(this);

        // pobierz referencję do menadżera bazy danych
        database = AppDatabase.getInstance();

        // nasłuchuj zmiany w bazie danych
        database.addChangeListener(this);

        // uruchom menadżer profilu
        session = new SettingsStore(getContext());

        // nasłuchuj zmiany preferencji
        session.registerListener(this);

        // obserwuj zmiany w folderze z kopiami
        databaseWatcher = new DatabaseWatcher(this, getContext()
            .getDatabasePath("default.dat").getParent());

        // uruchom obserwator
        databaseWatcher.startWatching();

        // obserwuj zmiany w folderze z załącznikami
        messagesWatcher = new MessagesWatcher(this, new File(
            getContext().getFilesDir(), "messages").getPath());

        // uruchom obserwator
        messagesWatcher.startWatching();

        // zarejestruj się na zmianę daty systemowej
        receiver = new DateChangeReceiver(this);
        // Registered with the receiver's own filter and unregistered in onDestroy().
        getContext().registerReceiver(receiver, receiver.filter);

        // utwórz obiekt uprawnień
        permissions = new ProfileSettings(getContext());

        // zapamiętaj referencję do obiektu
        instance = this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refresh() {
        // odśwież agendę
        refreshCounts(R.id.menu_item_modules_agenda);
    }

    /**
     * Wywołuje metodę do ukrywania pozycji menu
     * do których użytkownik nie ma dostępu.
     */
    public void updateMenuVisibility() {
        // pobierz referencję do menu
        Menu menu = navigationView.getMenu();

        // pobierz typ aktualnej obsługi aplikacji
        int accessType = appMode.getLicenseType();

        // jeśli typ obsługi jest ustawiony
        if (accessType != 0) {
            // pokaż pozycje menu
            try {
                // Group 0 is shown again whenever a license type is set. This brings back items
                // hidden for an earlier type before this type's hiding is applied. With type 0
                // nothing is re-shown.
                menu.setGroupVisible(0, true);
            } catch (Exception ignored) {}
        }

        // ustaw tytuł aplikacji
        try {
            //noinspection ConstantConditions
            getActivity().setTitle(getString(
                R.string.app_name));
        } catch (Exception ignored) {}

        // ukryj pozycje nieosiągalne dla aktualnego typu obsługi
        switch (accessType) {
            // Only for this type is the type name appended to the title; the other types keep the
            // plain app name set above.
            case 66:
                // ukryj pozycje nieosiągalne
                menu.findItem(R.id.menu_item_modules_agenda).setVisible(false);
                menu.findItem(R.id.menu_item_modules_tasks).setVisible(false);
                menu.findItem(R.id.menu_item_modules_clients).setVisible(false);
                menu.findItem(R.id.menu_item_modules_warehouses).setVisible(false);
                menu.findItem(R.id.menu_item_modules_reports).setVisible(false);

                // ustaw tytuł aplikacji
                //noinspection ConstantConditions
                getActivity().setTitle(getString(
                    R.string.app_name) + " - " +
                    LicenseManager.getTypeName(accessType));
                break;
            case 76:
                // ukryj pozycje nieosiągalne
                menu.findItem(R.id.menu_item_modules_agenda).setVisible(false);
                menu.findItem(R.id.menu_item_modules_tasks).setVisible(false);
                menu.findItem(R.id.menu_item_modules_history).setVisible(false);
                menu.findItem(R.id.menu_item_modules_warehouses).setVisible(false);
                menu.findItem(R.id.menu_item_modules_accounts).setVisible(false);
                menu.findItem(R.id.menu_item_modules_messages).setVisible(false);
                menu.findItem(R.id.menu_item_modules_reports).setVisible(false);
                break;
            case 83:
                // ukryj pozycje nieosiągalne
                menu.findItem(R.id.menu_item_modules_warehouses).setVisible(false);
                break;
        }

        // ustaw widoczność pozycji wg. uprawnień
        menu.findItem(R.id.menu_item_modules_agenda).setVisible(
            menu.findItem(R.id.menu_item_modules_agenda).isVisible() &&
            (permissions.getModulesAccessType() & 1) != 0);

        // Each module has one bit in getModulesAccessType: agenda 0x1, tasks 0x2, documents 0x4,
        // history 0x8, clients 0x10, warehouses 0x20, merchandise 0x40, accounts 0x80, companies
        // 0x100, messages 0x200, reports 0x400. Each result is ANDed with the current visibility,
        // so permissions can only hide more and never show an item the license hid. For example,
        // 0x45 leaves agenda, documents and merchandise.
        menu.findItem(R.id.menu_item_modules_tasks).setVisible(
            menu.findItem(R.id.menu_item_modules_tasks).isVisible() &&
            (permissions.getModulesAccessType() & 2) != 0);

        menu.findItem(R.id.menu_item_modules_documents).setVisible(
            menu.findItem(R.id.menu_item_modules_documents).isVisible() &&
            (permissions.getModulesAccessType() & 4) != 0);

        menu.findItem(R.id.menu_item_modules_history).setVisible(
            menu.findItem(R.id.menu_item_modules_history).isVisible() &&
            (permissions.getModulesAccessType() & 8) != 0);

        menu.findItem(R.id.menu_item_modules_clients).setVisible(
            menu.findItem(R.id.menu_item_modules_clients).isVisible() &&
            (permissions.getModulesAccessType() & 0x10) != 0);

        menu.findItem(R.id.menu_item_modules_warehouses).setVisible(
            menu.findItem(R.id.menu_item_modules_warehouses).isVisible() &&
            (permissions.getModulesAccessType() & 0x20) != 0);

        menu.findItem(R.id.menu_item_modules_merchandise).setVisible(
            menu.findItem(R.id.menu_item_modules_merchandise).isVisible() &&
            (permissions.getModulesAccessType() & 0x40) != 0);

        menu.findItem(R.id.menu_item_modules_accounts).setVisible(
            menu.findItem(R.id.menu_item_modules_accounts).isVisible() &&
            (permissions.getModulesAccessType() & 0x80) != 0);

        menu.findItem(R.id.menu_item_modules_companies).setVisible(
            menu.findItem(R.id.menu_item_modules_companies).isVisible() &&
            (permissions.getModulesAccessType() & 0x100) != 0);

        menu.findItem(R.id.menu_item_modules_messages).setVisible(
            menu.findItem(R.id.menu_item_modules_messages).isVisible() &&
            (permissions.getModulesAccessType() & 0x200) != 0);

        menu.findItem(R.id.menu_item_modules_reports).setVisible(
            menu.findItem(R.id.menu_item_modules_reports).isVisible() &&
            (permissions.getModulesAccessType() & 0x400) != 0);

        // jeśli mam kontener dla drugiej kolumny
        if (hasSecondary) {
            // znajdź aktywną pozycję
            int count = menu.size();
            // In two-pane mode, if the checked item has just been hidden, the first item is
            // checked and opened in its place. Only the first checked item is examined.
            for (int i = 0; i < count; i++) {
                // pobierz pozycję menu
                MenuItem item = menu.getItem(i);

                // sprawdź, czy jest aktywna
                if (item.isChecked()) {
                    // jeśli pozycja nie jest
                    // widoczna dla użytkownika
                    if (!item.isVisible()) {
                        // zaznacz pierwszą pozycję
                        MenuItem first = menu.getItem(0);

                        // zaznacz pierwszą pozycję
                        navigationView.setCheckedItem(first.getItemId());

                        // symuluj kliknięcie placeholdera
                        onNavigationItemSelected(first);
                    }

                    // przerwij algorytm
                    break;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // obsłuż parametr
        switch (key) {
            // Either view may already be null, since the listener stays registered after onDestroyView()
            // clears them.
            case "general:device":
                if (titleView != null) {
                    titleView.setText(
                        sharedPreferences.getString(key, null));
                }
                break;

            // zmiana aktywnej bazy
            // danych użytkownika
            case "general:database":
                if (subtitleView != null) {
                    // Same rule as in onActivityCreated(): empty for the default database,
                    // otherwise the stored name without extension. Whether the default is in use
                    // is asked of database, not taken from the new value.
                    if (!database.isDefaultDatabase()) {
                        subtitleView.setText(FileNames
                            .getNameWithoutExtension(
                                sharedPreferences.getString(key, null)));
                    } else {
                        subtitleView.setText(null);
                    }
                }
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onChanged(String table, long[] rowIds, boolean deleted) {
        // przelicz wszystkie elementy
        if (table == null) {
            // odśwież liczniki
            refreshCounts(moduleIds);
            // A null table refreshes all table-backed counts. The companies and messages counts
            // are left to their watchers.
            return;
        }

        // pobierz id modułu
        int moduleId = menuIdForTable(table);

        // sprawdź, czy moduł istnieje
        if (moduleId != 0) {
            // aktualizuj dotknięty moduł
            refreshCounts(moduleId);
        }
    }

    /**
     * Maps a table name, case-insensitively, to the menu item showing its count. A return of 0
     * means no item, and the caller then skips the refresh.
     */
    private int menuIdForTable(String table) {
        // sprawdź dla pustej wartości
        if (table == null) {
            // zwróć brak pasującego elementu
            return -1;
        }

        // wykonaj rozgałęzienie
        switch (table.toLowerCase(Locale.US)) {
            // Locale.US keeps the lower-casing independent of the device language, so upper-case
            // table names still match these keys.
            case "dokumenty":
                // moduł dokumentów
                return R.id.menu_item_modules_documents;
            case "plan":
                // moduł agendy
                return R.id.menu_item_modules_agenda;
            case "klienci":
                // moduł klientów
                return R.id.menu_item_modules_clients;
            case "magazyny":
                // moduł magazynów
                return R.id.menu_item_modules_warehouses;
            case "rozrachunki":
                // moduł rozliczeń
                return R.id.menu_item_modules_accounts;
            case "towary":
                // moduł towarów
                return R.id.menu_item_modules_merchandise;
            case "zadania":
                // moduł zadań
                return R.id.menu_item_modules_tasks;
            case "repozytorium":
                // moduł raportów
                return R.id.menu_item_modules_reports;
            case "historia":
                // moduł historii
                return R.id.menu_item_modules_history;
            default:
                // zwróć brak pasującego elementu
                return 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLicenseChanged(int last, int current) {
        // zaktualizuj menu
        updateMenuVisibility();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInterested() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // otwórz żądany fragment
        //noinspection ConstantConditions
        MainActivity mainActivity =
            (MainActivity)getActivity();

        // otwórz żądany fragment
        return mainActivity != null && mainActivity
            .openModule(navigationView, item.getItemId());
    }

    /**
     * Zwraca instancję fragmentu.
     */
    public static ModulesFragment getInstance() {
        return instance;
    }

    /**
     * Odświeża liczniki w menu.
     *
     * @param menuIds Lista pozycji menu, dla których mają zostać
     *                odświeżone liczniki (jeśli pusta - wszystkie).
     */
    public void refreshCounts(int... menuIds) {
        // While a module covers the menu its view is gone; the counts are refreshed with the view.
        if (navigationView == null)
            return;
        // pobierz referencję do menu
        Menu menu = navigationView.getMenu();
        // navigationView is dereferenced above, so this must run only while the view exists. With
        // no ids, or null, every item in the menu is recounted; items without a count get their
        // badge cleared.
        if (menu == null) {
            return;
        }

        // jeśli sprecyzowano jakie elementy mają być
        // odświeżone, to pobierz je z menu i odśwież
        if (menuIds != null && menuIds.length > 0) {
            // sprawdź ilość elementów w menu
            for (int menuId: menuIds) {
                // znajdź element menu
                MenuItem item = menu.findItem(menuId);

                // ustaw liczbę encji
                setCountBadge(item, countItems(menuId));
            }
        }
        // w przeciwnym razie odśwież wszystkie
        else {
            // sprawdź ilość elementów w menu
            int count = menu.size();
            for (int i = 0; i < count; i++) {
                // pobierz element menu
                MenuItem item = menu.getItem(i);

                // ustaw liczbę encji
                setCountBadge(item, countItems(item.getItemId()));
            }
        }
    }

    /**
     * The badge is the item's action view and must be a TextView; items without one are skipped.
     */
    private void setCountBadge(MenuItem item, long count) {
        // sprawdź, czy podano element menu
        if (item == null) {
            return;
        }

        // znajdź widok z licznikiem
        TextView textView = (TextView)MenuItemCompat.getActionView(item);
        if (textView == null) {
            return;
        }

        // jeśli mamy do
        // pokazania liczbę
        if (count >= 0) {
            // jeśli liczba odbiega od normy
            if (count >= 100000) {
                // Counts of 100000 or more are capped, so 100000 shows as 99999+ while 99999 shows
                // as is.
                textView.setText("99999+");
            }
            // ustaw liczbę jako zwykłą
            else {
                textView.setText(Long.toString(count));
            }
        }
        // w innym przypadku, oraz jeśli
        // zwrócono -1, nie pokazuj licznika
        else {
            // Any negative count, including -1 from countItems, clears the badge.
            textView.setText(null);
        }
    }

    /**
     * Klasa nasłuchująca dodanie/usunięcie kopii.
     */
    private static final class DatabaseWatcher extends PathObserver
        implements Handler.Callback
    {
        // obiekty prywatne
        private WeakReference<ModulesFragment> owner;
        /**
         * The refresh touches views, so it is handled on the main looper whatever thread onEvent
         * comes from.
         */
        private Handler handler = new Handler(
            Looper.getMainLooper(), this);

        /**
         * Only .dat files pass the filter, the same files countDatabaseFiles counts.
         */
        public DatabaseWatcher(ModulesFragment owner, String path) {
            // zdarzenia tworzenia, usuwania i przenoszenia plików
            super(path, 1984);

            // zapisz referencję właściciela
            this.owner = new WeakReference<>(owner);

            // obserwuj zmiany w plikach z kopiami
            setFilter(new ExtensionFilter("dat"));
            setFilter(new ExtensionFilter("dat"));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean handleMessage(Message msg) {
            // odbierz właściciela
            ModulesFragment owner = this.owner.get();
            // The fragment is held only weakly, so a running watcher does not keep it alive. Once
            // it has been collected, the message does nothing.
            if (owner != null) {
                // odśwież licznik bazy w menu
                owner.refreshCounts(R.id.menu_item_modules_companies);
            }

            // obsłuż komunikat
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onEvent(int event, String path) {
            // Debounce: every event cancels the pending refresh and schedules a new one 100 ms
            // out. A burst of ten file events therefore yields one recount, 100 ms after the last
            // one.
            handler.removeCallbacksAndMessages(null);

            // wyślij komunikat odświeżenia listy
            // danych do odbiorcy (ekranu powitalnego)
            handler.sendEmptyMessageDelayed(event, 100);
        }
    }

    /**
     * Klasa nasłuchująca dodanie/usunięcie załączników wiadomości.
     */
    private static final class MessagesWatcher extends PathObserver
        implements Handler.Callback
    {
        // obiekty prywatne
        private WeakReference<ModulesFragment> owner;
        private Handler handler = new Handler(
            Looper.getMainLooper(), this);

        /**
         * Same weak-owner and debounce scheme as DatabaseWatcher. The filter matches the test in
         * countMessages.
         */
        public MessagesWatcher(ModulesFragment owner, String path) {
            // zdarzenia tworzenia, usuwania i przenoszenia plików
            super(path, 1984);

            // zapisz referencję właściciela
            this.owner = new WeakReference<>(owner);

            // obserwuj zmiany w plikach z wiadomościami
            setFilter(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // pomijaj foldery i pliki ukryte
                    return !file.isDirectory() && !file.isHidden();
                }
            });
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean handleMessage(Message msg) {
            // odbierz właściciela
            ModulesFragment owner = this.owner.get();
            if (owner != null) {
                // odśwież licznik wiadomości w menu
                owner.refreshCounts(R.id.menu_item_modules_messages);
            }

            // obsłuż komunikat
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onEvent(int event, String path) {
            // Cancels the pending refresh so a burst of events ends in a single recount.
            handler.removeCallbacksAndMessages(null);

            // wyślij komunikat odświeżenia listy
            // danych do odbiorcy (ekranu powitalnego)
            handler.sendEmptyMessageDelayed(event, 100);
        }
    }
}
