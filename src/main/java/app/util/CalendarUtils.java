/*
 * Static helpers for java.util.Calendar: counting whole calendar days between two instants,
 * turning the first day of the week into ISO numbering, moving a time of day onto 1 January 1970,
 * clamping to the start or end of a day, and merging a date with a time. Methods that return a
 * Date work on a clone, while setStartOfDay, setEndOfDay, copyTimeInMillis and mergeDateTime
 * change the Calendar passed in.
 */
package app.util;

import java.util.Calendar;
import java.util.Date;

public final class CalendarUtils {

	public static int daysBetween(final Calendar calendar1, final Calendar calendar2) {

		// The arguments are ordered first, so the result is never negative whichever comes first.
		final Calendar startDate = calendar1.before(calendar2)?
				calendar1 : calendar2,
				endDate = calendar1==startDate? calendar2 : calendar1;
		// Integer division truncates, so a 23-hour day across a daylight-saving change gives 0;
		// the loops then step whole dates until the clone is neither before nor after endDate,
		// which turns that 0 into 1. With start at 10:00 and end at 09:00 the next day, the first
		// loop reaches 1 and the second steps back to 0.
		final int deltaDays = (int) ((endDate.getTimeInMillis()-startDate.getTimeInMillis())
				/MILLIS_PER_DAY);
		final Calendar iterationDate = (Calendar) startDate.clone();
		int diff = deltaDays;

		iterationDate.add(Calendar.DATE, deltaDays);
		while (iterationDate.before(endDate)) {
			iterationDate.add(Calendar.DATE, 1);
			diff++;
		}

		while (iterationDate.after(endDate)) {
			iterationDate.add(Calendar.DATE, -1);
			diff--;
		}

		return diff;
	}

	/**
	 * Returns the first day of the week of the calendar, counted from Monday (1) to Sunday (7).
	 */
	public static int isoDayOfWeek(final Calendar calendar) {
		// Calendar numbers Sunday 1 to Saturday 7, so subtracting one gives Monday 1 to Saturday
		// 6, and Sunday is mapped to 7.
		return calendar.getFirstDayOfWeek()!=Calendar.SUNDAY?
				calendar.getFirstDayOfWeek()-1 : 7;
	}

	public static Date epochDate(final Calendar calendar) {

		// Only year, month and date are replaced, so the time of day and zone of the input remain;
		// 15:30 on any day becomes 15:30 on 1 January 1970.
		final Calendar epoch = (Calendar) calendar.clone();

		epoch.set(Calendar.YEAR, CalendarUtils.EPOCH_YEAR);
		epoch.set(Calendar.MONTH, CalendarUtils.EPOCH_MONTH);
		epoch.set(Calendar.DATE, CalendarUtils.EPOCH_DATE);

		return epoch.getTime();
	}

	/**
	 * Sets calendar fields: hour, minute, second and millisecond to values belonging
	 * to the end of the day.
	 */
	public static void setEndOfDay(final Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
	}

	/**
	 * Sets calendar fields: hour, minute, second and millisecond to values belonging
	 * to the start of the day.
	 */
	public static void setStartOfDay(final Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	public static void copyTimeInMillis(final Calendar dest, final Calendar src) {
		dest.setTimeInMillis(src.getTimeInMillis());
	}

	public static Date dayStart(final Calendar calendar) {

		// Same steps as setStartOfDay, but on a clone, so the argument keeps its fields.
		final Calendar c = (Calendar) calendar.clone();

		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		return c.getTime();
	}

	/**
	 * Local midnight of today, moved onto 1 January 1970 by epochDate.
	 */
	public static Date startOfTodayEpoch() {
		final Calendar todayStart = Calendar.getInstance();
		CalendarUtils.setStartOfDay(todayStart);

		return CalendarUtils.epochDate(todayStart);
	}

	public static Date endOfTodayEpoch() {
		final Calendar todayEnd = Calendar.getInstance();
		CalendarUtils.setEndOfDay(todayEnd);

		return CalendarUtils.epochDate(todayEnd);
	}

	public static void mergeDateTime(final Calendar dest, final Date dateValue, final Date timeValue) {

		// c only splits the inputs into fields in the default zone; each part is applied only when
		// its argument is non-null, so a null leaves that half of dest as it was.
		final Calendar c = Calendar.getInstance();

		if (dateValue!=null) {
			c.setTime(dateValue);
			dest.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
		}

		if (timeValue!=null) {
			c.setTime(timeValue);
			dest.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
			dest.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
			dest.set(Calendar.SECOND, c.get(Calendar.SECOND));
			dest.set(Calendar.MILLISECOND, c.get(Calendar.MILLISECOND));
		}
	}

	private static final long MILLIS_PER_DAY = 86400000L;

	private static final int EPOCH_YEAR = 1970,
			EPOCH_MONTH = Calendar.JANUARY,
			EPOCH_DATE = 1;
}
