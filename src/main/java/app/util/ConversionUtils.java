/*
 * Conversions between text and values: hex text to bytes and back, parsing that returns a default
 * instead of throwing, formatting of decimal degrees as degrees, minutes and seconds, and plain
 * text for BigDecimal. The parse helpers share one rule: null or empty input and
 * NumberFormatException both give the default, and the OrZero variants delegate with 0.
 */
package app.util;

import java.math.BigDecimal;
import java.util.Formatter;
import java.util.Locale;

public final class ConversionUtils {

	public static byte[] hexToBytes(final CharSequence s) {

		if (s == null) return null;

		// An odd number of digits gets a leading zero
		final CharSequence hex = s.length()%2!=0? "0"+s : s;
		final int sl = hex.length();
		final byte[] bytes = new byte[sl/2];

		// Each pair of digits becomes one byte, with the high digit shifted left four bits; "1F"
		// gives 0x1F, and "ABC" is read as "0ABC", giving 0x0A and 0xBC.
		for(int i=0; i<sl; i+=2)
			bytes[i/2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character
					.digit(hex.charAt(i + 1), 16));

		return bytes;
	}

	public static double parseDoubleOrZero(final CharSequence value) {
		return parseDoubleOrDefault(value, 0.0d);
	}

	public static int parseIntOrZero(final CharSequence value) {
		return parseIntOrDefault(value, 0);
	}

	public static String toStringOrNull(final CharSequence charSequence) {
		return charSequence!=null? charSequence.toString() : null;
	}

	public static int parseIntOrDefault(final CharSequence value, final int defaultVal) {

		if (value==null || value.length()==0)
			return defaultVal;

		try {
			return Integer.parseInt(toStringOrNull(value));
		} catch (final NumberFormatException e) {
			return defaultVal;
		}
	}

	public static long parseLongOrDefault(final CharSequence value, final long defaultVal) {

		if (value==null || value.length()==0)
			return defaultVal;

		try {
			return Long.parseLong(toStringOrNull(value));
		} catch (final NumberFormatException e) {
			return defaultVal;
		}
	}

	public static double parseDoubleOrDefault(final CharSequence value, final double defaultVal) {

		if (value==null || value.length()==0)
			return defaultVal;

		try {
			return Double.parseDouble(toStringOrNull(value));
		} catch (final NumberFormatException e) {
			return defaultVal;
		}
	}

	public static String formatCoordinate(final Locale locale, final double angle, final boolean lat) {

		final boolean negative = angle<0.0;
		final double value = negative? -angle : angle;
		final char ending = negative?
				lat? 'S' : 'W' : lat? 'N' : 'E';
		// For -12.5125 with lat true: value 12.5125, degrees 12, minutes 30.75, minutesInt 30 and
		// seconds 45.0, printed as 12°30′45.0″ then a no-break space and S; the locale decides the
		// decimal separator.
		final double degress = Math.floor(value),
				minutes = (value-degress)*60.0,
				minutesInt = Math.floor(minutes);

		return String.format(locale,"%d\u00B0%d\u2032%.1f\u2033\u00A0%c",
				(int) degress, (int) minutesInt, (minutes-minutesInt)*60, ending);
	}

	public static String formatLatLon(final Locale locale, final double latitude,
			final double longitude) {
		return formatCoordinate(locale, latitude, true)+" "+formatCoordinate(locale, longitude, false);
	}

	public static String toPlainString2(final BigDecimal value) {
		if (value==null)
			return null;

		// Zero is returned as "0" directly instead of going through stripTrailingZeros; other
		// values lose trailing zeros, so 12.500 gives "12.5" and 1E+2 gives "100".
		return value.compareTo(BigDecimal.ZERO)!=0? value.stripTrailingZeros().toPlainString()
				: "0";
	}

	public static String bytesToHex(final byte[] bytes) {

		if (bytes==null)
			return null;

		final StringBuilder builder = new StringBuilder(2*bytes.length);
		final Formatter formatter = new Formatter(builder, Locale.US);

		// Masking with 0xFF makes negative bytes print as two digits, so -1 gives "FF"; Locale.US
		// keeps the digits ASCII.
		for (final byte byt : bytes)
			formatter.format("%02X", byt & 0xFF);
		formatter.close();

		return builder.toString();
	}
}
