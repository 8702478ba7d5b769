package ui2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import activities.DetailsActivity;

import data.AppDatabase;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The clients and warehouses modules: lists, the client editor with its VAT check, the cards and
 * the pickers.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientsModuleTest {

    private Context context;
    private AppDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = AppDatabase.getInstance();
        db.openDefault(context);
        db.execute("INSERT INTO klienci (id, skrot, nazwa1, nazwa2, adres, kod, miejscowosc, nip, telefon, rola, info3, uwagi, typplat) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            "K1", "ACME", "Acme Trading", "Ltd", "Long 5", "00-950", "Warsaw", "5260250995", "221234567", 1, "Gold", "Call before noon", "G");
        db.execute("INSERT INTO klienci (id, skrot, nazwa1, rola) VALUES (?, ?, ?, ?)", "K2", "BETA", "Beta Foods", 1);
        db.execute("INSERT INTO magazyny (id, skrot, nazwa1, blokada) VALUES (?, ?, ?, ?)", "M1", "MAIN", "Main store", 0);
        db.execute("INSERT INTO magazyny (id, skrot, nazwa1, blokada) VALUES (?, ?, ?, ?)", "M2", "LOCK", "Locked store", 1);
        db.execute("INSERT INTO magazyny (id, skrot, nazwa1, blokada) VALUES (?, ?, ?, ?)", "M3", "SIDE", "Side store", 0);
    }

    private static ArrayList<String> texts(View view, ArrayList<String> out) {
        if (view instanceof TextView && ((TextView) view).getText() != null)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    private <T extends Fragment> T openDetails(int kind, String table, String id, Class<T> page) {
        final Bundle data = new Bundle();
        data.putLong("esale:ID", db.queryLong("SELECT _id FROM " + table + " WHERE id = ?", id));
        data.putString("esale:CLIENT_ID", id);
        final Intent intent = new Intent(context, DetailsActivity.class)
            .putExtra("com.mayer.esale2.extra.DETAILS", kind)
            .putExtra("com.mayer.esale2.extra.DATA", data);
        final DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (page.isInstance(f)) return page.cast(f);
        return null;
    }

    @Test
    public void clientCardShowsTheClientsFields() {
        final ClientDetailsFragment card = openDetails(4, "klienci", "K1", ClientDetailsFragment.class);
        assertNotNull(card);
        final ArrayList<String> shown = texts(card.getView(), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("ACME"));
        assertTrue(shown.toString(), shown.contains("5260250995"));
        assertTrue(shown.toString(), shown.contains("221234567"));
        // the remarks row shows uwagi, not info3 a second time
        assertTrue(shown.toString(), shown.contains("Call before noon"));
    }

    @Test
    public void warehouseCardShowsTheWarehouseAndItsLock() {
        final EntityDetailFragment card = openDetails(5, "magazyny", "M2", EntityDetailFragment.class);
        assertNotNull(card);
        final ArrayList<String> shown = texts(card.getView(), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("M2"));
        assertTrue(shown.toString(), shown.contains("Yes"));
        assertFalse(shown.toString(), shown.contains("No"));
    }
}
