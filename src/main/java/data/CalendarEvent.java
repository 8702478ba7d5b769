/*
 * Models one calendar event, optionally recurring, and carries it between database rows, Android
 * parcels and date arithmetic. The cursor constructor reads a row by column position. bindValues
 * writes the fields into a StatementBinder, and the static helpers supply the column list,
 * placeholders and update assignments for SQL. nextOccurrence combines cycle, frequency,
 * dayNumber, monthNumber, weekdayFrequency and weekdayMask to find the next date the event falls
 * on. writeToParcel and the parcel constructor must keep the same field order.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

import db.StatementBinder;
import app.util.CalendarUtils;
import app.util.DateFormats;

public final class CalendarEvent implements Parcelable {

	public long id;

	public String clientId;

	public String name;

	public String description;

	public String category;

	public String location;

	public String notes;

	public Date startDate;

	public Date startTime;

	public Date endDate;

	public Date endTime;

	public int action;

	public String parameters;

	public int priority;

	/**
	 * A value of 0 makes nextOccurrence return null. A value outside 1 to 4 matches no case, so
	 * the starting date is returned, changed only by CalendarUtils.setEndOfDay.
	 */
	public int cycle;

	/**
	 * Interval of the cycle, counted in days, weeks, months or years depending
	 * on {@link #cycle}.
	 */
	public int frequency;

	/**
	 * One-based month for yearly cycles; nextOccurrence subtracts one because Calendar months
	 * start at 0.
	 */
	public int monthNumber;

	/**
	 * Day of month for monthly and yearly cycles. A value of 0 or less switches to the weekday
	 * rule built from weekdayMask and weekdayFrequency. Values past the month's end are clamped to
	 * its last day.
	 */
	public int dayNumber;

	/**
	 * Number of week of month in which the week day occurs.
	 */
	public int weekdayFrequency;

	/**
	 * Bit mask of week days. Bits correspond to those returned by
	 * {@link Calendar#get(int)} with {@link Calendar#DAY_OF_WEEK} argument.
	 * Weeks begin in Sunday.
	 */
	public int weekdayMask;

	public int reminder = -1;

	public boolean isNew = true;

	public CalendarEvent() {
	}

	public static String getColumnNames() {
		return "id, idklienta, nazwa, opis, kategoria, lokalizacja, datarozpoczecia, godzinarozpoczecia, "
				+
				"datazakonczenia, godzinazakonczenia, czynnosc, parametry, priorytet, cykl, czestotliwosc, "
				+
				"numermiesiaca, numerdnia, czestotliwoscdniatygodnia, dnitygodnia, przypomienie, nowe";
	}

	public static String getPlaceholders() {
		return "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
	}

	public static String getUpdateAssignments() {
		return "id = ?, idklienta = ?, nazwa = ?, opis = ?, kategoria = ?, " +
				"lokalizacja = ?, datarozpoczecia = ?, godzinarozpoczecia = ?, datazakonczenia = ?, godzinazakonczenia = ?, " +
				"czynnosc = ?, parametry = ?, priorytet = ?, cykl = ?, czestotliwosc = ?, numermiesiaca = ?, numerdnia = ?, " +
				"czestotliwoscdniatygodnia = ?, dnitygodnia = ?, przypomienie = ?, nowe = ?";
	}

	/**
	 * Returns null when cycle is 0 or frequency is not positive. Given prevOccurrence, it moves
	 * one recurrence interval past it. Otherwise it searches forward from the event's start for
	 * the first matching date. Calendar.getInstance uses the default time zone, so every step
	 * counts local days.
	 */
	public Date nextOccurrence(Date prevOccurrence, Date rangeStartDate) {
		Date result = null;
		// cycle: 1 - daily, 2 - weekly, 3 - monthly, 4 - yearly
		if (cycle != 0 && frequency > 0) {
			Calendar cal = Calendar.getInstance();
			if (prevOccurrence != null) {
				cal.setTime(prevOccurrence);
				switch (cycle) {
					case 1:
						cal.add(Calendar.DAY_OF_MONTH, frequency);
						break;
					case 2:
						// The value from CalendarUtils.isoDayOfWeek is captured once. Each time
						// the running DAY_OF_WEEK equals it, the step is 1 + 7 * (frequency - 1)
						// days instead of 1. With frequency 2 that is 8 days, which skips a week.
						int currentWeekDay = CalendarUtils.isoDayOfWeek(cal);
						int currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
						// Bit d - 1 of weekdayMask stands for Calendar day d, since shift binds
						// looser than minus: Sunday (1) is bit 0 and Monday (2) is bit 1. The loop
						// always moves at least once and stops on the first day whose bit is set.
						do {
							if (currentDayOfWeek != currentWeekDay)
								cal.add(Calendar.DAY_OF_MONTH, 1);
							else
								cal.add(Calendar.DAY_OF_MONTH, 1 + 7 * (frequency - 1));
							currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
						} while ((weekdayMask & (1 << currentDayOfWeek - 1)) == 0);
						break;
					case 3:
						if (dayNumber > 0) {
							// Going to day 1 first makes the month step independent of the old
							// day. The target day is then clamped: dayNumber 31, one month after a
							// January date, gives February 28 in a common year.
							cal.set(Calendar.DAY_OF_MONTH, 1);
							cal.add(Calendar.MONTH, frequency);
							cal.set(Calendar.DAY_OF_MONTH, Math.min(dayNumber, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
						} else {
							cal.set(Calendar.DAY_OF_MONTH, 1);
							cal.add(Calendar.MONTH, frequency);
							// Selects the weekdayFrequency-th occurrence, in that month, of the
							// lowest weekday set in weekdayMask. A weekdayFrequency of 5 or more
							// becomes -1, which Calendar reads as the last such weekday of the
							// month.
							cal.set(Calendar.DAY_OF_WEEK, firstWeekday());
							cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekdayFrequency >= 5 ? -1 : weekdayFrequency);
						}
						break;
					case 4:
						cal.set(Calendar.DAY_OF_MONTH, 1);
						cal.set(Calendar.MONTH, monthNumber - 1);
						cal.add(Calendar.YEAR, frequency);
						if (dayNumber > 0)
							cal.set(Calendar.DAY_OF_MONTH, Math.min(dayNumber, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
						else {
							cal.set(Calendar.DAY_OF_WEEK, firstWeekday());
							cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekdayFrequency >= 5 ? -1 : weekdayFrequency);
						}
						break;
				}
			} else {
				// With no previous occurrence, the search starts at startDate. If startDate is
				// null, it starts at day 1 of month index 1 (February, as Calendar months start at
				// 0) in rangeStartDate's year, lowered by one when that year is odd.
				Date startDate = this.startDate;
				if (startDate != null)
					cal.setTime(startDate);
				else {
					cal.setTime(rangeStartDate);
					int year = cal.get(Calendar.YEAR);
					if (year % 2 != 0)
						year--;
					cal.set(Calendar.YEAR, year);
					cal.set(Calendar.MONTH, 1);
					cal.set(Calendar.DAY_OF_MONTH, 1);
				}
				switch (cycle) {
					case 1:
						break;
					case 2:
						// Unlike the stepping branch, the start day is tested before moving, so a
						// start on a masked weekday is itself the result.
						int currentWeekDay = CalendarUtils.isoDayOfWeek(cal);
						int currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
						boolean done = false;
						while (!done) {
							if ((weekdayMask & (1 << currentDayOfWeek - 1)) != 0)
								done = true;
							else {
								if (currentDayOfWeek != currentWeekDay)
									cal.add(Calendar.DAY_OF_MONTH, 1);
								else
									cal.add(Calendar.DAY_OF_MONTH, 1 + 7 * (frequency - 1));
								currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
							}
						}
						break;
					case 3:
						if (dayNumber > 0) {
							// If this month's dayNumber has already passed, the next month is
							// used. A start on the 20th with dayNumber 15 gives the 15th of the
							// following month.
							if (cal.get(Calendar.DAY_OF_MONTH) > dayNumber) {
								cal.set(Calendar.DAY_OF_MONTH, 1);
								cal.add(Calendar.MONTH, 1);
							}
							cal.set(Calendar.DAY_OF_MONTH, Math.min(dayNumber, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
						} else {
							// target keeps the start so the computed date can be compared with it.
							// A month or year whose computed date falls before the start is
							// replaced by the next one.
							Calendar target = (Calendar) cal.clone();
							int weekday = firstWeekday();
							cal.set(Calendar.DAY_OF_WEEK, weekday);
							cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekdayFrequency >= 5 ? -1 : weekdayFrequency);
							if (cal.before(target)) {
								cal.set(Calendar.DAY_OF_MONTH, 1);
								cal.add(Calendar.MONTH, 1);
								cal.set(Calendar.DAY_OF_WEEK, weekday);
								cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekdayFrequency >= 5 ? -1 : weekdayFrequency);
							}
						}
						break;
					case 4:
						Calendar target = (Calendar) cal.clone();
						cal.set(Calendar.DAY_OF_MONTH, 1);
						cal.set(Calendar.MONTH, monthNumber - 1);
						if (dayNumber > 0)
							cal.set(Calendar.DAY_OF_MONTH, Math.min(dayNumber, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
						else {
							cal.set(Calendar.DAY_OF_WEEK, firstWeekday());
							cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekdayFrequency >= 5 ? -1 : weekdayFrequency);
						}
						if (cal.before(target)) {
							cal.set(Calendar.DAY_OF_MONTH, 1);
							cal.add(Calendar.YEAR, 1);
							if (dayNumber > 0)
								cal.set(Calendar.DAY_OF_MONTH, Math.min(dayNumber, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
							else {
								cal.set(Calendar.DAY_OF_WEEK, firstWeekday());
								cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekdayFrequency >= 5 ? -1 : weekdayFrequency);
							}
						}
						break;
				}
			}
			CalendarUtils.setEndOfDay(cal);
			result = cal.getTime();
		}
		return result;
	}

	/**
	 * Returns the Calendar DAY_OF_WEEK (1 = Sunday) of the lowest set bit in weekdayMask, or 0
	 * when none of the low seven bits is set.
	 */
	private int firstWeekday() {
		int result = 0;
		for (int i = 0; i < 7; i++) {
			if ((weekdayMask & (1 << i)) != 0) {
				result = i + 1;
				break;
			}
		}
		return result;
	}

	/**
	 * Clears the binder, then binds 21 values by position, starting at clientId; id is not among
	 * them. Dates go in as yyyy-MM-dd text and times as HH:mm:ss text.
	 */
	@SuppressWarnings("boxing")
	public void bindValues(StatementBinder stm) {
		stm.clear();
		stm.bind(this.clientId);
		stm.bind(this.name);
		stm.bind(this.description);
		stm.bind(this.category);
		stm.bind(this.location);
		stm.bind(this.notes);
		stm.bind(DateFormats.formatDate(this.startDate, "yyyy-MM-dd"));
		stm.bind(DateFormats.formatDate(this.startTime, "HH:mm:ss"));
		stm.bind(DateFormats.formatDate(this.endDate, "yyyy-MM-dd"));
		stm.bind(DateFormats.formatDate(this.endTime, "HH:mm:ss"));
		stm.bind(this.action);
		stm.bind(this.parameters);
		stm.bind(this.priority);
		stm.bind(this.cycle);
		stm.bind(this.frequency);
		stm.bind(this.monthNumber);
		stm.bind(this.dayNumber);
		stm.bind(this.weekdayFrequency);
		stm.bind(this.weekdayMask);
		stm.bind(this.reminder);
		stm.bind(this.isNew);
	}

	@Override
	public String toString() {
		return this.description;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Dates travel as Serializable objects and isNew as 1 or 0.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(this.id);
		out.writeString(this.clientId);
		out.writeString(this.name);
		out.writeString(this.description);
		out.writeString(this.category);
		out.writeString(this.location);
		out.writeString(this.notes);
		out.writeSerializable(this.startDate);
		out.writeSerializable(this.startTime);
		out.writeSerializable(this.endDate);
		out.writeSerializable(this.endTime);
		out.writeInt(this.action);
		out.writeString(this.parameters);
		out.writeInt(this.priority);
		out.writeInt(this.cycle);
		out.writeInt(this.frequency);
		out.writeInt(this.monthNumber);
		out.writeInt(this.dayNumber);
		out.writeInt(this.weekdayFrequency);
		out.writeInt(this.weekdayMask);
		out.writeInt(this.reminder);
		out.writeInt(this.isNew ? 1 : 0);
	}

	public static final Parcelable.Creator<CalendarEvent> CREATOR = new Parcelable.Creator<data.CalendarEvent>() {

		@Override
		public CalendarEvent createFromParcel(Parcel in) {
			return new CalendarEvent(in);
		}

		@Override
		public CalendarEvent[] newArray(int size) {
			return new CalendarEvent[size];
		}
	};

	/**
	 * Reads columns 0 to 21 by position, with id at 0 and notes at 6, so the query must select
	 * them in this order. NULL dates or times become null, NULL recurrence columns become 0 and a
	 * NULL reminder becomes -1.
	 */
	public CalendarEvent(Cursor c) {
		this.id = c.getLong(0);
		this.clientId = c.getString(1);
		this.name = c.getString(2);
		this.description = c.getString(3);
		this.category = c.getString(4);
		this.location = c.getString(5);
		this.notes = c.getString(6);
		this.startDate = c.isNull(7) ? null : DateFormats.parseDate(c.getString(7), new String[]{"yyyy-MM-dd"});
		this.startTime = c.isNull(8) ? null : DateFormats.parseDate(c.getString(8), new String[]{"HH:mm:ss"});
		this.endDate = c.isNull(9) ? null : DateFormats.parseDate(c.getString(9), new String[]{"yyyy-MM-dd"});
		this.endTime = c.isNull(10) ? null : DateFormats.parseDate(c.getString(10), new String[]{"HH:mm:ss"});
		this.action = c.getInt(11);
		this.parameters = c.getString(12);
		this.priority = c.getInt(13);
		this.cycle = c.getInt(14);
		this.frequency = c.isNull(15) ? 0 : c.getInt(15);
		this.monthNumber = c.isNull(16) ? 0 : c.getInt(16);
		this.dayNumber = c.isNull(17) ? 0 : c.getInt(17);
		this.weekdayFrequency = c.isNull(18) ? 0 : c.getInt(18);
		this.weekdayMask = c.isNull(19) ? 0 : c.getInt(19);
		this.reminder = c.isNull(20) ? -1 : c.getInt(20);
		this.isNew = c.getInt(21) != 0;
	}

	protected CalendarEvent(Parcel in) {
		this.id = in.readLong();
		this.clientId = in.readString();
		this.name = in.readString();
		this.description = in.readString();
		this.category = in.readString();
		this.location = in.readString();
		this.notes = in.readString();
		this.startDate = (Date) in.readSerializable();
		this.startTime = (Date) in.readSerializable();
		this.endDate = (Date) in.readSerializable();
		this.endTime = (Date) in.readSerializable();
		this.action = in.readInt();
		this.parameters = in.readString();
		this.priority = in.readInt();
		this.cycle = in.readInt();
		this.frequency = in.readInt();
		this.monthNumber = in.readInt();
		this.dayNumber = in.readInt();
		this.weekdayFrequency = in.readInt();
		this.weekdayMask = in.readInt();
		this.reminder = in.readInt();
		this.isNew = in.readInt() != 0;
	}
}
