/*
 * Formats numbers to strings in a fixed locale, reusing one Formatter and one StringBuilder across
 * calls. Every printf-style path clears the buffer and then formats into it, so each call returns
 * only its own output. formatDouble uses "%.Nf" for a non-negative precision and a DecimalFormat
 * for a negative one. formatBytes scales a byte count into binary or decimal units.
 */
package app.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Formatter;
import java.util.Locale;

public final class NumberFormatter {

	private Formatter formatter;

	private DecimalFormat decimalFormat;

	private Locale locale;

	/**
	 * Shared by formatter and every format call. toString returns whatever the last call wrote.
	 */
	private StringBuilder buffer;

	public String format(String fmt, Object... args) {
		return format(locale, fmt, args);
	}

	public NumberFormatter() {
		this(Locale.US);
	}

	@Override
	public String toString() {
		return formatter.toString();
	}

	public NumberFormatter(Locale locale) {
		this.locale = locale;
		this.buffer = new StringBuilder(60);
		this.formatter = new Formatter(buffer, this.locale);
		this.decimalFormat = new DecimalFormat("0", new DecimalFormatSymbols(this.locale));
		this.decimalFormat.setMaximumFractionDigits(340); // DecimalFormat.DOUBLE_FRACTION_DIGITS
	}

	/**
	 * The locale given here applies to this call only. The Formatter's own locale stays the one
	 * set in the constructor.
	 */
	public String format(Locale locale, String fmt, Object... args) {
		// The formatter writes into the shared buffer, so clear it first
		buffer.setLength(0);
		return formatter.format(locale, fmt, args).toString();
	}

	public String formatDouble(double d) {
		return formatDouble(locale, d, 2);
	}

	public String formatDouble(double d, int precision) {
		return formatDouble(locale, d, precision);
	}

	public String formatDouble(Locale locale, double d, int precision) {
		// A negative precision prints every significant digit without padding, so 1.5 gives "1.5"
		// and 2.0 gives "2". The cached DecimalFormat is reused only when the locale equals the
		// instance's own.
		if(precision < 0) {
			DecimalFormat decimalFormat;
			if(this.locale.equals(locale)) {
				decimalFormat = this.decimalFormat;
			} else {
				decimalFormat = new DecimalFormat("0", new DecimalFormatSymbols(locale));
				decimalFormat.setMaximumFractionDigits(340); // DecimalFormat.DOUBLE_FRACTION_DIGITS
			}
			return decimalFormat.format(d);
		}
		// For example, precision 2 turns 3.14159 into "3.14", with the locale's decimal separator.
		return format(locale, "%." + precision + "f", d);
	}

	public String formatDecimal(BigDecimal b) {
		return formatDecimal(locale, b, 2);
	}

	public String formatDecimal(BigDecimal b, int precision) {
		return formatDecimal(locale, b, precision);
	}

	public String formatDecimal(Locale locale, BigDecimal b, int precision) {
		// The value goes through doubleValue(), so it is formatted exactly like the equivalent
		// double.
		return formatDouble(locale, b.doubleValue(), precision);
	}

	public String formatBytes(long bytes) {
		return formatBytes(bytes, true);
	}

	public String formatBytes(long bytes, boolean binaryCalculation) {
		final String units[];
		int unit;
		if(binaryCalculation) {
			units = new String[]{"B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB", "ZiB", "YiB"};
			unit = 1024;
		} else {
			units = new String[]{"B", "kB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"};
			unit = 1000;
		}
		double bytesLeftOver = bytes;
		int index = 0;
		// The comparison is strictly greater, so exactly 1024 binary bytes stays "1024 B". 1536
		// binary gives 1.5 at index 1, shown as "1.50 KiB". Negative counts never scale.
		while(bytesLeftOver > unit && index < units.length) {
			bytesLeftOver /= unit;
			index++;
		}
		// Unscaled bytes are shown without decimals, and scaled values with two.
		return format(locale, index == 0 ? "%.0f %s" : "%.2f %s", bytesLeftOver, units[index]);
	}
}
