/*
 * Content provider backed by the single SQLite table reminders in reminders.db. A URI matcher
 * tells the collection URI apart from an item URI that ends in a numeric id. query, update and
 * delete turn an item URI into an extra _id condition placed ahead of the caller's selection and
 * arguments. insert ignores the URI it is given and returns the new row's item URI, or null when
 * the insert fails.
 */
package content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Content provider for reminders (RemindersContract.remindersUri): the reminder index shared by
 * all company databases, one row per plan entry with a reminder.
 */
public final class RemindersProvider extends ContentProvider {
	private static final int REMINDERS = 1;
	private static final int REMINDER_ID = 2;

	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI("com.mayer.esale2.reminders", "reminders", REMINDERS);
		// The # wildcard matches digits only, so reminders/12 is an item and reminders/abc matches
		// nothing.
		matcher.addURI("com.mayer.esale2.reminders", "reminders/#", REMINDER_ID);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// The helper opens or creates the database lazily, on the first getReadableDatabase or
		// getWritableDatabase call, and onCreate builds the table then.
		helper = new SQLiteOpenHelper(getContext(), "reminders.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, database TEXT, agenda_uid INTEGER, task_id TEXT, message TEXT, trigger INTEGER, priority INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** An item URI narrows the selection to its row. */
	private static String where(Uri uri, String selection) {
		if (matcher.match(uri) != REMINDER_ID) return selection;
		// The caller's selection is wrapped in parentheses so that an OR inside it stays bound to
		// the id: "a = ? OR b = ?" becomes "_id = ? AND (a = ? OR b = ?)".
		return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (matcher.match(uri) != REMINDER_ID) return selectionArgs;
		// The id argument goes first to fill the leading _id placeholder: reminders/12 with the
		// arguments {x} gives {12, x}.
		String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
		args[0] = String.valueOf(ContentUris.parseId(uri));
		if (selectionArgs != null) System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query("reminders", projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert("reminders", null, values);
		// SQLiteDatabase.insert returns -1 on failure, which is turned into null here.
		return id < 0 ? null : ContentUris.withAppendedId(RemindersContract.remindersUri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete("reminders", where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update("reminders", values, where(uri, selection), whereArgs(uri, selectionArgs));
	}
}
