package ui2;

import activities.PreferenceActivity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale2.R;

import app.util.LicenseManager;
import app.util.MultiWindowChecker;
import content.ConfigUtils;

/**
 * Fragment służący do wyświetlania listy ustawień.
 */
@SuppressWarnings({"deprecation", "ConstantConditions"})
public final class PreferenceHeadersFragment extends Fragment
    implements NavigationView.OnNavigationItemSelectedListener,
    LicenseManager.LicenseListener
{
    // Set in onCreateView() and cleared in onDestroyView(). It is also the root view returned by onCreateView().
    private NavigationView headers;
    private LicenseManager appMode;
    private boolean hasSecondary;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Pairs with addListener in onCreate(). Without it, license changes would keep reaching this
        // fragment.
        super.onDestroy();

        // przestań nasłuchiwać zmiany trybu licencji
        appMode.removeListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // wyrejestruj odbiornik kliknięć w menu
        headers.setNavigationItemSelectedListener(null);
        headers = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // utwórz nowy widok
        headers = (NavigationView)inflater.inflate(
            R.layout.fragment_preference_headers,
            container, false);

        // zarejestruj odbiornik kliknięć w menu
        headers.setNavigationItemSelectedListener(this);

        // zmień widok siatki, jeśli mamy duży ekran, ale
        // nie jesteśmy w trybie multi-okna (ekrany dzielone)
        Configuration configuration = getResources().getConfiguration();
        // The two-column grid is used only on a large portrait screen outside multi-window. Other
        // configurations keep the default single list.
        if (!MultiWindowChecker.isInMultiWindow(this) &&
            ConfigUtils.isLargeScreen(configuration) &&
            !ConfigUtils.isLandscape(configuration))
        {
            // utwórz menadżer układu
            RecyclerView.LayoutManager layoutManager = new
                GridLayoutManager(getContext(), 2);
            ((GridLayoutManager)layoutManager)
                .setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    // Position 0 spans both columns and every other item takes one.
                    @Override
                    public int getSpanSize(int position) {
                        // pierwsza pozycja zajmuje obie kolumny
                        return position != 0 ? 1 : 2;
                    }
                });

            // ustaw menadżera układu
            RecyclerView list = (RecyclerView)headers.getChildAt(0);
            // Relies on the NavigationView's first child being its RecyclerView.
            list.setLayoutManager(layoutManager);
        }
        return headers;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // hasSecondary must be set before updateMenuVisibility uses it. On a fresh start in the
        // two-pane layout, the first settings screen is checked and opened so the second column is
        // not empty. After a restore, the saved selection is kept.
        super.onActivityCreated(savedInstanceState);

        // zapamiętaj, czy istnieje kontener drugiej kolumny
        hasSecondary = getActivity().findViewById(R.id.content_secondary) != null;

        // sprawdź, czy mamy kontener dla 2 kolumny
        if (hasSecondary) {
            // na dużych ekranach ustaw tryb wyboru
            headers.getMenu().setGroupCheckable(R.id
                .menu_item_preferences, true, true);

            // jeśli nie przywracamy zapisanego stanu
            if (savedInstanceState == null) {
                // otwórz pierwszą pozycję z listy
                MenuItem item = headers.getMenu().getItem(0);

                // wybierz pierwszą pozycję
                headers.setCheckedItem(item.getItemId());

                // symuluj kliknięcie placeholdera
                onNavigationItemSelected(item);
            }
        }

        // zaktualizuj menu
        updateMenuVisibility();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // pobierz referencję do menadżera licencji
        appMode = LicenseManager.getInstance();

        // nasłuchuj zmiany trybu licencji
        appMode.addListener(this);
    }

    /**
     * Wywołuje metodę do ukrywania pozycji menu,
     * do których użytkownik nie ma dostępu.
     */
    public void updateMenuVisibility() {
        // pobierz referencję do menu
        Menu menu = headers.getMenu();

        // pobierz typ aktualnej obsługi aplikacji
        int accessType = appMode.getLicenseType();

        // jeśli typ obsługi jest ustawiony
        if (accessType != 0) {
            // pokaż pozycje menu
            menu.setGroupVisible(0, true);
        }

        // ukryj pozycje nieosiągalne dla aktualnego typu obsługi
        if (accessType == 66 ||
            accessType == 76 ||
            accessType == 83)
        {
            // ukryj pozycje nieosiągalne
            menu.findItem(R.id.menu_item_printers).setVisible(false);
            // These three types hide both printer settings screens; any other type leaves their
            // visibility unchanged here.
            menu.findItem(R.id.menu_item_fiscal_printers).setVisible(false);
        }

        // jeśli mam kontener dla drugiej kolumny
        if (hasSecondary) {
            // znajdź aktywną pozycję
            int count = menu.size();
            // If the open screen has just been hidden, the first one is checked and opened
            // instead. Only the first checked item is examined.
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
                        headers.setCheckedItem(first.getItemId());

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
    public boolean onNavigationItemSelected(MenuItem item) {
        // otwórz żądany fragment z ustawieniami
        return ((PreferenceActivity)getActivity())
            .openPreferenceScreen(item.getItemId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLicenseChanged(int last, int current) {
        // zaktualizuj menu
        updateMenuVisibility();
    }
}
