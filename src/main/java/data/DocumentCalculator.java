package data;

import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

import content.ProfileSettings;

/**
 * Gives a document its number and id from the konfig counters and templates. A template
 * (sz&lt;type&gt;, else szablon, else "%T/%N/%r/%A") expands %T to the type prefix, %N to the
 * number, %r to the year, %A to the agent id (akwid) and %S to the type's series (sr&lt;type&gt;);
 * %X only marks an enabled type and expands to nothing.
 */
public final class DocumentCalculator {

	private final AppDatabase database;
	private final ProfileSettings settings;
	private final Resources resources;

	public DocumentCalculator(AppDatabase database, ProfileSettings settings, Resources resources) {
		this.database = database;
		this.settings = settings;
		this.resources = resources;
	}

	public void calculate(Document2 document) {
		calculate(document, false);
	}

	/**
	 * @param price true to recalculate the document totals as well
	 */
	public void calculate(Document2 document, boolean price) {
		final DocumentType type = document.type.getBaseType();
		Cursor cursor = null;
		String template = null, series = null, agent = null;
		int number = 1;
		try {
			cursor = database.rawQuery("SELECT nr" + type + ", sz" + type + ", sr" + type +
				", szablon, akwid FROM konfig");
			if (cursor.moveToNext()) {
				number = cursor.isNull(0) ? 1 : cursor.getInt(0);
				template = cursor.isNull(1) ? cursor.getString(3) : cursor.getString(1);
				series = cursor.getString(2);
				agent = cursor.getString(4);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		if (TextUtils.isEmpty(template))
			template = "%T/%N/%r/%A";
		final String prefix = type.getPrefix(resources);
		document.number = Math.max(number, 1);
		document.id = template.replace("%X", "")
			.replace("%T", prefix != null ? prefix : type.toString())
			.replace("%N", String.valueOf(document.number))
			.replace("%r", new SimpleDateFormat("yyyy", Locale.US).format(document.created))
			.replace("%A", agent != null ? agent : "")
			.replace("%S", series != null ? series : "");
		if (price) {
			document.recalculate(settings);
		}
	}
}
