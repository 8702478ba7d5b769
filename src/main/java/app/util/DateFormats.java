/*
 * Supplies day and month names from app resources, date patterns from the platform DateFormat
 * styles, and formatting and parsing with SimpleDateFormat. The plain variants fix Locale.US,
 * while the WithLocale variants take a locale and fall back to the default when it is null.
 * reformatDate chains parsing against several candidate formats into formatting with one output
 * format.
 */
package app.util;

import android.content.res.Resources;

import com.mayer.esale2.R;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateFormats {

	/**
	 * Expects Calendar day constants, Sunday 1 to Saturday 7, not ISO numbering; any other value
	 * throws IllegalArgumentException.
	 */
	public static String dayOfWeekName(final Resources resources, final int localizedDayOfWeek) {

		switch (localizedDayOfWeek) {
		case Calendar.SUNDAY: return resources.getString(R.string.day_sunday);
		case Calendar.MONDAY: return resources.getString(R.string.day_monday);
		case Calendar.TUESDAY: return resources.getString(R.string.day_tuesday);
		case Calendar.WEDNESDAY: return resources.getString(R.string.day_wednesday);
		case Calendar.THURSDAY: return resources.getString(R.string.day_thursday);
		case Calendar.FRIDAY: return resources.getString(R.string.day_friday);
		case Calendar.SATURDAY: return resources.getString(R.string.day_saturday);
		default: throw new IllegalArgumentException("Unknown day of week: "+
				localizedDayOfWeek);
		}
	}

	/**
	 * Months are the zero-based Calendar constants, January 0 to December 11; anything else
	 * throws.
	 */
	public static String monthName(final Resources resources, final int month) {

		switch (month) {
		case Calendar.JANUARY: return resources.getString(R.string.month_january);
		case Calendar.FEBRUARY: return resources.getString(R.string.month_february);
		case Calendar.MARCH: return resources.getString(R.string.month_march);
		case Calendar.APRIL: return resources.getString(R.string.month_april);
		case Calendar.MAY: return resources.getString(R.string.month_may);
		case Calendar.JUNE: return resources.getString(R.string.month_june);
		case Calendar.JULY: return resources.getString(R.string.month_july);
		case Calendar.AUGUST: return resources.getString(R.string.month_august);
		case Calendar.SEPTEMBER: return resources.getString(R.string.month_september);
		case Calendar.OCTOBER: return resources.getString(R.string.month_october);
		case Calendar.NOVEMBER: return resources.getString(R.string.month_november);
		case Calendar.DECEMBER: return resources.getString(R.string.month_december);
		default: throw new IllegalArgumentException("Unknown month number: "+month);
		}
	}

	/**
	 * format is a DateFormat style such as DateFormat.SHORT; the cast throws ClassCastException if
	 * the platform returns another DateFormat subclass.
	 */
	public static String datePattern(final Locale locale, final int format) {
		return ((SimpleDateFormat) DateFormat.getDateInstance(format, locale)).toPattern();
	}

	public static String dateTimePattern(final Locale locale, final int dateFormat, final int timeFormat) {
		return ((SimpleDateFormat) DateFormat.getDateTimeInstance(dateFormat, timeFormat, locale)).toPattern();
	}

	public static String formatDate(final Date date, final String format) {
		return formatDateWithLocale(Locale.US, date, format);
	}

	public static String formatDateWithLocale(final Locale locale, final Date date,
			final String format) {

		// A null format is a caller error and throws, while a null date counts as absent and gives
		// null; a new SimpleDateFormat is built on each call.
		if (format==null)
			throw new IllegalArgumentException("Format is null");

		if (date==null)
			return null;

		return new SimpleDateFormat(format, locale!=null? locale : Locale.getDefault())
				.format(date);
	}

	public static String reformatDate(final String source, final String destinationFormat,
			final String...sourceFormats) {
		return reformatDateWithLocale(Locale.US, source, destinationFormat, sourceFormats);
	}

	public static String reformatDateWithLocale(final Locale locale, final String source,
			final String destinationFormat, final String...sourceFormats) {
		// If no source format matches, date is null and so the result is null too.
		final Date date = parseDateWithLocale(locale, source, sourceFormats);

		return formatDateWithLocale(locale, date, destinationFormat);
	}

	/**
	 * Parsuje podaną datę korzystając z lokalizacji Locale.US oraz zadanych formatowań daty.
	 * @param date Data do sparsowania
	 * @param formats Lista formatów do wypróbowania.
	 * @return Zwraca obiekt Date jeśli parsowanie zakończyło się pomyślnie. Null jeśli żaden format nie
	 * zadziałał.
	 */
	public static Date parseDate(final String date, final String...formats) {
		return parseDateWithLocale(Locale.US, date, formats);
	}

	/**
	 * Parsuje podaną datę korzystając z zadanych formatowań daty.
	 * @param date Data do sparsowania
	 * @param formats Lista formatów do wypróbowania.
	 * @return Zwraca obiekt Date jeśli parsowanie zakończyło się pomyślnie. Null jeśli żaden format nie
	 * zadziałał.
	 */
	public static Date parseDateWithLocale(final Locale locale, final String date,
			final String...formats) {

		if (formats==null)
			throw new IllegalArgumentException("Formats is null");

		if (date==null)
			return null;

		// One formatter and one ParsePosition are reused across all formats. Non-lenient mode
		// rejects out-of-range fields such as month 13 instead of rolling them over.
		final ParsePosition parsePos = new ParsePosition(0);
		final SimpleDateFormat dateFormat = new SimpleDateFormat("",
			locale!=null? locale : Locale.getDefault());
		Date result;

		dateFormat.setLenient(false);
		for (final String format : formats) {

			if (format!=null) {
				dateFormat.applyPattern(format);
				result = dateFormat.parse(date, parsePos);

				// A match only has to consume a prefix, because text after the parsed part is not
				// checked, so "2020-01-05xyz" matches "yyyy-MM-dd". Null entries are skipped and
				// the first matching pattern wins, so order matters when patterns overlap.
				if (result!=null && parsePos.getIndex()>0)
				return result;

				// On failure the position goes back to 0, so the next pattern starts at the
				// beginning of the text.
				parsePos.setIndex(0);
			}
		}

		return null;
	}
}
