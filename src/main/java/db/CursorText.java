package db;

import android.database.Cursor;

import java.math.BigDecimal;

/**
 * Text of a cursor cell: real numbers in plain notation without trailing zeros, anything else as
 * the cursor gives it.
 */
public final class CursorText {

	private CursorText() {
	}

	public static String getString(Cursor cursor, int column) {
		if (cursor.getType(column) == Cursor.FIELD_TYPE_FLOAT) {
			final double value = cursor.getDouble(column);
			if (!Double.isNaN(value) && !Double.isInfinite(value)) {
				final String text = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
				return text;
			}
		}
		return cursor.getString(column);
	}
}
