package ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import activities.DetailsActivity;


import com.mayer.esale2.R;

import data.AppDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The module lists opened from the start screen: merchandise catalogue and its details, company
 * databases and the messages folder.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsModuleTest {

    private Context context;
    private AppDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = AppDatabase.getInstance();
        db.openDefault(context);
        db.execute("INSERT INTO towary (id, skrot, nazwa, grupa, stan, cena, cena1, cenat, promocja, vatstawka) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            "T1", "APL", "Apple juice", "Drinks", 5, 2.5, 2.2, 0, 1, 23);
        db.execute("INSERT INTO towary (id, skrot, nazwa, grupa, stan, cena, cena1, cenat, promocja, vatstawka) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            "T2", "BRD", "Bread", "Food", 0, 1.5, 0, 1.9, 0, 8);
        db.execute("INSERT INTO towary (id, skrot, nazwa, grupa, stan, cena, cena1, cenat, promocja, vatstawka) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            "T3", "MLK", "Milk", "Food", 3, 1.2, 0, 0, 0, 5);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.call());
    }

    private static ArrayList<String> texts(View view, ArrayList<String> out) {
        if (view instanceof TextView && ((TextView) view).getText() != null)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    private static Object field(Object owner, String name) throws Exception {
        Class<?> cl = owner.getClass();
        while (cl != null) {
            try {
                final Field f = cl.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                cl = cl.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private DetailsActivity openDetails(String id) {
        final Bundle data = new Bundle();
        data.putLong("esale:ID", db.queryLong("SELECT _id FROM towary WHERE id = ?", id));
        final Intent intent = new Intent(context, DetailsActivity.class)
            .putExtra("com.mayer.esale2.extra.DETAILS", 6)
            .putExtra("com.mayer.esale2.extra.DATA", data);
        return Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
    }

    @Test
    public void merchandiseCardShowsTheItem() {
        final DetailsActivity activity = openDetails("T1");
        MerchandiseFragment card = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof MerchandiseFragment) card = (MerchandiseFragment) f;
        assertNotNull(card);

        final ArrayList<String> shown = texts(card.getView(), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("Apple juice"));
        assertTrue(shown.toString(), shown.contains("APL"));
        assertTrue(shown.toString(), shown.contains("Drinks"));
    }

    @Test
    public void priceLevelsListNamedLevelsAndSetSpecialPrices() {
        db.execute("INSERT INTO ceny (id, nazwa) VALUES (?, ?)", 0, "Retail");
        db.execute("INSERT INTO ceny (id, nazwa) VALUES (?, ?)", 1, "Wholesale");
        db.execute("INSERT INTO ceny (id, nazwa) VALUES (?, ?)", -3, "Fixed");
        final DetailsActivity activity = openDetails("T2");
        DocumentsFragment prices = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DocumentsFragment) prices = (DocumentsFragment) f;
        assertNotNull(prices);

        final RecyclerView.Adapter<?> adapter = prices.recyclerView.getAdapter();
        // levels 0 and 1 from ceny, the stored -3 entry dropped, -3 added back as the item has it
        assertEquals(3, adapter.getItemCount());
        assertEquals(0, adapter.getItemId(0));
        assertEquals(1, adapter.getItemId(1));
        assertEquals(-3, adapter.getItemId(2));
    }

}
