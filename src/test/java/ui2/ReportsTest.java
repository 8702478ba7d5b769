/*
 * Robolectric tests of the reports screen over three FK documents in repozytorium: two dated now
 * and one 400 days old. Each test hosts ReportsFragment in FragmentHostActivity and waits through
 * invoices until the adapter holds 14 rows, reading row 0 as the FK summary. The tests then follow
 * that row to its documents, change the period, or reset the data.
 */
package ui2;

import static ui2.Screens.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import activities.FragmentHostActivity;

import app.adapter.ReportAdapter;

import com.mayer.esale2.R;

import data.AppDatabase;
import data.ReportRow;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import ui.dialog.DateTimePickerDialog;
import ui.dialog.RandomNumberDialog;

/**
 * Reports: the period summary, a custom period, the documents behind one row and the reset.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * One day in milliseconds. The 24L literal makes every product long, so multiples such as 500
     * * DAY cannot overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Context context;
    private AppDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = AppDatabase.getInstance();
        db.openDefault(context);
        // Today's documents add up to net 10 + 5 = 15 and gross 12.3 + 6.15 = 18.45. FK/0 lies
        // outside today but inside a period reaching back 450 days.
        insert("FK/1", new Date(), 10.0, 12.3);
        insert("FK/2", new Date(), 5.0, 6.15);
        insert("FK/0", new Date(System.currentTimeMillis() - 400 * DAY), 100.0, 123.0);
    }

    private void insert(String id, Date created, double net, double gross) {
        // Dates are stored as local-time text in the yyyy-MM-dd HH:mm:ss pattern, and kasa repeats
        // the gross amount.
        db.execute("INSERT INTO repozytorium (id, idklienta, typ, utworzony, netto, brutto, kasa) VALUES (?, ?, ?, ?, ?, ?, ?)",
            id, "C1", "FK", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(created), net, gross, gross);
    }

    private static <T extends Fragment> T open(Class<T> type, Bundle args) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentHostActivity.class)
            .putExtra("com.mayer.esale2.extra.FRAGMENT_NAME", type.getName())
            .putExtra("com.mayer.esale2.extra.FRAGMENT_TAG", "fragment:test")
            .putExtra("com.mayer.esale2.extra.FRAGMENT_ARGS", args);
        final FragmentHostActivity activity = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
        // type.cast throws ClassCastException if the host added a different fragment under the
        // tag.
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag("fragment:test"));
    }

    /** Loaders run on a background thread: idle the main looper until the adapter changes. */
    private static void await(RecyclerView.Adapter<?> adapter, int count) throws InterruptedException {
        // Up to 100 rounds of 20 ms, about two seconds, before the assertion reports the count
        // that was reached.
        for (int i = 0; i < 100 && adapter.getItemCount() != count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, adapter.getItemCount());
    }

    private static ReportRow invoices(ReportsFragment fragment) throws Exception {
        final ReportAdapter adapter = (ReportAdapter) field(fragment, "reportAdapter");
        // 14 is the number of rows the report shows. The wait returns once all of them are in the
        // adapter.
        await(adapter, 14);
        return adapter.getItem(0);
    }

    @Test
    public void todaySumsTheDocumentsOfTodayAndTheirDetailsListThem() throws Exception {
        final ReportsFragment fragment = open(ReportsFragment.class, null);
        final ReportRow row = invoices(fragment);
        assertEquals(2, row.count);
        assertEquals(15.0, row.net, 0.001);
        assertEquals(18.45, row.gross, 0.001);

        // A tap on the row opens its documents in the fragment host (one pane).
        fragment.onItemHandled(fragment.recyclerView,
            fragment.recyclerView.findViewHolderForAdapterPosition(0));
        // onItemHandled was called directly with row 0's holder, as a tap would call it.
        // Robolectric only records the started intent, so the test opens the details fragment
        // itself with the same arguments and expects today's two documents.
        final Intent next = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(ReportDetailsFragment.class.getName(), next.getStringExtra("com.mayer.esale2.extra.FRAGMENT_NAME"));
        final ReportDetailsFragment details = open(ReportDetailsFragment.class,
            next.getBundleExtra("com.mayer.esale2.extra.FRAGMENT_ARGS"));
        await(details.recyclerView.getAdapter(), 2);
    }

    @Test
    public void customPeriodWithItsEndBeforeItsStartIsSwapped() throws Exception {
        final ReportsFragment fragment = open(ReportsFragment.class, null);
        invoices(fragment);

        final Bundle args = new Bundle();
        // The dialog's arguments carry a startDate 500 days back. After an end date 450 days back
        // is picked, startDate is rewritten to now in that same Bundle, so the start now follows
        // the end.
        args.putSerializable("startDate", new Date(System.currentTimeMillis() - 500 * DAY));
        final DateTimePickerDialog end = new DateTimePickerDialog();
        end.setArguments(args);
        end.show(fragment.getChildFragmentManager(), "dialog:endDate");
        shadowOf(Looper.getMainLooper()).idle();
        end.setDate(new Date(System.currentTimeMillis() - 450 * DAY));
        // The start now lies after the chosen end: today.
        args.putSerializable("startDate", new Date());
        // BUTTON_POSITIVE is passed to onButtonClick directly, which applies the chosen end date
        // to the report's period.
        fragment.onButtonClick(end, DialogInterface.BUTTON_POSITIVE);

        // From 450 days ago to today: the old invoice counts too.
        final ReportAdapter adapter = (ReportAdapter) field(fragment, "reportAdapter");
        // The report keeps its 14 rows, so the wait polls row 0's count rather than the number of
        // rows.
        for (int i = 0; i < 100 && adapter.getItem(0).count != 3; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, adapter.getItem(0).count);
    }

    @Test
    public void resetEmptiesTheReportAfterTheNumberIsTyped() throws Exception {
        final ReportsFragment fragment = open(ReportsFragment.class, null);
        invoices(fragment);

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_reset));
        shadowOf(Looper.getMainLooper()).idle();
        final RandomNumberDialog dialog = (RandomNumberDialog) fragment.getChildFragmentManager()
            .findFragmentByTag("dialog:resetReports");
        // Once the dialog exists, the value of its private requiredInput field is typed into
        // txtInput unchanged, and button1 confirms.
        assertNotNull(dialog);
        ((EditText) dialog.getView().findViewById(R.id.txtInput)).setText(field(dialog, "requiredInput").toString());
        dialog.getView().findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // All three documents are gone, the 400-day-old one included, so the reset reaches past
        // the period shown.
        assertEquals(0, db.queryInt("SELECT count(*) FROM repozytorium"));
    }
}
