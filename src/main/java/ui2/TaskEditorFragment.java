/*
 * Provides the screen for creating or editing a calendar task stored as a CalendarEvent. onCreate
 * loads the task named by the esale:ID argument and prepares the start and end calendars.
 * onCreateView binds the widgets and fills them from the task, and the listeners then keep
 * dependent controls enabled or visible. The two calendars are changed by the picker dialogs and,
 * with the chosen client, survive recreation through the saved-state bundle. The save menu item
 * validates the form, copies widget values into the task and hands it to SaveTask, which writes it
 * in the background, shows a progress dialog and finishes the host activity with the row id.
 */
package ui2;

import activities.FragmentHostActivity;

import app.adapter.FilterableArrayAdapter;
import app.adapter.StyledTextAdapter;
import app.adapter.WeekdayAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.LocalBackupHelper;

import com.mayer.esale2.R;

import content.ConfigUtils;
import content.FragmentTask;
import content.ProfileSettings;
import content.ReminderScheduler;
import content.SettingsStore;

import data.AppDatabase;
import data.CalendarEvent;
import data.Client;
import data.DocumentType;

import ui.dialog.DateTimePickerDialog;
import ui.dialog.DialogListener;
import ui.dialog.ProgressDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.selection.ViewUtils;

import app.text.RangeTextWatcher;
import app.text.TextCleaner;

import app.util.CalendarUtils;
import app.util.ConversionUtils;
import app.util.FileLogger;

import widget.Toaster;

/**
 * Acts as the listener for its own widgets and dialogs, so each callback below dispatches on a
 * view id or dialog tag to find which control fired. View fields are valid only between
 * onCreateView and onDestroyView, while the calendars, client and task live for the whole
 * fragment.
 */
