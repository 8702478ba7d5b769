/*
 * Turns a filter on one column into an SQL condition. buildCondition chooses by mode: -1 places
 * the expression inside an IN or NOT IN list, 0 builds a GLOB pattern from escaped text or an
 * equality with a quoted string, and any other mode parses the expression as a number and compares
 * with an operator. equals and hashCode leave labelResId out, while the Parcel carries all six
 * fields in declaration order.
 */
package data;

import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A filter on one column of a list. mode -1 tests membership in a comma separated list; mode 0
 * compares text (type 0 starts with, 1 contains, 2 ends with, 3 exactly); mode 1 compares
 * numbers (type 0 =, 1 !=, 2 &gt;, 3 &gt;=, 4 &lt;, 5 &lt;=).
 */
public final class FilterSpec implements Parcelable {

	public String tableName;
	public String column;
	public String expression;
	public int type;
	public int mode;
	public int labelResId;

	public FilterSpec() {
	}

	public FilterSpec(String tableName, String column, String expression, int type, int mode) {
		this(tableName, column, expression, type, mode, 0);
	}

	public FilterSpec(String tableName, String column, String expression, int type, int mode, int labelResId) {
		this.tableName = tableName;
		this.column = column;
		this.expression = expression;
		this.type = type;
		this.mode = mode;
		this.labelResId = labelResId;
	}

	/**
	 * Escapes text for a quoted GLOB pattern: quotes are doubled and the wildcard characters are
	 * matched literally.
	 */
	public static String escape(CharSequence text) {
		// The extra 8 leaves room for the characters that escaping adds.
		final StringBuilder sb = new StringBuilder(text.length() + 8);
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			switch (c) {
				// A quote is doubled, so O'Neil becomes O''Neil inside the quoted pattern.
				case '\'': sb.append("''"); break;
				case '*':
				case '?':
				// Each wildcard is wrapped in a one-character class, so 50* becomes 50[*] and
				// matches a literal star.
				case '[': sb.append('[').append(c).append(']'); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	/**
	 * @return the SQL condition of this filter
	 */
	public String buildCondition() {
		if (mode == -1) {
			// Type 0 gives IN and any other type gives NOT IN; a null expression yields an empty
			// list, "()".
			return column + (type == 0 ? " IN (" : " NOT IN (") + (expression != null ? expression : "") + ")";
		}
		if (mode == 0) {
			// With mode 0 and a null expression, the condition is IS NULL whatever the type.
			if (expression == null) return column + " IS NULL";
			final String text = escape(expression);
			switch (type) {
				// Example: expression ab with type 0 gives column GLOB 'ab*'.
				case 0: return column + " GLOB '" + text + "*'";
				case 1: return column + " GLOB '*" + text + "*'";
				case 2: return column + " GLOB '*" + text + "'";
				// Type 3 and any other type use SQLite string quoting on the raw expression
				// instead of the GLOB escape, since = has no wildcards.
				default: return column + " = " + DatabaseUtils.sqlEscapeString(expression);
			}
		}
		double value;
		try {
			// An empty or unparsable expression compares against 0.
			value = TextUtils.isEmpty(expression) ? 0.0 : Double.parseDouble(expression.trim());
		} catch (NumberFormatException e) {
			value = 0.0;
		}
		// Whole values print without a fraction: 5.0 becomes 5, while 2.5 stays 2.5.
		final String number = value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
		switch (type) {
			case 1: return column + " != " + number;
			case 2: return column + " > " + number;
			case 3: return column + " >= " + number;
			case 4: return column + " < " + number;
			case 5: return column + " <= " + number;
			// Type 0 and any unknown type compare with =.
			default: return column + " = " + number;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof FilterSpec)) return false;
		final FilterSpec f = (FilterSpec) o;
		return type == f.type && mode == f.mode && TextUtils.equals(tableName, f.tableName)
			&& TextUtils.equals(column, f.column) && TextUtils.equals(expression, f.expression);
	}

	@Override
	public int hashCode() {
		// It hashes a subset of the fields that equals compares, so equal specs hash alike.
		return (column != null ? column.hashCode() : 0) * 31 + type * 7 + mode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(tableName);
		dest.writeString(column);
		dest.writeString(expression);
		dest.writeInt(type);
		dest.writeInt(mode);
		dest.writeInt(labelResId);
	}

	protected FilterSpec(Parcel in) {
		tableName = in.readString();
		column = in.readString();
		expression = in.readString();
		type = in.readInt();
		mode = in.readInt();
		labelResId = in.readInt();
	}

	public static final Creator<FilterSpec> CREATOR = new Creator<FilterSpec>() {
		@Override
		public FilterSpec createFromParcel(Parcel in) {
			return new FilterSpec(in);
		}

		@Override
		public FilterSpec[] newArray(int size) {
			return new FilterSpec[size];
		}
	};
}
