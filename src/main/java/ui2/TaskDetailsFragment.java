/*
 * Shows a read-only detail view of one task. onCreate loads the task named by the "esale:ID"
 * argument, together with the locale from settings. createHeaderView shows the task's description,
 * and createCards builds up to five card sections through buildCard. The describe helpers turn the
 * task's coded fields (action code, contact option, reminder minutes, weekday bit mask, cycle
 * kind) into localized text. When no ID was passed, task stays null and both the header and the
 * card list come back null; buildCard reads task without its own null check, so it relies on
 * createCards checking first.
 */
package ui2;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.CalendarUtils;
import app.util.ConversionUtils;
import app.util.DateFormats;
import content.SettingsStore;
import data.CalendarEvent;
import data.DocumentType;
import data.Notification;

import com.mayer.esale2.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class TaskDetailsFragment extends CardFragment {

	private CalendarEvent task;
	private Locale locale;

	/**
	 * Maps an action code to a label. Code 1 appends the prefix of the document type parsed from
	 * p, but only when parsing gives a non-null type. Code 4 parses p as a contact option, with 0
	 * as the fallback. Codes 2 and 3 ignore p, and any other code gives the custom-action label.
	 */
	private String describeAction(int id, String p) {

		switch (id) {
			case 1:
				// p - document type
				final DocumentType docType = DocumentType.parse(p, null);
				String action = getString(R.string.task_action_new_document);
				if (docType != null) {
					action = action + " - " + docType.getPrefix(getResources());
				}
				return action;
			case 2:
				// no parameter/description required
				return getString(R.string.task_action_new_client);
			case 3:
				// no parameter/description required
				return getString(R.string.task_action_photo);
			case 4:
				// p - contact type
				final int option = ConversionUtils.parseIntOrDefault(p, 0);
				// When describeContact returns null for an unknown option, the bare contact label
				// is returned with no suffix.
				final String contact = describeContact(option);
				action = getString(R.string.task_action_contact);
				if (contact != null) {
					action = action + " - " + contact;
				}
				return action;
			default:
				return getString(R.string.task_action_custom);
		}
	}

	/**
	 * Options 0 to 3 map to meeting, phone, email and SMS. Any other value gives null, which
	 * callers must handle.
	 */
	private String describeContact(int id) {
		switch (id) {
			case 0:
				return getString(R.string.task_contact_meeting);
			case 1:
				return getString(R.string.task_contact_phone);
			case 2:
				return getString(R.string.task_contact_email);
			case 3:
				return getString(R.string.task_contact_sms);
		}

		return null;
	}

	/**
	 * Expresses the period as the largest of weeks, days or hours that divides it exactly, and
	 * falls back to minutes otherwise. For example, 2880 is below 10080 so weeks are skipped, and
	 * 2880 % 1440 == 0 gives "2 days". 90 fails the hour test (90 % 60 = 30) and gives "90
	 * minutes". 0 gives the on-time text.
	 */
	private String describeReminder(int period) {

		if (period == 0) {
			return getResources().getString(R.string.task_reminder_on_time);
		}

		int[] plurals = new int[]{
				R.plurals.timespan_weeks,
				R.plurals.timespan_days,
				R.plurals.timespan_hours};
		int[] minutes = new int[]{
				60 * 24 * 7,
				60 * 24,
				60};

		for (int i = 0; i < plurals.length; i++) {
			final int m = minutes[i];
			// The period >= m test keeps small periods out of a larger unit, so that t is never 0.
			if (period >= m && (period % m) == 0) {
				final int t = period / m;

				return getResources().getQuantityString(plurals[i], t, t);
			}
		}

		return getResources().getQuantityString(
				R.plurals.timespan_minutes, period, period);
	}

	/**
	 * Bit i of p stands for the day passed as i + 1 to dayOfWeekName. fd is the first day of the
	 * week taken from the default-locale Calendar, shifted to a 0-based bit. The first loop covers
	 * bits fd to 6, and the second wraps around to bits 0 to fd-1. For example, with fd = 1 and
	 * bits 0 and 6 set, day 7 is listed before day 1.
	 */
	private String describeWeekdays(int p) {
		final int fd = java.util.Calendar.getInstance().getFirstDayOfWeek() - 1;
		StringBuilder sb = new StringBuilder(30);
		Resources r = getResources();
		// bit mask of days of week, starting from the first day of week
		for (int i = fd; i < 7; i++) {
			int w = 1 << i;
			if ((w & p) != 0) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(DateFormats.dayOfWeekName(r, i + 1));
			}
		}

		// wrapped part
		for (int i = 0; i < fd; i++) {
			int w = 1 << i;
			if ((w & p) != 0) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(DateFormats.dayOfWeekName(r, i + 1));
			}
		}

		return sb.toString();
	}

	/**
	 * Cycle codes 1 to 4 choose the day, week, month and year plural forms, with frequency as the
	 * count. Week adds the weekday list, and month and year add a day-number or weekday-ordinal
	 * suffix. Codes of 0 or below, or above 4, give null.
	 */
	private String describeCycle() {

		if (task.cycle <= 0) return null;

		Resources r = getResources();
		switch (task.cycle) {
			case 1: {
				return r.getQuantityString(R.plurals.cycle_day, task.frequency, task.frequency);
			}
			case 2: {
				String cycle = r.getQuantityString(R.plurals.cycle_week, task.frequency, task.frequency);
				String suffix = r.getString(R.string.cycle_week_suffix, describeWeekdays(task.weekdayMask));

				return cycle + " " + suffix;
			}
			case 3: {
				String suffix;
				// A positive dayNumber picks the "day of month" form. Otherwise weekdayFrequency, which is
				// 1-based, indexes task_dow_numbers together with the weekday mask.
				if (task.dayNumber > 0) {
					suffix = r.getString(
							R.string.cycle_month_suffix_1, task.dayNumber);
				} else {
					String weekdayOrdinal = getResources().getStringArray(R.array.task_dow_numbers)[task.weekdayFrequency - 1];
					String weekdays = describeWeekdays(task.weekdayMask);
					suffix = r.getString(R.string.cycle_month_suffix_2, weekdayOrdinal, weekdays);
				}

				String cycle = r.getQuantityString(R.plurals.cycle_month, task.frequency, task.frequency);
				return cycle + " " + suffix;
			}
			case 4: {
				String suffix;
				if (task.dayNumber > 0) {
					// monthNumber is 1-based, so it is shifted down by one before the month name
					// lookup.
					String month = DateFormats.monthName(getResources(), (task.monthNumber - 1));
					// Here the yearly cycle is shown as a fixed day number of the given month.
					suffix = r.getString(R.string.cycle_year_suffix_1, task.dayNumber, month);
				} else {
					String weekdayOrdinal = getResources().getStringArray(R.array.task_dow_numbers)[task.weekdayFrequency - 1];
					String weekdays = describeWeekdays(task.weekdayMask);
					String month = DateFormats.monthName(getResources(), (task.monthNumber - 1));
					suffix = r.getString(R.string.cycle_year_suffix_2, weekdayOrdinal, weekdays, month);
				}
				String cycle = r.getQuantityString(R.plurals.cycle_year, task.frequency, task.frequency);
				return cycle + " " + suffix;
			}
		}

		return null;
	}

	/* Construction phase */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args == null || !args.containsKey("esale:ID")) {
			// do nothing, keep null task value
		} else {
			final long id = args.getLong("esale:ID", -1);
			this.task = repository.findTask(id);
			// The locale is only set when a task ID was given. It drives the date and time formats
			// in the appointment card.
			this.locale = new SettingsStore(getContext()).getLocale();
		}
	}

	/**
	 * The code picks one of five sections: summary, client, appointment, classification and the
	 * "new" flag. Any other code throws. The task must be non-null.
	 */
	protected CardSection buildCard(int code) {

		final CardSection card = new CardSection(clickListener);

		switch (code) {
			case 1:
				card.addItem(getString(R.string.column_zadania_id), task.clientId);
				card.addItem(getString(R.string.column_zadania_czynnosc), describeAction(task.action, task.parameters));
				card.addItem(getString(R.string.column_zadania_opis), task.category);
				break;
			case 2:
				// client assigned to the task
				final Notification notification = this.repository.findClientById(task.name);
				// create section for client information
				if (notification != null) {
					card.setTitle(getString(R.string.entity_client));
					card.addItem(getString(R.string.column_klienci_nazwa1), notification.text);
					card.addItem(getString(R.string.column_klienci_nazwa2), notification.detail);
					card.addItem(getString(R.string.column_klienci_skrot), notification.title);
					card.addItem(getString(R.string.column_klienci_id), notification.key);
				}
				break;
			case 3:
				card.setTitle(getString(R.string.task_section_appointment));
				final DateFormat ds = DateFormat.getDateInstance(DateFormat.LONG, this.locale);
				final DateFormat ts = DateFormat.getTimeInstance(DateFormat.SHORT, this.locale);
				// A cycle of 0 means a one-off task. Each date row joins the date and a time, and
				// a missing time falls back to the start or end of today. A missing date leaves
				// the row's value null.
				if (task.cycle == 0) {
					if (task.startDate != null) {
						// prepare first row, which also contains start time
						final Date t = (task.startTime == null) ? CalendarUtils.startOfTodayEpoch() : task.startTime;
						card.addItem(
								getString(R.string.column_zadania_datarozpoczecia),
								ds.format(task.startDate) + ", " + ts.format(t));
					} else {
						// prepare first row -- without time
						card.addItem(getString(R.string.column_zadania_datarozpoczecia), null);
					}

					if (task.endDate != null) {
						// prepare row with finish time
						final Date t = (task.endTime == null) ? CalendarUtils.endOfTodayEpoch() : task.endTime;
						card.addItem(
								getString(R.string.column_zadania_datazakonczenia),
								ds.format(task.endDate) + ", " + ts.format(t));
					} else {
						card.addItem(getString(R.string.column_zadania_datazakonczenia), null);
					}
				} else {
					// prepare first row -- without time
					card.addItem(
							getString(R.string.column_zadania_datarozpoczecia),
							task.startDate == null ? null : ds.format(task.startDate));

					// prepare row with finish date -- without time
					card.addItem(
							getString(R.string.column_zadania_datazakonczenia),
							task.endDate == null ? null : ds.format(task.endDate));

					// prepare row with time segment
					if (task.startTime != null || task.endTime != null) {
						final Date t1 = (task.startTime == null) ? CalendarUtils.startOfTodayEpoch() : task.startTime;
						final Date t2 = (task.endTime == null) ? CalendarUtils.endOfTodayEpoch() : task.endTime;

						card.addItem(
								getString(R.string.task_time),
								ts.format(t1) + " - " + ts.format(t2));
					} else {
						card.addItem(getString(R.string.task_time), null);
					}
				}

				// cycle row
				card.addItem(getString(R.string.column_zadania_cykl), describeCycle());

				// reminder row
				card.addItem(
						getString(R.string.column_zadania_przypomnienie),
						task.reminder > -1 ? describeReminder(task.reminder) : null);
				break;
			case 4:
				// section with additional information about the task
				// including: category, location and priority
				card.setTitle(getString(R.string.task_section_classification));
				card.addItem(getString(R.string.column_zadania_kategoria), task.location);
				card.addItem(getString(R.string.column_zadania_lokalizacja), task.notes);
				card.addItem(getString(R.string.column_zadania_priorytet), Integer.toString(task.priority));
				break;
			case 5:
				// section with the "new" flag of the task
				card.addItem(getString(R.string.column_zadania_nowe), getString((task.isNew ? R.string.button_yes : R.string.button_no)));
				break;
			default:
				throw new IllegalArgumentException("Unknown card type: " + code);
		}

		return card;
	}

	@Override
	public ArrayList<CardSection> createCards() {
		// A null task, meaning no ID was passed, gives no cards at all.
		if (task == null) return null;

		ArrayList<CardSection> res = new ArrayList<>(5);
		res.add(buildCard(1));
		// The client card is added only when the task names a client. If that client is not found,
		// the card is added with no title and no items.
		if (task.name != null) {
			res.add(buildCard(2));
		}
		res.add(buildCard(3));
		res.add(buildCard(4));
		res.add(buildCard(5));
		
		return res;
	}

	@Override
	public View createHeaderView(LayoutInflater inflater,
								 ViewGroup container, Bundle savedInstanceState) {
		// With no task there is no header. Otherwise only the description line is shown, and the
		// second line is hidden.
		if (task == null) return null;

		// create header view
		final View view = inflater.inflate(R.layout.header_entity, container, false);
		final TextView text1 = (TextView) view.findViewById(R.id.text1);
		final TextView text2 = (TextView) view.findViewById(R.id.text2);

		text1.setText(task.description);
		text2.setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onCardItemClick(View view, CardItem item, boolean longPress) {

	}
}