public final class TaskEditorFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener,
		AdapterView.OnItemSelectedListener, DialogListener, CompoundButton.OnCheckedChangeListener
{
	/**
	 * Bundle keys under which the chosen client and both calendars are kept across recreation;
	 * onCreate reads them back with the same keys.
	 */
	private static final String STATE_CLIENT = "esale:client";
	private static final String STATE_START_DATE = "esale:startDate";
	private static final String STATE_END_DATE = "esale:endDate";
	/**
	 * Fragment manager tags of the dialogs; onClick checks them to avoid opening a second copy,
	 * and onDialogShown and onButtonClick switch on them to tell the dialogs apart.
	 */
	private static final String DIALOG_START_DATE = "dialog:startDate";
	private static final String DIALOG_START_TIME = "dialog:startTime";
	private static final String DIALOG_END_DATE = "dialog:endDate";
	private static final String DIALOG_END_TIME = "dialog:endTime";
	private static final String DIALOG_PROGRESS = "dialog:progress";
	/**
	 * Request code for the client picker activity, matched again in onActivityResult.
	 */
	private static final int REQUEST_PARTNER = 1;

	/**
	 * Root of the inflated layout, kept as the anchor for Snackbar messages in save.
	 */
	private View rootView;
	/**
	 * Cycle option containers toggled by the cycle spinner: panel1 for every cycle, panel4 only
	 * for weekly, panel3 for monthly and yearly, panel2 only for yearly.
	 */
	private View panel1;
	private View panel2;
	private View panel3;
	private View panel4;
	private TextView idLabel;
	private EditText idEdit;
	private TextView clientView;
	private Spinner actionSpinner;
	private Spinner documentTypeSpinner;
	private Spinner contactTypeSpinner;
	private TextView titleLabel;
	private EditText titleEdit;
	private EditText descriptionEdit;
	private AutoCompleteTextView categoryEdit;
	private AutoCompleteTextView locationEdit;
	private TextView startDateView;
	private SwitchCompat startDateSwitch;
	private TextView endDateView;
	private SwitchCompat endDateSwitch;
	private TextView startTimeView;
	private TextView endTimeView;
	private SwitchCompat timeSwitch;
	private EditText reminderEdit;
	private Spinner reminderSpinner;
	private SwitchCompat reminderSwitch;
	private Spinner cycleSpinner;
	private EditText frequencyEdit;
	private EditText dayNumberEdit;
	private TextView cycleLabel;
	private Spinner monthSpinner;
	private RadioButton dayNumberRadio;
	private EditText priorityEdit;
	private RadioButton dayOfWeekRadio;
	private Spinner dayOfWeekNumberSpinner;
	private Spinner dayOfWeekSpinner;
	/**
	 * One checkbox per weekday with Sunday at index 0; index i stands for bit 1 << i of the
	 * weekday mask.
	 */
	private CheckBox[] dayCheckBoxes;

	private AppDatabase database;
	private SettingsStore preferences;
	private ProfileSettings settings;
	/**
	 * Background save, created anew on each successful call to save.
	 */
	private SaveTask saveTask;
	private Locale locale;
	private DateFormat dateFormat;
	private DateFormat timeFormat;
	/**
	 * Task being edited, or null for a new one until save creates it; its null state also decides
	 * whether the id field is editable.
	 */
	private CalendarEvent task;
	/**
	 * Client linked to the task; null when none is chosen, when the task has none, or after a long
	 * click clears it.
	 */
	private Client client;
	/**
	 * Start and end moments edited by the pickers; only the date or time parts whose labels are
	 * enabled at save time reach the task.
	 */
	private Calendar startCalendar;
	private Calendar endCalendar;

	/**
	 * Needs onCreate to have run first, since it reads database, settings, task and both
	 * calendars. Widgets are filled from the task only on a first creation; on recreation the
	 * calendars and client come from the bundle, and the date and time labels are redrawn from
	 * them at the end.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_task_editor, container, false);

		this.rootView = rootView;

		panel1 = rootView.findViewById(R.id.panel1);
		panel2 = rootView.findViewById(R.id.panel2);
		panel3 = rootView.findViewById(R.id.panel3);
		panel4 = rootView.findViewById(R.id.panel4);
		idLabel = (TextView) rootView.findViewById(R.id.txtIdLabel);
		idEdit = (EditText) rootView.findViewById(R.id.txtId);
		clientView = (TextView) rootView.findViewById(R.id.cmbClient);
		actionSpinner = (Spinner) rootView.findViewById(R.id.cmbAction);
		documentTypeSpinner = (Spinner) rootView.findViewById(R.id.cmbDocumentType);
		contactTypeSpinner = (Spinner) rootView.findViewById(R.id.cmbContactType);
		titleLabel = (TextView) rootView.findViewById(R.id.txtTitleLabel);
		titleEdit = (EditText) rootView.findViewById(R.id.txtTitle);
		descriptionEdit = (EditText) rootView.findViewById(R.id.txtDescription);
		categoryEdit = (AutoCompleteTextView) rootView.findViewById(R.id.txtCategory);
		locationEdit = (AutoCompleteTextView) rootView.findViewById(R.id.txtLocation);
		priorityEdit = (EditText) rootView.findViewById(R.id.txtPriority);
		startDateView = (TextView) rootView.findViewById(R.id.txtStartDate);
		startDateSwitch = (SwitchCompat) rootView.findViewById(R.id.swStartDate);
		endDateView = (TextView) rootView.findViewById(R.id.txtEndDate);
		endDateSwitch = (SwitchCompat) rootView.findViewById(R.id.swEndDate);
		startTimeView = (TextView) rootView.findViewById(R.id.txtStartTime);
		endTimeView = (TextView) rootView.findViewById(R.id.txtEndTime);
		timeSwitch = (SwitchCompat) rootView.findViewById(R.id.swTime);
		reminderEdit = (EditText) rootView.findViewById(R.id.txtReminder);
		reminderSpinner = (Spinner) rootView.findViewById(R.id.cmbReminder);
		reminderSwitch = (SwitchCompat) rootView.findViewById(R.id.swReminder);
		cycleSpinner = (Spinner) rootView.findViewById(R.id.cmbCycle);
		frequencyEdit = (EditText) rootView.findViewById(R.id.txtFrequency);
		cycleLabel = (TextView) rootView.findViewById(R.id.txtCycle);
		monthSpinner = (Spinner) rootView.findViewById(R.id.cmbMonth);
		dayNumberRadio = (RadioButton) rootView.findViewById(R.id.rbDayNumber);
		dayNumberEdit = (EditText) rootView.findViewById(R.id.txtDayNumber);
		dayOfWeekRadio = (RadioButton) rootView.findViewById(R.id.rbDayOfWeek);
		dayOfWeekNumberSpinner = (Spinner) rootView.findViewById(R.id.cmbDayOfWeekNumber);
		dayOfWeekSpinner = (Spinner) rootView.findViewById(R.id.cmbDayOfWeek);
		dayCheckBoxes = new CheckBox[7];
		dayCheckBoxes[0] = (CheckBox) rootView.findViewById(R.id.chkSunday);
		dayCheckBoxes[1] = (CheckBox) rootView.findViewById(R.id.chkMonday);
		dayCheckBoxes[2] = (CheckBox) rootView.findViewById(R.id.chkTuesday);
		dayCheckBoxes[3] = (CheckBox) rootView.findViewById(R.id.chkWednesday);
		dayCheckBoxes[4] = (CheckBox) rootView.findViewById(R.id.chkThursday);
		dayCheckBoxes[5] = (CheckBox) rootView.findViewById(R.id.chkFriday);
		dayCheckBoxes[6] = (CheckBox) rootView.findViewById(R.id.chkSaturday);

		// Autocomplete suggestions are the distinct existing values of two columns of the zadania
		// table, so the lists grow as tasks are saved.
		ArrayList<String> categories = database.queryDistinctValues("zadania", "kategoria", null, true);
		ArrayList<String> locations = database.queryDistinctValues("zadania", "lokalizacja", null, true);

		FilterableArrayAdapter<CharSequence> actionAdapter = FilterableArrayAdapter.createFromResource(getContext(),
			R.array.task_action_types, R.layout.spinner_item);
		actionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		// Document types come from the profile settings; the restore loop below and save both rely
		// on this adapter's items and order.
		StyledTextAdapter documentTypeAdapter = new StyledTextAdapter(R.layout.spinner_item, settings.getDocumentTypes());
		documentTypeAdapter.setDropDownResource(R.layout.spinner_dropdown_item);
		FilterableArrayAdapter<CharSequence> contactTypeAdapter = FilterableArrayAdapter.createFromResource(getContext(),
			R.array.task_contact_types, R.layout.spinner_item);
		contactTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		FilterableArrayAdapter<String> categoryAdapter = new FilterableArrayAdapter<String>(R.layout.listitem_single,
			categories);
		FilterableArrayAdapter<String> locationAdapter = new FilterableArrayAdapter<String>(R.layout.listitem_single,
			locations);
		FilterableArrayAdapter<CharSequence> reminderAdapter = FilterableArrayAdapter.createFromResource(getContext(),
			R.array.task_reminder_periods, R.layout.spinner_item);
		reminderAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		FilterableArrayAdapter<CharSequence> cycleAdapter = FilterableArrayAdapter.createFromResource(getContext(),
			R.array.task_cycle_periods, R.layout.spinner_item);
		cycleAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		FilterableArrayAdapter<CharSequence> monthAdapter = FilterableArrayAdapter.createFromResource(getContext(),
			R.array.month_names, R.layout.spinner_item);
		monthAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		FilterableArrayAdapter<CharSequence> dayOfWeekNumberAdapter = FilterableArrayAdapter.createFromResource(getContext(),
			R.array.task_dow_numbers, R.layout.spinner_item);
		dayOfWeekNumberAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		WeekdayAdapter weekdayAdapter = new WeekdayAdapter(R.layout.spinner_item);
		weekdayAdapter.setDropDownResource(R.layout.spinner_dropdown_item);

		actionSpinner.setAdapter(actionAdapter);
		documentTypeSpinner.setAdapter(documentTypeAdapter);
		contactTypeSpinner.setAdapter(contactTypeAdapter);
		categoryEdit.setAdapter(categoryAdapter);
		locationEdit.setAdapter(locationAdapter);
		reminderSpinner.setAdapter(reminderAdapter);
		cycleSpinner.setAdapter(cycleAdapter);
		monthSpinner.setAdapter(monthAdapter);
		dayOfWeekNumberSpinner.setAdapter(dayOfWeekNumberAdapter);
		dayOfWeekSpinner.setAdapter(weekdayAdapter);

		// Setup EditText components
		reminderEdit.addTextChangedListener(new RangeTextWatcher(0.0, 60 * 24 * 365.0));
		// Day of month is kept within 1 to 31 and the repeat frequency within 1 to 5 by the bounds
		// given to each RangeTextWatcher; the reminder watcher above allows 0 to 525600 (60 * 24 *
		// 365).
		dayNumberEdit.addTextChangedListener(new RangeTextWatcher(1.0, 31.0));
		frequencyEdit.addTextChangedListener(new RangeTextWatcher(1.0, 5.0));

		// The identifier is editable only for new tasks when the settings allow it
		ViewUtils.setEnabledAndFocusable(idEdit, task == null && settings.isEditableTaskId());
		// Mark required fields
		ViewUtils.appendText(idLabel, " *");
		ViewUtils.appendText(titleLabel, " *");

		// Populate components when not restoring a saved state
		if (savedInstanceState == null) {
			// Editing an existing task: the calendars already hold the default moments from
			// onCreate, and mergeDateTime combines them with the stored date and time parts.
			if (task != null) {
				// Prepare calendar components
				CalendarUtils.mergeDateTime(startCalendar, task.startDate, task.startTime);
				CalendarUtils.mergeDateTime(endCalendar, task.endDate, task.endTime);
				// For example, a stored start of 10:00 with an end of 09:00 on the same day leaves
				// both at 10:00; the second check handles the mirror case when an end date is
				// stored.
				if (task.startDate != null && endCalendar.before(startCalendar)) // event has given start date and
																					// end time is before start time
					CalendarUtils.copyTimeInMillis(endCalendar, startCalendar); // update end date/time
				if (task.endDate != null && startCalendar.after(endCalendar)) // event has given end date and start
																				// time is after end time
					CalendarUtils.copyTimeInMillis(startCalendar, endCalendar); // update start date/time
				// The reminder is stored as one number and shown as a count plus a unit:
				// reminderUnitIndex picks the largest unit that divides it evenly and the count is
				// the quotient. For 2880 the index is 2, the factor 1440 and the field shows 2;
				// for 90 the index is 0 and the field shows 90. A stored -1 leaves the field empty
				// and the switch off.
				int reminderSpinnerValue = reminderUnitIndex(task.reminder);
				int reminderNumericValue = task.reminder / reminderMultiplier(reminderSpinnerValue);
				// Populate components
				idEdit.setText(task.clientId);
				actionSpinner.setSelection(task.action);
				titleEdit.setText(task.description);
				descriptionEdit.setText(task.category);
				categoryEdit.setText(task.location);
				locationEdit.setText(task.notes);
				priorityEdit.setText(String.valueOf(task.priority));
				reminderEdit.setText(task.reminder > -1 ? Integer.toString(reminderNumericValue) : null);
				reminderSpinner.setSelection(reminderSpinnerValue);
				reminderSwitch.setChecked(task.reminder > -1);
				cycleSpinner.setSelection(task.cycle);
				// Frequency is shown only for a repeating task with a positive stored value;
				// otherwise the field stays empty.
				frequencyEdit.setText(task.cycle > 0 && task.frequency > 0 ? Integer.toString(task.frequency) : null);
				startDateSwitch.setChecked(task.startDate != null);
				endDateSwitch.setChecked(task.endDate != null);
				// The time switch is on if either end has a stored time.
				timeSwitch.setChecked(task.startTime != null || task.endTime != null);
				switch (task.action) {
				case 1:
					// Select the stored document type
					DocumentType documentType = DocumentType.parse(task.parameters, null);
					if (documentType != null) {
						int count = documentTypeAdapter.getCount();
						// Find document type in lists of supported document types
						for (int i = 0; i < count; i++) {
							// Matched by identity, so an item is found only when the adapter holds
							// the same instance that parse returned; with no match the spinner
							// keeps its default.
							if (documentTypeAdapter.getItem(i) == documentType) {
								documentTypeSpinner.setSelection(i);
								break;
							}
						}
					}
					break;
				case 4:
					// For contact actions the parameters text holds the spinner position as
					// written by save; unparsable text selects position 0.
					contactTypeSpinner.setSelection(ConversionUtils.parseIntOrZero(task.parameters));
					break;
				}
				// Populate cycle properties
				switch (task.cycle) {
				// Yearly cycle
				case 4:
					// monthNumber counts from 1 for January while the spinner counts from 0, hence
					// the minus one.
					monthSpinner.setSelection(task.monthNumber - 1);
				// Fall through to select options for the cycle day
				case 3:
					// A positive dayNumber selects the day-of-month option; otherwise the weekday
					// option is restored from weekdayFrequency and weekdayMask.
					if (task.dayNumber > 0) {
						// By specific day of month
						dayNumberRadio.setChecked(true);
						dayNumberEdit.setText(String.format(Locale.US, "%d", task.dayNumber));
					} else {
						// By day of week
						dayOfWeekRadio.setChecked(true);
						dayOfWeekNumberSpinner.setSelection(task.weekdayFrequency - 1);
						// Find which weekday must be selected
						int count = dayOfWeekSpinner.getCount();
						for (int i = 0; i < count; i++) {
							// The weekday spinner items are Integer day numbers, and day n stands
							// for bit n - 1, so for an item value of 2 the loop looks for a mask
							// of exactly 2. The test is equality, so only a single-bit mask
							// selects an item.
							int dayOfWeek = (Integer) dayOfWeekSpinner.getItemAtPosition(i);
							if (1 << (dayOfWeek - 1) == task.weekdayMask) {
								dayOfWeekSpinner.setSelection(i);
								break;
							}
						}
					}
					break;
				// Weekly cycle
				case 2:
					int count = dayCheckBoxes.length;
					// Find which days must be selected
					for (int i = 0; i < count; i++)
						dayCheckBoxes[i].setChecked((task.weekdayMask & 1 << i) != 0);
					break;
				}
			} else {
				// Prepare new identifier for the task
				String nextId = database.queryString("SELECT ifnull(akwid, '') || substr(strftime('%Y%m%d%H%M%S', 'now', 'localtime'), 3) FROM konfig",
					new Object[0]);
				idEdit.setText(nextId);
				// Defaults for a new task: reminder count 0, frequency 1 and day of month 1, each
				// the low bound its field's watcher accepts.
				reminderEdit.setText("0");
				frequencyEdit.setText("1");
				dayNumberEdit.setText("1");
			}
		}

		// Runs on every creation, restores included, so the labels always match the calendars held
		// in fields.
		Date startDate = startCalendar.getTime();
		Date endDate = endCalendar.getTime();

		startDateView.setText(dateFormat.format(startDate));
		startTimeView.setText(timeFormat.format(startDate));
		endDateView.setText(dateFormat.format(endDate));
		endTimeView.setText(timeFormat.format(endDate));
		// Given (selected) client
		if (client != null)
			clientView.setText(client.name1);

		return rootView;
	}

	/**
	 * Prepares everything onCreateView needs. On recreation the calendars come from the saved
	 * bundle; otherwise the start defaults to the next full hour and the end one hour later, so at
	 * 14:37 the start becomes 15:00 and the end 16:00.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		database = AppDatabase.getInstance();
		database.openDefault(getContext());

		settings = new ProfileSettings(getContext());
		preferences = new SettingsStore(getContext());
		locale = preferences.getLocale();
		// Long dates on large and extra-large screens, medium otherwise; times use the short
		// style, all in the locale from the settings store.
		dateFormat = java.text.DateFormat.getDateInstance(
			ConfigUtils.isLargeScreen(getResources().getConfiguration()) ||
					ConfigUtils.isXLargeScreen(getResources().getConfiguration()) ? java.text.DateFormat.LONG
					: java.text.DateFormat.MEDIUM, locale);
		timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, locale);

		if (savedInstanceState != null) {
			client = savedInstanceState.getParcelable(STATE_CLIENT);
			startCalendar = (Calendar) savedInstanceState.getSerializable(STATE_START_DATE);
			endCalendar = (Calendar) savedInstanceState.getSerializable(STATE_END_DATE);
		} else {
			startCalendar = Calendar.getInstance();
			// Adding the hour before zeroing minutes, seconds and milliseconds rounds up to the
			// next hour boundary instead of truncating to the current one.
			startCalendar.add(Calendar.HOUR_OF_DAY, 1);
			startCalendar.set(Calendar.MINUTE, 0);
			startCalendar.set(Calendar.SECOND, 0);
			startCalendar.set(Calendar.MILLISECOND, 0);
			// Cloned so the two calendars are separate objects that the pickers change
			// independently.
			endCalendar = (Calendar) startCalendar.clone();
			// Set default duration (1 hour)
			endCalendar.add(Calendar.HOUR_OF_DAY, 1);
		}

		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Get task identifier to load (if given)
		Bundle arguments = getArguments();

		if (arguments != null) {
			// A missing argument or an esale:ID of -1 means a new task; any other id loads that
			// task row.
			long id = arguments.getLong("esale:ID", -1);
			if (id != -1)
				task = database.findTask(id);
		}
		// The client is looked up from the task's name field only when none was restored, so a
		// client picked before recreation takes priority over the stored one.
		if (client == null && task != null && task.name != null)
			client = database.findClientById(task.name);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only the client and calendars are saved; the task itself is loaded again from its id in
		// onCreate.
		outState.putParcelable(STATE_CLIENT, client);
		outState.putSerializable(STATE_START_DATE, startCalendar);
		outState.putSerializable(STATE_END_DATE, endCalendar);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Applies enabled states for the current switch values before listeners are attached.
		// swStartDate goes last because it also sets the reminder controls from the start switch,
		// overriding the swReminder call; both date calls also refresh the time labels.
		onCheckedChanged(reminderSwitch, reminderSwitch.isChecked());
		onCheckedChanged(endDateSwitch, endDateSwitch.isChecked());
		onCheckedChanged(startDateSwitch, startDateSwitch.isChecked());

		// Remove unwanted characters
		TextCleaner textCleaner = new TextCleaner("\t\r\n");
		// One TextCleaner, built with tab, carriage return and newline, is shared by the five text
		// fields.
		idEdit.addTextChangedListener(textCleaner);
		titleEdit.addTextChangedListener(textCleaner);
		descriptionEdit.addTextChangedListener(textCleaner);
		categoryEdit.addTextChangedListener(textCleaner);
		locationEdit.addTextChangedListener(textCleaner);
		// Set listeners
		clientView.setOnClickListener(this);
		// Listeners are attached only after the fields were filled and enabled states applied, so
		// the setChecked calls in onCreateView do not reach onCheckedChanged.
		clientView.setOnLongClickListener(this);
		actionSpinner.setOnItemSelectedListener(this);
		cycleSpinner.setOnItemSelectedListener(this);
		startDateSwitch.setOnCheckedChangeListener(this);
		endDateSwitch.setOnCheckedChangeListener(this);
		timeSwitch.setOnCheckedChangeListener(this);
		reminderSwitch.setOnCheckedChangeListener(this);
		startDateView.setOnClickListener(this);
		startTimeView.setOnClickListener(this);
		endDateView.setOnClickListener(this);
		endTimeView.setOnClickListener(this);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Detaches this fragment from the views and drops every view reference, so no view field
		// may be used until onCreateView runs again.
		clientView.setOnLongClickListener(null);
		clientView.setOnClickListener(null);
		actionSpinner.setOnItemSelectedListener(null);
		cycleSpinner.setOnItemSelectedListener(null);
		startDateSwitch.setOnCheckedChangeListener(null);
		endDateSwitch.setOnCheckedChangeListener(null);
		reminderSwitch.setOnCheckedChangeListener(null);
		startDateView.setOnClickListener(null);
		startTimeView.setOnClickListener(null);
		endDateView.setOnClickListener(null);
		endTimeView.setOnClickListener(null);

		rootView = null;
		panel1 = panel2 = panel3 = panel4 = null;
		idLabel = null;
		idEdit = null;
		clientView = null;
		actionSpinner = null;
		documentTypeSpinner = null;
		contactTypeSpinner = null;
		titleLabel = null;
		titleEdit = null;
		descriptionEdit = null;
		categoryEdit = null;
		locationEdit = null;
		startDateView = endDateView = startTimeView = endTimeView = null;
		startDateSwitch = endDateSwitch = reminderSwitch = null;
		reminderEdit = null;
		reminderSpinner = null;
		cycleSpinner = null;
		frequencyEdit = dayNumberEdit = null;
		cycleLabel = null;
		monthSpinner = null;
		dayNumberRadio = dayOfWeekRadio = null;
		dayOfWeekNumberSpinner = null;
		dayOfWeekSpinner = null;
		dayCheckBoxes = null;
	}

	/**
	 * Maps a reminder spinner position to a factor on the entered count: 1 for position 0 and any
	 * unknown position, then 60, 1440 and 10080, the minute counts of an hour, a day and a week.
	 */
	private int reminderMultiplier(int unitIndex)
	{
		switch (unitIndex) {
		case 1:
			return 60;
		case 2:
			return 60 * 24;
		case 3:
			return 60 * 24 * 7;
		}
		return 1;
	}

	private int reminderUnitIndex(int reminder)
	{
		// Tries the largest unit first and takes it only when the value is at least one unit and
		// an exact multiple: 10080 gives 3, 1440 and 4320 give 2, 120 gives 1, and 90, 0 or -1
		// give 0.
		if (reminder >= 60 * 24 * 7 && reminder % (60 * 24 * 7) == 0)
			return 3;
		if (reminder >= 60 * 24 && reminder % (60 * 24) == 0)
			return 2;
		if (reminder >= 60 && reminder % 60 == 0)
			return 1;
		return 0;
	}

	private int checkedDaysMask()
	{
		// Builds the weekday mask from the checkboxes, bit i for index i; Monday and Friday
		// checked give bits 1 and 5, which is 34. A result of 0 means no day is checked.
		int dayMask = 0, count = dayCheckBoxes.length;
		for (int i = 0; i < count; i++)
			if (dayCheckBoxes[i].isChecked())
				dayMask |= 1 << i;
		return dayMask;
	}

	private void save()
	{
		// Checks run in this order and each stops the save at its first failure: id present, title
		// present, start not after end when both dates are on, and at least one weekday for a
		// weekly cycle.
		if (TextUtils.isEmpty(idEdit.getText())) {
			idEdit.clearFocus();
			idEdit.requestFocus();
			Snackbar.make(rootView, R.string.toast_no_id, Snackbar.LENGTH_LONG).show();
			return;
		}

		if (TextUtils.isEmpty(titleEdit.getText())) {
			titleEdit.clearFocus();
			titleEdit.requestFocus();
			Snackbar.make(rootView, R.string.toast_no_name, Snackbar.LENGTH_LONG).show();
			return;
		}

		// The range is checked only when both date switches are on, since a side that is off has
		// no moment to compare.
		if (startDateSwitch.isChecked() && endDateSwitch.isChecked() && startCalendar.after(endCalendar)) {
			Toaster.makeText(getContext(), R.string.toast_date_range_invalid, Toast.LENGTH_LONG).show();
			return;
		}

		// Position 2 of the cycle spinner is the weekly cycle, whose checkboxes must yield a
		// non-empty mask.
		if (cycleSpinner.getSelectedItemPosition() == 2 && checkedDaysMask() == 0) {
			Snackbar.make(rootView, R.string.toast_no_days_of_week, Snackbar.LENGTH_LONG).show();
			return;
		}

		boolean newMode;

		if (task == null) {
			task = new CalendarEvent();
			newMode = true;
		} else {
			// An edited task keeps its previous values, so the cycle fields are cleared first: the
			// cycle switch below sets only the fields its cycle uses, and the weekly branch ORs
			// bits into weekdayMask.
			task.frequency = 0;
			task.monthNumber = 0;
			task.dayNumber = 0;
			task.weekdayFrequency = 0;
			task.weekdayMask = 0;
			newMode = false;
		}

		task.clientId = ViewUtils.getTextOrNull(idEdit);
		// The client is linked unless action position 2 is selected, the same position for which
		// onItemSelected hides the client row.
		task.name = client != null && actionSpinner.getSelectedItemPosition() != 2 ? client.id
				: null;
		task.action = actionSpinner.getSelectedItemPosition();
		task.description = ViewUtils.getTextOrNull(titleEdit);
		task.category = ViewUtils.getTextOrNull(descriptionEdit);
		task.location = ViewUtils.getTextOrNull(categoryEdit);
		task.notes = ViewUtils.getTextOrNull(locationEdit);
		task.priority = ConversionUtils.parseIntOrZero(priorityEdit.getText());
		// A date or time part is stored only when its label is enabled, which tracks the date
		// switches, the time switch and the cycle; each part comes from its calendar through
		// CalendarUtils, otherwise it is null.
		task.startDate = startDateView.isEnabled() ? CalendarUtils.dayStart(startCalendar) : null;
		task.startTime = startTimeView.isEnabled() ? CalendarUtils.epochDate(startCalendar) : null;
		task.endDate = endDateView.isEnabled() ? CalendarUtils.dayStart(endCalendar) : null;
		task.endTime = endTimeView.isEnabled() ? CalendarUtils.epochDate(endCalendar) : null;
		// The reminder is the entered count times the unit factor and needs both the start date
		// and the reminder switch on, otherwise -1. A count of 2 at position 2 stores 2880, which
		// reminderUnitIndex later shows again as 2 at position 2.
		task.reminder = startDateSwitch.isChecked() && reminderSwitch.isChecked() ? ConversionUtils.parseIntOrZero(reminderEdit.getText())
				* reminderMultiplier(reminderSpinner.getSelectedItemPosition()) : -1;
		task.cycle = cycleSpinner.getSelectedItemPosition();
		// A repeating task falls back to a frequency of 1 when the field cannot be parsed; with no
		// cycle the frequency is 0.
		task.frequency = task.cycle > 0 ? ConversionUtils.parseIntOrDefault(frequencyEdit.getText(), 1) : 0;
		// isNew is set to true on every save, for new and edited tasks alike.
		task.isNew = true;
		// Other parameters depending on the event type
		switch (task.action) {
		case 1:
			// For document actions the selected item's toString text is stored, which onCreateView
			// later passes to DocumentType.parse.
			task.parameters = documentTypeSpinner.getSelectedItem().toString();
			break;
		case 4:
			// For contact actions the spinner position is stored as text and read back with
			// parseIntOrZero.
			task.parameters = Integer.toString(contactTypeSpinner.getSelectedItemPosition());
			break;
		default:
			task.parameters = null;
			break;
		}
		// Cycle properties
		switch (task.cycle) {
		// Yearly cycle
		case 4:
			task.monthNumber = monthSpinner.getSelectedItemPosition() + 1; // 1 – January, 2 – February, etc.
		// Fall through to select options for the cycle day
		case 3:
			// Only the checked radio's values are filled while the other option stays 0, which is
			// how onCreateView tells the two apart through dayNumber > 0.
			if (dayNumberRadio.isChecked()) {
				// Exact day of month
				task.dayNumber = ConversionUtils.parseIntOrDefault(dayNumberEdit.getText(), 1);
			}
			if (dayOfWeekRadio.isChecked()) {
				// Specific day of week
				task.weekdayFrequency = dayOfWeekNumberSpinner.getSelectedItemPosition() + 1;
				// weekdayFrequency is the spinner position plus one, and the mask gets the single
				// bit for the chosen day number, so day 2 gives 1 << 1 = 2.
				task.weekdayMask = 1 << ((Integer) dayOfWeekSpinner.getSelectedItem() - 1);
			}
			break;
		// Weekly cycle
		case 2:
			// Same bit layout as checkedDaysMask; the earlier check guarantees at least one bit is
			// set here.
			int count = dayCheckBoxes.length;
			for (int i = 0; i < count; i++)
				if (dayCheckBoxes[i].isChecked())
					task.weekdayMask |= 1 << i;
			break;
		}

		// existing is true when editing, which selects the log wording in saveTask.
		saveTask = new SaveTask(task, !newMode);
		saveTask.execute();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		// Adds the menu holding the save item handled in onOptionsItemSelected.
		inflater.inflate(R.menu.task_editor_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		if (menuItem.getItemId() == R.id.menu_item_save) {
			save();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Recomputes the enabled state of the controls that depend on the toggled switch. A time
		// label is enabled only with the time switch on and either its own date switch on or a
		// cycle chosen, and the time switch itself needs a date switch or a cycle; with both date
		// switches off and no cycle, the time switch and both labels are disabled.
		switch (buttonView.getId()) {
		case R.id.swReminder:
			ViewUtils.setEnabledAndFocusable(reminderEdit, isChecked);
			reminderSpinner.setEnabled(isChecked);
			break;
		case R.id.swStartDate:
			startDateView.setEnabled(isChecked);
			startTimeView.setEnabled(timeSwitch.isChecked() && (isChecked || cycleSpinner.getSelectedItemPosition() > 0));
			timeSwitch.setEnabled(isChecked || endDateSwitch.isChecked() || cycleSpinner.getSelectedItemPosition() > 0);
			// The reminder controls need both the start date and the reminder switch, and the
			// reminder switch is usable only with a start date, the same condition save uses for
			// the reminder.
			boolean reminderChecked = reminderSwitch.isChecked();
			ViewUtils.setEnabledAndFocusable(reminderEdit, isChecked && reminderChecked);
			reminderSpinner.setEnabled(isChecked && reminderChecked);
			reminderSwitch.setEnabled(isChecked);
			break;
		case R.id.swEndDate:
			endDateView.setEnabled(isChecked);
			endTimeView.setEnabled(timeSwitch.isChecked() && (isChecked || cycleSpinner.getSelectedItemPosition() > 0));
			timeSwitch.setEnabled(startDateSwitch.isChecked() || isChecked || cycleSpinner.getSelectedItemPosition() > 0);
			break;
		case R.id.swTime:
			// Toggling the time switch only changes the labels; save stores a time only for an
			// enabled label.
			startTimeView.setEnabled(isChecked && (startDateSwitch.isChecked() || cycleSpinner.getSelectedItemPosition() > 0));
			endTimeView.setEnabled(isChecked && (endDateSwitch.isChecked() || cycleSpinner.getSelectedItemPosition() > 0));
			break;
		}
	}

	@Override
	public void onClick(View view)
	{
		// Each picker first checks whether a dialog with its tag exists, so a second tap while one
		// is open does nothing. Date and time pickers share one dialog class, with
		// setTimeMode(true) for time selection; their title, value and listener are set in
		// onDialogShown.
		switch (view.getId()) {
		case R.id.txtStartDate:
			if (getFragmentManager().findFragmentByTag(DIALOG_START_DATE) != null)
				return;
			(new DateTimePickerDialog()).show(getFragmentManager(), DIALOG_START_DATE);
			break;
		case R.id.txtStartTime: {
			if (getFragmentManager().findFragmentByTag(DIALOG_START_TIME) != null)
				return;
			DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog();
			dateTimePickerDialog.setTimeMode(true);
			dateTimePickerDialog.show(getFragmentManager(), DIALOG_START_TIME);
			break;
		}
		case R.id.txtEndDate:
			if (getFragmentManager().findFragmentByTag(DIALOG_END_DATE) != null)
				return;
			(new DateTimePickerDialog()).show(getFragmentManager(), DIALOG_END_DATE);
			break;
		case R.id.txtEndTime: {
			if (getFragmentManager().findFragmentByTag(DIALOG_END_TIME) != null)
				return;
			DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog();
			dateTimePickerDialog.setTimeMode(true);
			dateTimePickerDialog.show(getFragmentManager(), DIALOG_END_TIME);
			break;
		}
		case R.id.cmbClient:
			// The picker gets role mask 4 with creation of a new client allowed, plus the current
			// client's createdAt value as esale:ID when one is set; the chosen row id comes back
			// in onActivityResult.
			Bundle params = new Bundle(4);
			params.putInt("esale:ROLE_MASK", 4);
			params.putBoolean("esale:ALLOW_CREATE", true);
			if (client != null)
				params.putLong("esale:ID", client.createdAt);
			Intent intent = new Intent(getContext(), FragmentHostActivity.class);
			intent.putExtra("com.mayer.esale2.extra.FRAGMENT_NAME", PartnerPickerFragment.class.getName())
					.putExtra("com.mayer.esale2.extra.TITLE", R.string.title_select_client)
					.putExtra("com.mayer.esale2.extra.FRAGMENT_TAG", "fragment:client-picker")
					.putExtra("com.mayer.esale2.extra.FRAGMENT_ARGS", params);
			startActivityForResult(intent, REQUEST_PARTNER);
			break;
		}
	}

	@Override
	public boolean onLongClick(View view)
	{
		// A long click on the client field clears the choice; returning true marks the event as
		// handled.
		switch (view.getId()) {
		case R.id.cmbClient:
			clientView.setText(null);
			client = null;
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Shows only the rows the selected action uses by toggling the parent view of each widget
		// rather than the widget itself.
		switch (parent.getId()) {
		case R.id.cmbAction:
			Spinner contactTypeSpinner = this.contactTypeSpinner;
			Spinner documentTypeSpinner = this.documentTypeSpinner;
			TextView clientView = this.clientView;
			View contactParent = (View) contactTypeSpinner.getParent();
			View documentParent = (View) documentTypeSpinner.getParent();
			View clientParent = (View) clientView.getParent();
			// Position 2 hides the client, document and contact rows, matching save, which links
			// no client for it; position 1 adds the document type, position 4 the contact type,
			// and any other position shows only the client.
			switch (position) {
			case 2:
				contactParent.setVisibility(View.GONE);
				documentParent.setVisibility(View.GONE);
				clientParent.setVisibility(View.GONE);
				break;
			case 1:
				contactParent.setVisibility(View.GONE);
				documentParent.setVisibility(View.VISIBLE);
				clientParent.setVisibility(View.VISIBLE);
				break;
			case 4:
				documentParent.setVisibility(View.GONE);
				contactParent.setVisibility(View.VISIBLE);
				clientParent.setVisibility(View.VISIBLE);
				break;
			default:
				contactParent.setVisibility(View.GONE);
				documentParent.setVisibility(View.GONE);
				clientParent.setVisibility(View.VISIBLE);
				break;
			}
			break;
		case R.id.cmbCycle:
			CompoundButton startDateSwitch = this.startDateSwitch;
			CompoundButton endDateSwitch = this.endDateSwitch;
			TextView startTimeView = this.startTimeView;
			TextView endTimeView = this.endTimeView;
			CompoundButton timeSwitch = this.timeSwitch;
			// Time controls follow the same rules as in onCheckedChanged but with the newly
			// selected cycle position, so any position above 0 keeps times usable without dates.
			startTimeView.setEnabled(timeSwitch.isChecked() && (startDateSwitch.isChecked() || position > 0));
			endTimeView.setEnabled(timeSwitch.isChecked() && (endDateSwitch.isChecked() || position > 0));
			timeSwitch.setEnabled(startDateSwitch.isChecked() || endDateSwitch.isChecked() || position > 0);
			// Panels follow the cycle: days show panel1, weeks add panel4, months add panel3,
			// years add panel2 and panel3, and no cycle hides all four; cycleLabel gets the
			// matching unit text.
			switch (position) {
			case 1:
				panel4.setVisibility(View.GONE);
				panel3.setVisibility(View.GONE);
				panel2.setVisibility(View.GONE);
				panel1.setVisibility(View.VISIBLE);
				cycleLabel.setText(R.string.task_days);
				break;
			case 2:
				panel3.setVisibility(View.GONE);
				panel2.setVisibility(View.GONE);
				panel1.setVisibility(View.VISIBLE);
				panel4.setVisibility(View.VISIBLE);
				cycleLabel.setText(R.string.task_weeks);
				break;
			case 3:
				panel4.setVisibility(View.GONE);
				panel2.setVisibility(View.GONE);
				panel1.setVisibility(View.VISIBLE);
				panel3.setVisibility(View.VISIBLE);
				cycleLabel.setText(R.string.task_months);
				break;
			case 4:
				panel4.setVisibility(View.GONE);
				panel1.setVisibility(View.VISIBLE);
				panel2.setVisibility(View.VISIBLE);
				panel3.setVisibility(View.VISIBLE);
				cycleLabel.setText(R.string.task_years);
				break;
			default:
				panel1.setVisibility(View.GONE);
				panel2.setVisibility(View.GONE);
				panel3.setVisibility(View.GONE);
				panel4.setVisibility(View.GONE);
				break;
			}
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public void onItemClick2(DialogFragment fragment, AdapterView<?> parent, View view, int position, long id)
	{
	}

	@Override
	public void onDialogShown(DialogFragment dialog)
	{
		// Tags are first turned into local ids, then each dialog is set up: the progress dialog
		// gets its title, message and spinner style, and each picker gets a title, the current
		// start or end moment, cancelability and this fragment as listener.
		int dialogId;
		switch (dialog.getTag()) {
		case DIALOG_PROGRESS:
			dialogId = 0;
			break;
		case DIALOG_START_DATE:
			dialogId = 1;
			break;
		case DIALOG_END_DATE:
			dialogId = 2;
			break;
		case DIALOG_START_TIME:
			dialogId = 3;
			break;
		case DIALOG_END_TIME:
			dialogId = 4;
			break;
		default:
			dialogId = -1;
		}

		switch (dialogId) {
		case 0:
			ProgressDialog pdialog = (ProgressDialog) dialog;
			pdialog.setTitle(R.string.title_data_store);
			pdialog.setMessageRes(R.string.message_data_store);
			pdialog.setStyle(android.app.ProgressDialog.STYLE_SPINNER);
			break;
		case 1:
			DateTimePickerDialog datePickerDialog = (DateTimePickerDialog) dialog;
			datePickerDialog.setTitle(R.string.title_select_date);
			// The date and time pickers for the same side both start from the same calendar; only
			// their titles differ.
			datePickerDialog.setDate(startCalendar.getTime());
			datePickerDialog.setCancelable(true);
			datePickerDialog.setListener(this);
			break;
		case 2:
			datePickerDialog = (DateTimePickerDialog) dialog;
			datePickerDialog.setTitle(R.string.title_select_date);
			datePickerDialog.setDate(endCalendar.getTime());
			datePickerDialog.setCancelable(true);
			datePickerDialog.setListener(this);
			break;
		case 3:
			datePickerDialog = (DateTimePickerDialog) dialog;
			datePickerDialog.setTitle(R.string.title_select_time);
			datePickerDialog.setDate(startCalendar.getTime());
			datePickerDialog.setCancelable(true);
			datePickerDialog.setListener(this);
			break;
		case 4:
			datePickerDialog = (DateTimePickerDialog) dialog;
			datePickerDialog.setTitle(R.string.title_select_time);
			datePickerDialog.setDate(endCalendar.getTime());
			datePickerDialog.setCancelable(true);
			datePickerDialog.setListener(this);
			break;
		}
	}

	@Override
	public void onButtonClick(DialogFragment dialog, int buttonId)
	{
		// These ids differ from those in onDialogShown: 0 is the start date, 1 the start time, 2
		// the end date and 3 the end time. Any button other than positive dismisses the dialog and
		// leaves the calendars unchanged.
		int dialogId;
		switch (dialog.getTag()) {
		case DIALOG_START_TIME:
			dialogId = 1;
			break;
		case DIALOG_END_TIME:
			dialogId = 3;
			break;
		case DIALOG_END_DATE:
			dialogId = 2;
			break;
		case DIALOG_START_DATE:
			dialogId = 0;
			break;
		default:
			dialogId = -1;
		}

		switch (dialogId) {
		case 0:
			if (buttonId != Dialog.BUTTON_POSITIVE) {
				dialog.dismiss();
				return;
			}

			DateTimePickerDialog datePickerDialog = (DateTimePickerDialog) dialog;
			Calendar calendar = datePickerDialog.getCalendar();

			dialog.dismiss();

			// The picked year, month, day, hour and minute replace the start with seconds zeroed,
			// whether the dialog was in date or time mode.
			startCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), 0);

			Date date = startCalendar.getTime();

			// If the new start passes the end, the end is moved to the same moment and its labels
			// refreshed, so the range never inverts; moving the start to 18:00 with an end of
			// 16:00 on the same day sets the end to 18:00 too.
			if (startCalendar.after(endCalendar)) {
				endCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE), 0);

				endDateView.setText(dateFormat.format(date));
				endTimeView.setText(timeFormat.format(date));
			}
			startDateView.setText(dateFormat.format(date));
			startTimeView.setText(timeFormat.format(date));
			break;
		case 2:
			if (buttonId != Dialog.BUTTON_POSITIVE) {
				dialog.dismiss();
				return;
			}

			datePickerDialog = (DateTimePickerDialog) dialog;
			calendar = datePickerDialog.getCalendar();

			dialog.dismiss();

			endCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), 0);

			date = endCalendar.getTime();

			// Mirror rule for the end: an end before the start pulls the start to the same moment.
			if (endCalendar.before(startCalendar)) {
				startCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE), 0);

				startDateView.setText(dateFormat.format(date));
				startTimeView.setText(timeFormat.format(date));
			}
			endDateView.setText(dateFormat.format(date));
			endTimeView.setText(timeFormat.format(date));
			break;
		case 1:
			if (buttonId != Dialog.BUTTON_POSITIVE) {
				dialog.dismiss();
				return;
			}

			datePickerDialog = (DateTimePickerDialog) dialog;
			calendar = datePickerDialog.getCalendar();

			dialog.dismiss();

			// Start time picker: the same fields as for the start date are copied, one at a time,
			// with the same clamp of the end.
			startCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
			startCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
			startCalendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
			startCalendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
			startCalendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
			startCalendar.set(Calendar.SECOND, 0);

			date = startCalendar.getTime();

			if (startCalendar.after(endCalendar)) {
				endCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
				endCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
				endCalendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
				endCalendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
				endCalendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
				endCalendar.set(Calendar.SECOND, 0);

				endDateView.setText(dateFormat.format(date));
				endTimeView.setText(timeFormat.format(date));
			}
			startDateView.setText(dateFormat.format(date));
			startTimeView.setText(timeFormat.format(date));
			break;
		case 3:
			if (buttonId != Dialog.BUTTON_POSITIVE) {
				dialog.dismiss();
				return;
			}

			datePickerDialog = (DateTimePickerDialog) dialog;
			calendar = datePickerDialog.getCalendar();

			dialog.dismiss();

			// End time picker: the same copy and clamp as for the end date.
			endCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
			endCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
			endCalendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
			endCalendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
			endCalendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
			endCalendar.set(Calendar.SECOND, 0);

			date = endCalendar.getTime();

			if (endCalendar.before(startCalendar)) {
				startCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
				startCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
				startCalendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
				startCalendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
				startCalendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
				startCalendar.set(Calendar.SECOND, 0);

				startDateView.setText(dateFormat.format(date));
				startTimeView.setText(timeFormat.format(date));
			}
			endDateView.setText(dateFormat.format(date));
			endTimeView.setText(timeFormat.format(date));
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
		case REQUEST_PARTNER:
			// A cancelled picker leaves the current client unchanged; otherwise the returned row
			// id is looked up and the client's name shown.
			if (resultCode != Activity.RESULT_OK)
				return;

			long id = data.getLongExtra("com.mayer.esale2.extra.ROWID", -1);

			client = database.findClient(id);
			clientView.setText(client.name1);
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Saves the task and updates the related data
	 */
	protected long saveTask(CalendarEvent task, boolean existing)
	{
		// Called from SaveTask.doInBackground, so it runs off the main thread. After the row is
		// written it sends change notices for the zadania row and the plan table, schedules the
		// task, resyncs reminders keyed by the task's clientId and makes a local backup when auto
		// backup is enabled; the row id is returned as saved.
		long rowId = database.saveTask(task);

		// The log line differs only in wording between a created and an edited task.
		if (!existing)
			FileLogger.log("Task created; id = " + task.clientId + ", name = " + task.description);
		else
			FileLogger.log("Task edited; id = " + task.clientId + ", name = " + task.description);

		database.notifyRowsChanged("zadania", new long[]{rowId});
		database.scheduleTask(task, null);
		database.notifyTableChanged("plan");
		ReminderScheduler.syncReminders(getContext(), database, task.clientId);

		if (preferences.isAutoBackup())
			new LocalBackupHelper(getContext()).createBackup(0);

		return rowId;
	}

	/**
	 * Executes the background task that saves entered task information
	 */
	private final class SaveTask extends FragmentTask<Void, Void, Long>
	{
		/**
		 * The task and its existing flag are fixed at construction, so a later reassignment of the
		 * fragment's task field does not affect a running save.
		 */
		private CalendarEvent task;
		private boolean existing;

		public SaveTask(CalendarEvent task, boolean existing)
		{
			super(TaskEditorFragment.this);

			this.task = task;
			this.existing = existing;
		}

		@Override
		protected Long doInBackground(Void... params)
		{
			// The save runs on the background thread, then ensureMinimumDuration is given 800
			// milliseconds before the row id is returned.
			long rowId = saveTask(task, existing);
			ensureMinimumDuration(800L);
			return rowId;
		}

		@Override
		protected void onCancelled()
		{
			// On cancellation the progress dialog is closed if it is still present, and the
			// activity stays open.
			super.onCancelled();

			ProgressDialog progressDialog = (ProgressDialog) TaskEditorFragment.this.getFragmentManager().findFragmentByTag(
				DIALOG_PROGRESS);
			if (progressDialog != null)
				progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Shown under DIALOG_PROGRESS, the tag onDialogShown uses to set its title and message
			// and the completion and cancel handlers use to find and dismiss it.
			ProgressDialog progressDialog = new ProgressDialog();
			progressDialog.show(TaskEditorFragment.this.getFragmentManager(), DIALOG_PROGRESS);
		}

		@Override
		protected void onPostExecute(Long rowId)
		{
			super.onPostExecute(rowId);

			ProgressDialog progressDialog = (ProgressDialog) TaskEditorFragment.this.getFragmentManager().findFragmentByTag(
				DIALOG_PROGRESS);
			if (progressDialog != null)
				progressDialog.dismiss();

			// The row id goes back to the caller as the ROWID extra with RESULT_OK, and the host
			// activity finishes, closing the editor.
			Intent data = new Intent();
			data.putExtra("com.mayer.esale2.extra.ROWID", (long) rowId);

			Activity activity = TaskEditorFragment.this.getActivity();
			activity.setResult(Activity.RESULT_OK, data);
			activity.finish();
		}
	}
}
