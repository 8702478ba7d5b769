/*
 * Robolectric tests of the agenda and tasks modules against the app's database and its reminders
 * provider. setUp turns on task-creation in the profile preferences. Each test then seeds zadania
 * and plan rows or fills in TaskCreatorActivity, and acts through rows, menus and dialogs. It
 * checks the stored rows, the details screen's texts and, for reminders, the scheduled alarm. Row
 * views come from row, which lays the list out again, and dialogs are pressed through click, which
 * idles the main looper before and after.
 */
package ui2;

import static ui2.Screens.texts;
import static ui2.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import activities.DetailsActivity;
import activities.MainActivity;
import activities.TaskCreatorActivity;

import com.mayer.esale2.R;

import content.QueryUtils;
import content.RemindersContract;

import data.AppDatabase;
import data.ReminderService;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The agenda and tasks modules: the agenda of a period with the realization of an entry, the task
 * editor (plan entries, required fields, reminders) and the removal of tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksModuleTest {

    private Context context;
    private AppDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = AppDatabase.getInstance();
        db.openDefault(context);
        // commit stores the flag synchronously, so it is in place before any screen opens.
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit()
            .putBoolean("task-creation", true).commit();
    }

    /** The view of a list row, laid out afresh. */
    private static View row(RecyclerView rows, int position) {
        // requestLayout makes each call run a fresh layout pass after earlier clicks, and measure
        // and layout give the list 480 by 800 to place rows in. Without that pass
        // findViewHolderForAdapterPosition finds no holder.
        rows.requestLayout();
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(Fragment dialog, int buttonId) {
        // The first idle lets a just-shown dialog be attached so that it has a view. The second
        // runs whatever the button posted.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getView().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Fragment> T openModule(int menuItemId) {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.openModule(null, menuItemId));
        shadowOf(Looper.getMainLooper()).idle();
        // The cast is unchecked, so a wrong fragment type shows up as a ClassCastException where
        // the caller assigns the result.
        @SuppressWarnings("unchecked")
        final T list = (T) activity.getSupportFragmentManager().findFragmentByTag("fragment:module");
        return list;
    }

    /** The task creator as the tasks list opens it for a new task. */
    private TaskCreatorActivity openEditor() {
        final Intent intent = new Intent(context, TaskCreatorActivity.class)
            .putExtra("com.mayer.esale2.extra.FRAGMENT_NAME", TaskEditorFragment.class.getName())
            .putExtra("com.mayer.esale2.extra.FRAGMENT_TAG", "fragment:task-editor")
            .putExtra("com.mayer.esale2.extra.TITLE", R.string.title_add_task);
        return Robolectric.buildActivity(TaskCreatorActivity.class, intent).setup().get();
    }

    /** The texts on the details screen of an agenda entry (kind 0) or a task (kind 1). */
    private ArrayList<String> details(int kind, long id) {
        final Bundle data = new Bundle();
        data.putLong("esale:ID", id);
        final Intent intent = new Intent(context, DetailsActivity.class)
            .putExtra("com.mayer.esale2.extra.DETAILS", kind)
            .putExtra("com.mayer.esale2.extra.DATA", data);
        return texts(Robolectric.buildActivity(DetailsActivity.class, intent).setup().get()
            .findViewById(R.id.pager), new ArrayList<String>());
    }

    private static void save(final TaskCreatorActivity editor) throws Exception {
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        // waitFor keeps idling the looper until the editor finishes, and then the result code must
        // be RESULT_OK.
        waitFor(() -> editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    @Test
    public void agendaShowsThePeriodsEntriesAndMarksOneDone() throws Exception {
        // Z1 has czynnosc 0, and both of its plan entries start with status -1.
        db.execute("INSERT INTO zadania (id, nazwa, czynnosc, cykl, nowe) VALUES (?, ?, ?, ?, ?)", "Z1", "Visit", 0, 0, 1);
        // One entry runs from the start of today to this time tomorrow, and the other starts ten
        // days ahead. The entry with the earliest datarozpoczecia is today's.
        db.execute("INSERT INTO plan (idzadania, datarozpoczecia, datazakonczenia, status) VALUES (?, datetime('now', 'localtime', 'start of day'), datetime('now', 'localtime', '+1 day'), ?)", "Z1", -1);
        db.execute("INSERT INTO plan (idzadania, datarozpoczecia, datazakonczenia, status) VALUES (?, datetime('now', 'localtime', '+10 days'), datetime('now', 'localtime', '+11 days'), ?)", "Z1", -1);
        final long today = db.queryLong("SELECT _id FROM plan ORDER BY datarozpoczecia LIMIT 1");

        final AgendaFragment agenda = openModule(R.id.menu_item_modules_agenda);
        final RecyclerView rows = agenda.recyclerView;
        // today's period shows only the entry under way today
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals(today, rows.getAdapter().getItemId(0));

        row(rows, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // button1 of dialog:realize confirms realizing the tapped entry.
        click(agenda.getChildFragmentManager().findFragmentByTag("dialog:realize"), R.id.button1);
        // a task without an action goes straight to the summary
        final Fragment summary = agenda.getChildFragmentManager().findFragmentByTag("dialog:summary");
        ((EditText) summary.getView().findViewById(R.id.txtInput)).setText("Delivered");
        click(summary, R.id.button1);

        // Realizing changes status from -1 to 1, stores the summary in uwagi and fills
        // datawykonania. The entry ten days out keeps -1.
        assertEquals(1, db.queryInt("SELECT status FROM plan WHERE _id = ?", today));
        assertEquals("Delivered", db.queryString("SELECT uwagi FROM plan WHERE _id = ?", today));
        assertTrue(db.existsQuery("SELECT datawykonania IS NOT NULL FROM plan WHERE _id = ?", today));
        assertEquals(-1, db.queryInt("SELECT status FROM plan WHERE _id <> ?", today));

        // Details kind 0 with the plan _id shows the task's nazwa and the stored summary.
        final ArrayList<String> card = details(0, today);
        assertTrue(card.toString(), card.contains("Visit"));
        assertTrue(card.toString(), card.contains("Delivered"));
    }

    @Test
    public void dailyTaskSavedInTheEditorGetsOneEntryPerDay() throws Exception {
        final TaskCreatorActivity editor = openEditor();
        ((EditText) editor.findViewById(R.id.txtTitle)).setText("Check the shelves");
        ((CompoundButton) editor.findViewById(R.id.swStartDate)).setChecked(true);
        ((CompoundButton) editor.findViewById(R.id.swEndDate)).setChecked(true);
        ((Spinner) editor.findViewById(R.id.cmbCycle)).setSelection(1);

        // the end date, two days after the start, through the date picker
        editor.findViewById(R.id.txtEndDate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Fragment picker = editor.getSupportFragmentManager().findFragmentByTag("dialog:endDate");
        // The end is now plus one hour plus two days. Adding the hour first keeps the end two days
        // after the default start, which the reminder test expects at the next full hour, even
        // late in the evening. A start on the 10th and an end on the 12th give entries on the
        // 10th, 11th and 12th.
        final Calendar end = Calendar.getInstance();
        end.add(Calendar.HOUR_OF_DAY, 1);
        end.add(Calendar.DAY_OF_MONTH, 2);
        ((DatePicker) picker.getView().findViewById(R.id.date_picker))
            .updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        click(picker, R.id.button1);
        save(editor);

        // The editor generates the task's id, so the row is found by nazwa.
        final String id = db.queryString("SELECT id FROM zadania WHERE nazwa = ?", "Check the shelves");
        assertNotNull(id);
        // Three distinct days and three rows with status -1 mean one entry per day, none of them
        // realized.
        assertEquals(3, db.queryInt("SELECT count(DISTINCT date(datarozpoczecia)) FROM plan WHERE idzadania = ?", id));
        assertEquals(3, db.queryInt("SELECT count(*) FROM plan WHERE idzadania = ? AND status = -1", id));

        // Details kind 1 takes the zadania _id and shows both the title and the generated id.
        final ArrayList<String> card = details(1, db.queryLong("SELECT _id FROM zadania WHERE id = ?", id));
        assertTrue(card.toString(), card.contains("Check the shelves"));
        assertTrue(card.toString(), card.contains(id));
    }

    @Test
    public void editorRefusesATaskWithoutATitle() {
        final TaskCreatorActivity editor = openEditor();
        ((EditText) editor.findViewById(R.id.txtTitle)).setText("");
        // With an empty title the save must neither finish the editor nor write a zadania row, and
        // focus moves to the title field.
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(editor.isFinishing());
        assertTrue(editor.findViewById(R.id.txtTitle).hasFocus());
        assertEquals(0, db.queryInt("SELECT count(*) FROM zadania"));
    }

    @Test
    public void removingTasksKeepsTheOnesThatAreNotNewOrAlreadyDone() throws Exception {
        // Z1 is new and has no plan entries. Z2 has nowe 0. Z3 is new but has a realized plan
        // entry with status 1.
        db.execute("INSERT INTO zadania (id, nazwa, nowe) VALUES (?, ?, ?)", "Z1", "New one", 1);
        db.execute("INSERT INTO zadania (id, nazwa, nowe) VALUES (?, ?, ?)", "Z2", "From the server", 0);
        db.execute("INSERT INTO zadania (id, nazwa, nowe) VALUES (?, ?, ?)", "Z3", "Done once", 1);
        db.execute("INSERT INTO plan (idzadania, status) VALUES (?, ?)", "Z3", 1);

        final TaskListFragment list = openModule(R.id.menu_item_modules_tasks);
        final RecyclerView rows = list.recyclerView;
        waitFor(() -> rows.getAdapter().getItemCount() == 3);
        // A long press on row 0 opens the selection, and taps add rows 1 and 2, so all three are
        // chosen whatever their order.
        row(rows, 0).performLongClick();
        row(rows, 1).performClick();
        row(rows, 2).performClick();
        list.selectionHelper.getActionMode().getMenu().performIdentifierAction(R.id.menu_item_remove, 0);
        shadowOf(Looper.getMainLooper()).idle();
        click(list.getChildFragmentManager().findFragmentByTag("dialog:remove"), R.id.button1);

        // Only Z1 is removed. Z2 and Z3 stay, Z3 keeps its plan entry, and the list drops to two
        // rows.
        assertFalse(db.existsQuery("SELECT count(*) FROM zadania WHERE id = ?", "Z1"));
        assertTrue(db.existsQuery("SELECT count(*) FROM zadania WHERE id = ?", "Z2"));
        assertTrue(db.existsQuery("SELECT count(*) FROM zadania WHERE id = ?", "Z3"));
        assertEquals(1, db.queryInt("SELECT count(*) FROM plan WHERE idzadania = ?", "Z3"));
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
    }

    @Test
    public void taskWithAReminderSetsTheAlarm() throws Exception {
        final TaskCreatorActivity editor = openEditor();
        ((EditText) editor.findViewById(R.id.txtTitle)).setText("Call back");
        ((CompoundButton) editor.findViewById(R.id.swStartDate)).setChecked(true);
        ((CompoundButton) editor.findViewById(R.id.swTime)).setChecked(true);
        ((CompoundButton) editor.findViewById(R.id.swReminder)).setChecked(true);
        // at the start time, which is the next full hour
        ((EditText) editor.findViewById(R.id.txtReminder)).setText("0");
        save(editor);

        // Computed after the save as the next full hour: at 14:37 this gives 15:00:00.000. That is
        // the start and, with reminder offset 0, also the trigger.
        final Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, 1);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // Reads the trigger column of the first row from the reminders content provider, or 0 if
        // there is no row.
        final long trigger = QueryUtils.queryLong(context.getContentResolver(), RemindersContract.remindersUri,
            new String[] {"trigger"}, null, null, null, 0L);
        assertEquals(start.getTimeInMillis(), trigger);

        // Robolectric only records started services, so the SET intent is run through
        // ReminderService by hand, with flags 0 and start id 1.
        final Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("esale.intent.action.reminder.SET", set.getAction());
        Robolectric.buildService(ReminderService.class, set).create().startCommand(0, 1);
        final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Polls until AlarmManager's shadow holds an alarm, whose trigger time must then equal the
        // computed start.
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        assertEquals(start.getTimeInMillis(), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
    }
}
