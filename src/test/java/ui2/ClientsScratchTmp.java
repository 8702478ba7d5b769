package ui2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import activities.ClientCreatorActivity;
import activities.MainActivity;
import com.mayer.esale2.R;
import data.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientsScratchTmp {
    static void idle() throws Exception { for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10);} }
    static String snack(Activity a) { TextView t = (TextView) a.findViewById(android.support.design.R.id.snackbar_text); return t == null ? null : t.getText().toString(); }

    @Test
    public void explore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppDatabase db = AppDatabase.getInstance();
        db.openDefault(context);
        db.execute("INSERT INTO klienci (id, skrot, nazwa1, rola, nowy, grupa) VALUES (?, ?, ?, ?, ?, ?)", "K1", "ACME", "Acme", 1, 1, "G1");
        db.execute("INSERT INTO klienci (id, skrot, nazwa1, rola, nowy) VALUES (?, ?, ?, ?, ?)", "K2", "BETA", "Beta", 1, 1);
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putString("client-info", "nazwa1 || '!'").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openModule(null, R.id.menu_item_modules_clients);
        idle();
        ClientsFragment list = (ClientsFragment) main.getSupportFragmentManager().findFragmentByTag("fragment:module");
        list.recyclerView.measure(0, 0); list.recyclerView.layout(0, 0, 480, 800);
        System.out.println("DBG rows=" + list.adapter.getItemCount());
        // info dialog
        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        System.out.println("DBG child=" + list.getChildFragmentManager().getFragments() + " snack=" + snack(main));
        android.support.v4.app.DialogFragment info = (android.support.v4.app.DialogFragment) list.getChildFragmentManager().findFragmentByTag("dialog:info");
        if (info != null) {
            System.out.println("DBG infoText=" + ((TextView) info.getDialog().findViewById(R.id.txtField1)).getText());
            info.getDialog().findViewById(R.id.button1).performClick();
            idle();
            System.out.println("DBG afterInfo child=" + list.getChildFragmentManager().getFragments());
        }
        android.support.v4.app.DialogFragment types = (android.support.v4.app.DialogFragment) list.getChildFragmentManager().findFragmentByTag("dialog:transaction");
        if (types != null) { types.dismiss(); idle(); }
        // edit
        list.recyclerView.measure(0, 0); list.recyclerView.layout(0, 0, 480, 800);
        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        idle();
        list.selectionHelper.getActionMode().getMenu().performIdentifierAction(R.id.menu_item_edit, 0);
        idle();
        Intent edit = shadowOf(main).getNextStartedActivity();
        System.out.println("DBG edit=" + edit + " extras=" + (edit == null ? null : edit.getExtras()));
        if (edit != null) {
            ClientCreatorActivity c = Robolectric.buildActivity(ClientCreatorActivity.class, edit).setup().get();
            ClientEditorFragment ed = (ClientEditorFragment) c.getSupportFragmentManager().findFragmentByTag("fragment:client-editor");
            EditText n = (EditText) ed.getView().findViewById(R.id.txtName1);
            System.out.println("DBG editName=" + n.getText() + " id=" + ((EditText) ed.getView().findViewById(R.id.txtId)).getText()
                + " group=" + ((android.widget.Spinner) ed.getView().findViewById(R.id.cmbGroup)).getSelectedItem());
            n.setText("Acme 2");
            shadowOf(c).clickMenuItem(R.id.menu_item_save);
            for (int i = 0; i < 200 && !c.isFinishing(); i++) { idle(); }
            System.out.println("DBG edited finishing=" + c.isFinishing() + " rows=" + db.queryLong("SELECT count(*) FROM klienci") + " name=" + db.queryString("SELECT nazwa1 FROM klienci WHERE id='K1'") + " grupa=" + db.queryString("SELECT grupa FROM klienci WHERE id='K1'"));
            shadowOf(main).receiveResult(edit, Activity.RESULT_OK, shadowOf(c).getResultIntent());
            idle();
            System.out.println("DBG snack=" + snack(main));
        }
        // remove
        list.recyclerView.measure(0, 0); list.recyclerView.layout(0, 0, 480, 800);
        list.recyclerView.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        idle();
        list.selectionHelper.getActionMode().getMenu().performIdentifierAction(R.id.menu_item_remove, 0);
        idle();
        android.support.v4.app.DialogFragment rm = (android.support.v4.app.DialogFragment) list.getChildFragmentManager().findFragmentByTag("dialog:remove");
        System.out.println("DBG rm=" + rm);
        if (rm != null) {
            System.out.println("DBG rmText=" + ((TextView) rm.getDialog().findViewById(R.id.txtField1)).getText());
            rm.getDialog().findViewById(R.id.button1).performClick();
            idle();
            System.out.println("DBG removed rows=" + db.queryLong("SELECT count(*) FROM klienci") + " list=" + list.adapter.getItemCount() + " snack=" + snack(main));
        }
        // details
        list.recyclerView.measure(0, 0); list.recyclerView.layout(0, 0, 480, 800);
        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        idle();
        list.selectionHelper.getActionMode().getMenu().performIdentifierAction(R.id.menu_item_details, 0);
        idle();
        Intent det = shadowOf(main).getNextStartedActivity();
        System.out.println("DBG details=" + det + " " + (det == null ? null : det.getBundleExtra("com.mayer.esale2.extra.DATA")));
        if (det != null) Robolectric.buildActivity(activities.DetailsActivity.class, det).setup();
        // swipe
        list.onSwipe(list.recyclerView.findViewHolderForAdapterPosition(0), 8);
        list.onSwipe(list.recyclerView.findViewHolderForAdapterPosition(0), 4);
        idle();
        System.out.println("DBG swipe started=" + shadowOf(main).getNextStartedActivity());
    }
}
