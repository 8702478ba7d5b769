package data;

import android.content.Context;
import android.content.res.Resources;

/**
 * Finds the display label of a table column: the string column_&lt;table&gt;_&lt;column&gt;.
 */
public final class DataResolver {

	private final Resources resources;
	private final String packageName;

	public DataResolver(Context context) {
		this(context.getResources(), context.getPackageName());
	}

	public DataResolver(Resources resources, String packageName) {
		this.resources = resources;
		this.packageName = packageName;
	}

	/**
	 * @return the label, or null when the column has none
	 */
	public String resolve(String table, String column) {
		if (table == null || column == null) return null;
		final int id = resources.getIdentifier("column_" + table + "_" + column, "string", packageName);
		return id != 0 ? resources.getString(id) : null;
	}
}
