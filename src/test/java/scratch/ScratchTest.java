package scratch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import activities.MainActivity;
import activities.TransactionActivity;
import com.mayer.esale2.R;
import data.AppDatabase;
import data.DocumentType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void explore() throws Exception {
        AppDatabase db = AppDatabase.getInstance();
        db.openDefault(RuntimeEnvironment.getApplication());
        db.execute("INSERT INTO klienci (id, skrot, nazwa1, rola) VALUES (?, ?, ?, ?)", "K1", "ACME", "Acme", 1);
        db.execute("INSERT INTO magazyny (id, skrot, nazwa1, blokada) VALUES (?, ?, ?, ?)", "M1", "MAIN", "Main store", 0);
        db.execute("INSERT INTO towary (id, skrot, nazwa, grupa, stan, cena, vatstawka) VALUES (?, ?, ?, ?, ?, ?, ?)", "T1", "APL", "Apple juice", "Drinks", 5, 2.5, 23);
        if (true) {
            Intent i = new Intent(RuntimeEnvironment.getApplication(), TransactionActivity.class)
                .putExtra("com.mayer.esale2.extra.DOCUMENT_TYPE", DocumentType.FK)
                .putExtra("com.mayer.esale2.extra.ENTITY_ID", "K1");
            TransactionActivity a = Robolectric.buildActivity(TransactionActivity.class, i).setup().get();
            ui2.TransactionMerchandiseFragment mf = null;
            for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof ui2.TransactionMerchandiseFragment) mf = (ui2.TransactionMerchandiseFragment) f;
            RecyclerView rv = (RecyclerView) mf.getView().findViewById(R.id.list);
            for (int k = 0; k < 100 && (rv.getAdapter() == null || rv.getAdapter().getItemCount() == 0); k++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
            System.out.println("MERCH rows=" + rv.getAdapter().getItemCount());
            rv.measure(0, 0); rv.layout(0, 0, 480, 800);
            rv.findViewHolderForAdapterPosition(0).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            android.support.v4.app.DialogFragment d = (android.support.v4.app.DialogFragment) mf.getChildFragmentManager().findFragmentByTag("dialog:specification");
            System.out.println("DIALOG " + d);
            ((android.widget.EditText) d.getDialog().findViewById(R.id.quantity)).setText("3");
            ((android.support.v7.widget.Toolbar) d.getDialog().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_save, 0);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("ITEMS " + a.getDocumentManager().getDocument().itemCount());
            shadowOf(a).clickMenuItem(R.id.menu_item_save);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("SAVED finishing=" + a.isFinishing() + " result=" + shadowOf(a).getResultCode() + " docs=" + db.queryLong("SELECT COUNT(*) FROM dokumenty") + " rows=" + db.queryLong("SELECT COUNT(*) FROM pozycje"));
        }
        for (int id : new int[]{R.id.menu_item_modules_clients, R.id.menu_item_modules_warehouses, R.id.menu_item_modules_merchandise, R.id.menu_item_modules_accounts}) {
            try {
                MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
                a.openModule(null, id);
                for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
                Fragment f = a.getSupportFragmentManager().findFragmentByTag("fragment:module");
                RecyclerView rv = (RecyclerView) f.getView().findViewById(R.id.list);
                System.out.println("MODULE " + f.getClass().getSimpleName() + " rows=" + (rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount()));
            } catch (Throwable t) { System.out.println("MODULE FAIL " + id); t.printStackTrace(System.out); }
        }
        for (DocumentType t : DocumentType.values()) {
            try {
                Intent i = new Intent(RuntimeEnvironment.getApplication(), TransactionActivity.class)
                    .putExtra("com.mayer.esale2.extra.DOCUMENT_TYPE", t)
                    .putExtra("com.mayer.esale2.extra.ENTITY_ID", "K1");
                TransactionActivity a = Robolectric.buildActivity(TransactionActivity.class, i).setup().get();
                for (int k = 0; k < 20; k++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
                System.out.println("TYPE " + t + " ok finishing=" + a.isFinishing() + " frags=" + a.getSupportFragmentManager().getFragments().size());
            } catch (Throwable e) { System.out.println("TYPE FAIL " + t); e.printStackTrace(System.out); }
        }
    }
}
