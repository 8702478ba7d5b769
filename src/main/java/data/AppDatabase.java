package data;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.AppApplication;

import content.ProfileSettings;
import content.SettingsStore;

import db.CursorText;
import db.StatementBinder;

import encoding.Charsets;

import app.files.TextTokenizer;

import app.util.CalendarUtils;
import app.util.ConversionUtils;
import app.util.DateFormats;
import app.util.FileLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Implements DatabaseErrorHandler so the instance itself can be passed to
 * SQLiteDatabase.openDatabase and receive corruption callbacks for the file it opens.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class AppDatabase implements android.database.DatabaseErrorHandler {
	/**
	 * Stored in the file's user_version. openPath compares the stored value with this one and runs
	 * createSchema, upgrade or downgrade when they differ. Raising it needs a matching case in
	 * upgrade for the previous value, otherwise the migration loop never advances past that step.
	 */
	private static final int DATABASE_VERSION = 8;

	/**
	 * Receives notifications about changes in the database.
	 */
	public interface ChangeListener {
		/**
		 * @param table changed table or null if the whole database changed
		 * @param rowIds changed rows or null
		 * @param isSource true if this listener is the originator of the change
		 */
		void onChanged(final String table, final long[] rowIds, boolean isSource);

		/**
		 * @return true if the listener wants to be notified about its own changes
		 */
		boolean isInterested();
	}

	//d [SQL DATABASE]------------------------------------------------------------------------------
	private static AppDatabase instance;
	/**
	 * Null while no database is open. openPath assigns it only after the new connection is
	 * configured and its schema is at DATABASE_VERSION, so a failed open leaves the previous
	 * connection in place.
	 */
	private SQLiteDatabase database;
	/**
	 * Holds only the file name, not the full path, and is null for an in-memory database.
	 * isDefaultDatabase compares it with "default.dat".
	 */
	private String databaseName;

	//d [MISC]--------------------------------------------------------------------------------------
	private Handler mainHandler;
	/**
	 * openPath and createSchema do not use this handler directly; onCorruption logs first and then
	 * passes the corrupted database to it.
	 */
	private DatabaseErrorHandler errorHandler;
	/**
	 * Duplicates are kept out by addChangeListener's contains check. notifyListeners walks the
	 * list in registration order.
	 */
	private ArrayList<ChangeListener> listeners = new ArrayList<>(6);


	//d [CONSTRUCTORS]------------------------------------------------------------------------------
	private AppDatabase() {
		// Bound to the main looper so that notifyListeners can compare it with the calling
		// thread's looper and repost work from background threads.
		mainHandler = new Handler(Looper.getMainLooper());
		// The platform default handler deletes the database file when SQLite reports corruption.
		errorHandler = new DefaultDatabaseErrorHandler();
	}

	//d [METHODS: Static]---------------------------------------------------------------------------
	protected static void configure(SQLiteDatabase g) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			g.setForeignKeyConstraintsEnabled(true);
		} else {
			g.enableWriteAheadLogging();
			g.execSQL("PRAGMA foreign_keys = 1");
		}
		// SQLite applies a new page size only to a database that has no content yet, or when it is
		// rebuilt by VACUUM.
		g.execSQL("PRAGMA page_size = 4096");
		// A negative cache_size is read by SQLite as a size in KiB, so -2000 asks for roughly 2000
		// KiB of page cache per connection rather than 2000 pages.
		g.execSQL("PRAGMA cache_size = -2000");
		DatabaseUtils.longForQuery(g, "PRAGMA journal_size_limit = 0", null);
	}

	/**
	 * Throws for any version higher than the current one. openPath calls this inside its
	 * transaction, so the exception rolls the transaction back, is caught as a RuntimeException,
	 * closes the new connection and is rethrown to the caller.
	 */
	protected static void downgrade(SQLiteDatabase g, int current, int version) {
		throw new UnsupportedOperationException("Can't downgrade database from version " +
				current + " to " + version);
	}

	/**
	 * Runs for a brand-new file, whose user_version is 0. The order matters because views,
	 * triggers and indexes refer to tables that must already exist when their scripts execute.
	 */
	protected static void createSchema(SQLiteDatabase g) {
		executeScript(g, "database/tables.sql");
		executeScript(g, "database/views.sql");
		executeScript(g, "database/triggers.sql");
		executeScript(g, "database/indexes.sql");
	}

	/**
	 * Hook called on a freshly opened database before it becomes the current one.
	 */
	protected static void prepareSchema(SQLiteDatabase g) {}


	/**
	 * Each switch case moves the schema exactly one step, from migration to migration + 1. For
	 * example, a stored version of 5 runs cases 5, 6 and 7 and stops at 8. Everything runs inside
	 * the transaction opened by openPath, so any failing statement leaves the file at its old
	 * version.
	 */
	protected static void upgrade(SQLiteDatabase g, int current, int version) {
		// Starts from the version read from the file, which openPath has already checked is above
		// 0 and below DATABASE_VERSION.
		int migration = current;

		while (migration < version) {
			switch (migration) {
			case 1:
				// IF EXISTS lets this step succeed even on a file where the trigger was never
				// created.
				g.execSQL("DROP TRIGGER IF EXISTS thistoria_ext");
				migration++;
				break;
			case 2:
				g.execSQL("DROP VIEW IF EXISTS pozycje_ext");
				migration++;
				break;
			case 3:
				// Step 3 adds three tables and several columns. The ON CONFLICT REPLACE DEFAULT
				// clauses make SQLite substitute the default whenever NULL is written to those NOT
				// NULL columns.
				g.execSQL("CREATE TABLE IF NOT EXISTS zadania (_id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK, id TEXT UNIQUE NOT NULL ON CONFLICT ROLLBACK, idklienta TEXT, nazwa TEXT, opis TEXT, kategoria TEXT, lokalizacja TEXT, datarozpoczecia TEXT, godzinarozpoczecia TEXT, datazakonczenia TEXT, godzinazakonczenia TEXT, czynnosc INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0, parametry TEXT, priorytet INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0, cykl INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0, czestotliwosc INTEGER, numermiesiaca INTEGER, numerdnia INTEGER, czestotliwoscdniatygodnia INTEGER, dnitygodnia INTEGER, przypomienie INTEGER, nowe BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0)");
				g.execSQL("CREATE TABLE IF NOT EXISTS plan (_id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK, idzadania TEXT NOT NULL ON CONFLICT ROLLBACK, datarozpoczecia TEXT, datazakonczenia TEXT, datawykonania TEXT, dataprzypomnienia TEXT, status INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT -1, uwagi TEXT, UNIQUE(idzadania, datarozpoczecia, datazakonczenia) ON CONFLICT IGNORE)");
				g.execSQL("CREATE TABLE IF NOT EXISTS kaucje (idklienta TEXT NOT NULL ON CONFLICT ROLLBACK, idtowaru TEXT NOT NULL ON CONFLICT ROLLBACK, ilosc REAL NOT NULL ON CONFLICT REPLACE DEFAULT 0, PRIMARY KEY (idklienta, idtowaru))");
				g.execSQL("ALTER TABLE towary ADD COLUMN cenak REAL");
				g.execSQL("ALTER TABLE pozycje ADD COLUMN vatstawka REAL NOT NULL ON CONFLICT REPLACE DEFAULT -1");
				g.execSQL("ALTER TABLE pozycje ADD COLUMN jm TEXT");
				// Copies the VAT rate and unit from the matching towary row, joined on
				// towary.rowid = pozycje.uidtowaru. For a position with no matching product, the
				// subquery yields NULL, and the NOT NULL ON CONFLICT REPLACE rule stores -1 in
				// vatstawka instead.
				g.execSQL("UPDATE pozycje SET vatstawka = (SELECT towary.vatstawka FROM towary WHERE towary.rowid = pozycje.uidtowaru)");
				g.execSQL("UPDATE pozycje SET jm = (SELECT towary.jm FROM towary WHERE towary.rowid = pozycje.uidtowaru)");
				// New numbering counters start at 1. resetNumbering and saveDocument later write
				// these nr columns by document type.
				g.execSQL("ALTER TABLE konfig ADD COLUMN nrpo INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1");
				g.execSQL("ALTER TABLE konfig ADD COLUMN nrwo INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1");
				g.execSQL("ALTER TABLE konfig ADD COLUMN srpo TEXT");
				g.execSQL("ALTER TABLE konfig ADD COLUMN srwo TEXT");
				g.execSQL("ALTER TABLE konfig ADD COLUMN szpo TEXT");
				g.execSQL("ALTER TABLE konfig ADD COLUMN szwo TEXT");
				migration++;
				break;
			case 4:
				g.execSQL("ALTER TABLE dokumenty ADD COLUMN idnabywcy TEXT");
				g.execSQL("ALTER TABLE dokumenty ADD COLUMN idadresu TEXT");
				g.execSQL("ALTER TABLE klienci ADD COLUMN numerdomu TEXT");
				g.execSQL("ALTER TABLE klienci ADD COLUMN numerlokalu TEXT");
				g.execSQL("ALTER TABLE klienci ADD COLUMN wojewodztwo TEXT");
				g.execSQL("ALTER TABLE klienci ADD COLUMN powiat TEXT");
				g.execSQL("ALTER TABLE klienci ADD COLUMN gmina TEXT");
				g.execSQL("ALTER TABLE klienci ADD COLUMN poczta TEXT");
				g.execSQL("ALTER TABLE klienci ADD COLUMN kraj TEXT");
				g.execSQL("ALTER TABLE klienci ADD COLUMN idnabywcy TEXT");
				// findAddressById looks up adresy rows by their text id, and findAddresses reads
				// the rows with typ 0 for a client.
				g.execSQL("CREATE TABLE IF NOT EXISTS adresy (_id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK, id TEXT UNIQUE NOT NULL ON CONFLICT ROLLBACK, idklienta TEXT NOT NULL ON CONFLICT ROLLBACK, typ INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0, nazwa TEXT, adres TEXT, numerdomu TEXT, numerlokalu TEXT, kod TEXT, miejscowosc TEXT, wojewodztwo TEXT, powiat TEXT, gmina TEXT, poczta TEXT, kraj TEXT)");
				migration++;
				break;
			case 5:
				g.execSQL("ALTER TABLE kaucje ADD COLUMN cena REAL");
				g.execSQL("ALTER TABLE kaucje ADD COLUMN datawydania TEXT");
				g.execSQL("ALTER TABLE kaucje ADD COLUMN uwagi TEXT");
				g.execSQL("ALTER TABLE klienci ADD COLUMN uwagi TEXT");
				g.execSQL("ALTER TABLE towary ADD COLUMN opis TEXT");
				g.execSQL("ALTER TABLE towary ADD COLUMN uwagi TEXT");
				g.execSQL("ALTER TABLE rozrachunki ADD COLUMN uwagi TEXT");
				g.execSQL("ALTER TABLE rozliczenia ADD COLUMN opis TEXT");
				g.execSQL("ALTER TABLE historia ADD COLUMN opis TEXT");
				g.execSQL("ALTER TABLE historia ADD COLUMN uwagi TEXT");
				migration++;
				break;
			case 6:
				// Both columns point at dokumenty._id with cascading delete and update. With
				// foreign keys enabled in configure, removing either linked document removes the
				// link row. A repeated pair hits UNIQUE ... ON CONFLICT ROLLBACK and aborts the
				// whole transaction.
				g.execSQL("CREATE TABLE IF NOT EXISTS dokumenty_powiazania (uiddokumentu INTEGER NOT NULL ON CONFLICT ROLLBACK, uidpowiazania INTEGER NOT NULL ON CONFLICT ROLLBACK, FOREIGN KEY (uiddokumentu) REFERENCES dokumenty (_id) ON DELETE CASCADE ON UPDATE CASCADE, FOREIGN KEY (uidpowiazania) REFERENCES dokumenty (_id) ON DELETE CASCADE ON UPDATE CASCADE, UNIQUE(uiddokumentu, uidpowiazania) ON CONFLICT ROLLBACK)");
				// A view cannot be altered in place, so it is dropped and created again with its
				// new definition.
				g.execSQL("DROP VIEW IF EXISTS dokumenty_ext");
				// The recreated view leaves out documents with any bit of mask 13 set in flagi,
				// and documents that appear as the linked side of a dokumenty_powiazania row.
				g.execSQL("CREATE VIEW dokumenty_ext AS SELECT dokumenty.id AS id, CASE dokumenty.typ WHEN 'KPS' THEN 'KP' WHEN 'KWS' THEN 'KW' ELSE dokumenty.typ END AS typ, dokumenty.numer AS numer, dokumenty.idplatnika AS idplatnika, dokumenty.idklienta AS idklienta, podmioty.skrot AS skrotklienta, ifnull(podmioty.nazwa1, trim(dokumenty.idklienta, '\u00ff')) AS nazwaklienta, dokumenty.idakwizytora AS idakwizytora, strftime('%Y.%m.%d', dokumenty.utworzony) AS datawyst, dokumenty.typplat AS typplat, dokumenty.dniplat AS dniplat, dokumenty.typreal AS typreal, dokumenty.dnireal AS dnireal, dokumenty.rabat AS rabat, dokumenty.netto AS netto, dokumenty.vat AS vat, ifnull(dokumenty.brutto, dokumenty.kasa) AS brutto, NULL AS rabatnetto, NULL AS rabatbrutto, NULL AS uidroz, NULL AS idroz, NULL AS typroz, NULL AS numerroz, CASE WHEN dokumenty.typ == 'PR' AND dokumenty.flagi & 2 THEN 'F' ELSE dokumenty.kodwiz END AS kodwiz, dokumenty.licznik AS licznik, dokumenty.komentarz AS komentarz, strftime('%Y.%m.%d %H:%M:%S', dokumenty.utworzony) AS czasstart, strftime('%Y.%m.%d %H:%M:%S', dokumenty.zatwierdzony) AS czasstop, dokumenty.marza AS marza, dokumenty.odbrutta AS odbrutta, dokumenty.gpsszerokosc AS gpsszerokosc, dokumenty.gpsdlugosc AS gpsdlugosc, strftime('%Y.%m.%d', dokumenty.gpsczasutc) AS gpsdata, time(dokumenty.gpsczasutc) AS gpsczas, idnabywcy AS idnabywcy, idadresu AS idadresu FROM dokumenty LEFT JOIN podmioty ON (dokumenty.idklienta = podmioty.id) AND (dokumenty.oidpodmiotu = podmioty.oid) WHERE (dokumenty.flagi & 13) = 0 AND (_id NOT IN (SELECT uidpowiazania FROM dokumenty_powiazania)) ORDER BY dokumenty.utworzony");
				migration++;
				break;
			case 7:
				// The view is rebuilt so that product groups appear as objects too: towary rows
				// get oid 1 and each non-null grupa value gets oid 0. UNION ALL keeps one group
				// row per product, so a group shared by several products appears several times.
				g.execSQL("DROP VIEW IF EXISTS obiekty");
				g.execSQL("CREATE VIEW obiekty AS SELECT\t1 AS oid, id AS id, skrot AS skrot, nazwa AS nazwa, opak AS opak FROM towary UNION ALL SELECT 0 AS oid, grupa AS id, grupa AS skrot, grupa AS nazwa, 1 AS opak FROM towary WHERE grupa IS NOT NULL");
				// The three new promocje columns are listed in the trigger below and read back by
				// findPromotions, so the trigger must be recreated after they exist.
				g.execSQL("ALTER TABLE promocje ADD COLUMN ogranicz INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0");
				g.execSQL("ALTER TABLE promocje ADD COLUMN typogranicz INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0");
				g.execSQL("ALTER TABLE promocje ADD COLUMN iloscopak BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0");
				g.execSQL("DROP TRIGGER IF EXISTS tpromocje_ext");
				// Inserts into the promocje_ext view are redirected to promocje. Dots in dates
				// become dashes, and iloscopak becomes 1 only for the text 'true' in any letter
				// case, otherwise 0. importTable writes through this path because it targets the
				// table's _ext view.
				g.execSQL("CREATE TRIGGER IF NOT EXISTS tpromocje_ext INSTEAD OF INSERT ON promocje_ext BEGIN INSERT INTO promocje VALUES (NEW.id,NEW.nazwa,NEW.typ,replace(NEW.datarozpoczecia, '.', '-'),replace(NEW.datazakonczenia, '.', '-'),NEW.ogranicz,NEW.typogranicz,CASE lower(NEW.iloscopak) WHEN 'true' THEN 1 ELSE 0 END); END");
				g.execSQL("DROP VIEW IF EXISTS promocje_ext");
				// Mirror of the trigger for reads: stored dashed dates are formatted back as
				// yyyy.MM.dd, which is what exportTable writes out.
				g.execSQL("CREATE VIEW promocje_ext AS SELECT\tid,\tnazwa, typ,\tstrftime('%Y.%m.%d', datarozpoczecia) AS datarozpoczecia, strftime('%Y.%m.%d', datazakonczenia) AS datazakonczenia,\togranicz, typogranicz, iloscopak FROM promocje");
				migration++;
				break;
			}
		}
		// Views, triggers and indexes are rerun from assets after every upgrade, while tables.sql
		// is not. This means these scripts run on a file that already holds such objects.
		executeScript(g, "database/views.sql");
		executeScript(g, "database/triggers.sql");
		executeScript(g, "database/indexes.sql");
	}


	/**
	 * Adds up the non-overlapping, case-sensitive matches of every non-empty word in source. For
	 * example, with source "CASE a END CASE" and words BEGIN and CASE, the result is 0 + 2 = 2. A
	 * null or empty word list gives 0.
	 */
	private static int countOccurrences(CharSequence source, CharSequence... what) {
		if (what == null || what.length == 0) return 0;

		int startIndex, occurrences = 0;
		for (CharSequence word : what) {
			if (word == null || word.length() == 0)
				continue;

			// Starting at minus the word length makes the first search begin at index 0. Each
			// later search begins right after the previous match, so matches never overlap.
			startIndex = 0 - word.length();
			do {
				startIndex = TextUtils.indexOf(source, word, startIndex + word.length());
				if (startIndex == -1)
					break;

				occurrences++;
			} while (true);
		}
		return occurrences;
	}

	/**
	 * Splits an asset script into statements and runs them one by one. Tabs and line breaks are
	 * dropped, not replaced with spaces, so script tokens need spaces between them. A ';' ends a
	 * statement only when the BEGIN and CASE count matches the END and COMMIT count. For "BEGIN
	 * INSERT ...; END;", the first ';' sees 1 against 0 and is kept as text, and the second sees 1
	 * against 1 and runs the whole trigger.
	 */
	private static void executeScript(SQLiteDatabase db, String name) {
		BufferedReader input = null;
		final StringBuilder sql = new StringBuilder(600);
		int c;

		try {
			input = new BufferedReader(new InputStreamReader(
				AppApplication.getInstance().getAssets().open(name), Charsets.SCRIPTS));
			while ((c = input.read()) != -1) {
				// tabs and line breaks are skipped
				if (c == 9 || c == 10 || c == 13)
					continue;

				if (c == 59 /* ; */) {
					// An empty buffer means two semicolons in a row or a leading ';', so there is
					// nothing to run.
					if (sql.length() <= 0) continue;
					// execute only when all BEGIN/CASE blocks are closed
					if (countOccurrences(sql, "BEGIN", "CASE") ==
						countOccurrences(sql, "END", "COMMIT")) {

						// The terminating ';' itself is never appended; the buffer is cleared so
						// the next statement starts fresh.
						db.execSQL(sql.toString());
						sql.setLength(0);
						continue;
					}
				}
				sql.append((char)c);
			}
			// Handles text after the last ';'. It runs only if its blocks are balanced; an
			// unbalanced remainder is not executed.
			if (sql.length() > 0) {
				if (countOccurrences(sql, "BEGIN", "CASE") ==
					countOccurrences(sql, "END", "COMMIT")) {

					db.execSQL(sql.toString());
					sql.setLength(0);
				}
			}
		} catch (IOException e) {
			// A read failure is only logged, so createSchema or upgrade goes on to the next
			// script. SQL errors from execSQL are not caught here and propagate to openPath.
			e.printStackTrace();
			FileLogger.logError(e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException ignored) { }
			}
		}
	}

	//d [METHODS: Getting data]---------------------------------------------------------------------
	public static AppDatabase getInstance() {
		// Created on first call. Every later call returns the same object, so the open connection
		// and the listener list are shared across the whole app.
		if (instance == null)
			instance = new AppDatabase();

		return instance;
	}

	/**
	 * Runs an unfiltered query only to learn the column names; the cursor is closed without
	 * reading rows. It then builds "UPDATE t SET a = ?, b = ?" with no WHERE clause. A view with
	 * columns x and y gives "UPDATE konfig_ext SET x = ?, y = ?", and the placeholders are filled
	 * in column order.
	 */
	private String buildUpdateSql(String table) {
		final StringBuilder script;
		final Cursor cursor;
		final String[] names;

		// get names of columns
		cursor = database.query(table, null, null, null, null, null, null);
		try {
			names = cursor.getColumnNames();
		} finally {
			cursor.close();
		}
		script = new StringBuilder(60);
		script.append("UPDATE ").append(table).append(" SET ");

		for (int i = 0; i < names.length; i++) {
			if (i != 0) script.append(", ");
			script.append(names[i]).append(" = ?");
		}
		return script.toString();
	}

	/**
	 * A columns value of 0 yields "INSERT INTO t DEFAULT VALUES". A negative value yields one
	 * placeholder per column of the table. A positive value caps the count, so a 5-column table
	 * with columns = 3 gives "INSERT INTO t VALUES (?, ?, ?)".
	 */
	private String buildInsertSql(String table, int columns) {
		final StringBuilder script;
		final Cursor cursor;
		int count = 0;

		// get number of columns
		cursor = database.query(table, null, null, null, null, null, null);
		try {
			count = cursor.getColumnCount();
		} finally {
			cursor.close();
		}
		script = new StringBuilder(60);
		script.append("INSERT INTO ").append(table);

		if (columns != 0) {
			script.append(" VALUES (");
			// Math.min keeps the statement from having more placeholders than the table has
			// columns.
			if (columns > 0) count = Math.min(count, columns);

			for (int i = 0; i < count; i++) {
				if (i != 0) script.append(", ");
				script.append('?');
			}
			script.append(')');
		} else {
			script.append(" DEFAULT VALUES");
		}
		return script.toString();
	}

	public String getColumnType(String table, String column) {
		if (TextUtils.isEmpty(table))
			throw new IllegalArgumentException("Table is null or empty");

		if (TextUtils.isEmpty(column))
			return null;

		Cursor cursor = null;
		String result = null;

		try {
			cursor = rawQuery(String.format("PRAGMA table_info(%s)", table), new String[0]);
			while (cursor.moveToNext()) {
				if (!column.equalsIgnoreCase(cursor.getString(1)))
					continue;

				result = cursor.getString(2);
				break;
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		// If cannot determine column type, get the runtime type of the first value
		if (result == null || result.length() == 0) {
			// View columns computed from expressions can have an empty declared type, so the
			// fallback reads typeof() of the first row's value. For an empty table, queryString
			// returns null.
			result = queryString("SELECT typeof(" + column + ") FROM " + table + " LIMIT 1", new Object[0]);
		}
		return result;
	}

	public int countColumns(String table) {
		ensureOpen();

		Cursor cursor = null;
		try {
			cursor = database.query(table, null, null, null, null, null, null);
			return cursor.getColumnCount();
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Returns an empty list instead of throwing when closed, which lets isAttached answer false in
	 * that state.
	 */
	public ArrayList<String> listDatabases() {
		if (!isOpen())
			return new ArrayList<>(0);

		Cursor cursor = null;
		try {
			// database_list has one row per schema, with the alias in column 1: main, temp when
			// present, and each attached alias.
			cursor = rawQuery("PRAGMA database_list", new String[0]);
			ArrayList<String> result = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				result.add(cursor.getString(1));
			}
			return result;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * The schema prefix lets this check main, temp or an attached alias. A value of 0 or 1 from
	 * count(*) > 0 goes through existsQuery.
	 */
	public boolean tableExists(String database, String table) {
		return existsQuery("SELECT count(*) > 0 FROM " + database +
			".sqlite_master WHERE type = 'table' AND name = ?", new Object[] {table});
	}

	/**
	 * An exact, case-sensitive match against the aliases listed by SQLite; attach and detach use
	 * it both before and after running their statements.
	 */
	public boolean isAttached(String alias) {
		return listDatabases().contains(alias);
	}

	public String getDatabasePath() {
		// Reports the path of the open connection. An in-memory database reports ":memory:", which
		// openPath uses to spot a repeated open.
		return database != null ? database.getPath() : null;
	}

	/**
	 * Checks if a specific set of columns can be queried without syntax errors.
	 * <br>
	 *
	 * @param table
	 * @param columns
	 * @throws IllegalArgumentException
	 */
	public boolean canQueryColumns(String table, String columns) {
		// The whole columns string becomes one projection entry, so it can hold several
		// comma-separated expressions. The WHERE clause "0" matches nothing, but SQLite still has
		// to compile every expression.
		ensureOpen();
		if (TextUtils.isEmpty(table))
			throw new IllegalArgumentException("Table is null or empty");

		if (TextUtils.isEmpty(columns))
			throw new IllegalArgumentException("Columns is null or empty");

		Cursor cursor = null;
		try {
			cursor = database.query(table, new String[] {columns}, "0", null, null, null, null);
			// Android cursors run their query lazily, so moving to the first row forces
			// compilation and brings out any SQLiteException here.
			cursor.moveToFirst(); // initialize cursor
		} catch (SQLiteException ignored) {
			ignored.printStackTrace();
			return false;
		} finally {
			if (cursor != null) cursor.close();
		}
		return true;
	}

	public String getDatabaseName() {
		return database != null ? databaseName : null;
	}

	public boolean isDefaultDatabase() {
		return database != null && "default.dat".equals(databaseName);
	}

	/**
	 * Gets the SQLite version available on the device.<br>
	 *
	 * @return The SQLite engine version or null if the query returned no row.
	 */
	public static String getSqliteVersion() {
		// Works on a throwaway in-memory database, so the answer does not depend on whether the
		// app's own database is open.
		SQLiteDatabase db = null;
		Cursor query = null;
		String version = null;

		try {
			db = SQLiteDatabase.create(null);
			query = db.rawQuery("SELECT sqlite_version()", null);
			if (query.moveToNext()) {
				version = query.getString(0);
			}
			return version;
		} finally {
			if (query != null) query.close();
			if (db != null) db.close();
		}
	}

	/**
	 * Returns null when no row has that rowid. Otherwise it returns whatever DocumentType.parse
	 * gives for the typ text with a null second argument.
	 */
	public DocumentType findDocumentType(long uid) {
		DocumentType result = null;
		Cursor cursor = null;
		try {
			// The rowid is a long placed directly into the SQL text, so no bound parameters are
			// needed.
			cursor = rawQuery("SELECT typ FROM dokumenty WHERE rowid = " + uid, new String[0]);
			if (cursor.moveToNext()) {
				result = DocumentType.parse(cursor.getString(0), null);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	/**
	 * Returns null when the rowid matches nothing. If rows match, only the first is read, and the
	 * Merchandise constructor takes its fields from the cursor's current row.
	 */
	public Merchandise findMerchandise(long uid) {
		Merchandise result = null;
		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT * FROM towary WHERE rowid = " + uid, new String[0]);
			if (cursor.moveToNext()) {
				result = new Merchandise(cursor);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	/**
	 * Same rowid lookup against klienci. Client reads the row through the cursor, so the column
	 * layout of klienci must match what that constructor expects.
	 */
	public Client findClient(long uid) {
		Client result = null;
		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT * FROM klienci WHERE rowid = " + uid, new String[0]);
			if (cursor.moveToNext()) {
				result = new Client(cursor);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	/**
	 * Reads a zadania row into the CalendarEvent that saveTask and scheduleTask work with.
	 */
	public CalendarEvent findTask(long uid) {
		CalendarEvent result = null;
		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT * FROM zadania WHERE rowid = " + uid, new String[0]);
			if (cursor.moveToNext()) {
				result = new CalendarEvent(cursor);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	/**
	 * Reads a plan row, the table that scheduleTask fills and saveAgenda writes, into a Task.
	 */
	public Task findAgendaEntry(long uid) {
		Task result = null;
		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT * FROM plan WHERE rowid = " + uid, new String[0]);
			if (cursor.moveToNext()) {
				result = new Task(cursor);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	/**
	 * deleteDocument starts from this lookup; items, payments and links are not loaded here and
	 * need the separate load calls.
	 */
	public Document2 findDocument(long uid) {
		Document2 result = null;
		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT * FROM dokumenty WHERE rowid = " + uid, new String[0]);
			if (cursor.moveToNext()) {
				result = new Document2(cursor);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	/**
	 * Reads through the pozycje_list view, not the pozycje table. An unknown document gives an
	 * empty list, never null.
	 */
	public ArrayList<DocumentItem> findDocumentItems(long documentUid) {
		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT * FROM pozycje_list WHERE uiddokumentu = " + documentUid, new String[0]);
			ArrayList<DocumentItem> results = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				results.add(new DocumentItem(cursor));
			}
			return results;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Reads a rozrachunki row; saveDocument inserts such rows and deleteDocument may remove them.
	 */
	public Invoice findReceivable(long uid) {
		Invoice result = null;
		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT * FROM rozrachunki WHERE rowid = " + uid, new String[0]);
			if (cursor.moveToNext()) {
				result = new Invoice(cursor);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	/**
	 * Unlike the neighbouring lookups, this one matches _id on a view, because views have no rowid
	 * of their own.
	 */
	public LocationRecord findDocumentHistory(long uid) {
		LocationRecord result = null;
		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT * FROM historia_dokumenty_list WHERE _id = " + uid, new String[0]);
			if (cursor.moveToNext()) {
				result = new LocationRecord(cursor);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	/**
	 * Reads a magazyny row into a Contractor.
	 */
	public Contractor findWarehouse(long uid) {
		Contractor result = null;
		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT * FROM magazyny WHERE rowid = " + uid, new String[0]);
			if (cursor.moveToNext()) {
				result = new Contractor(cursor);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	/**
	 * The first column of the first row is read as text and handed to
	 * ConversionUtils.parseDoubleOrZero; when the query returns no rows it receives null.
	 */
	public double queryDouble(CharSequence sql, Object... args) {
		return ConversionUtils.parseDoubleOrZero(queryString(sql, args));
	}

	/**
	 * A plain narrowing cast keeps only the low 32 bits, so a result of 4294967297 (2^32 + 1)
	 * comes back as 1.
	 */
	public int queryInt(CharSequence sql, Object... args) {
		return (int) queryLong(sql, args);
	}

	/**
	 * Runs a one-value query and returns the first column of the first row. A query that returns
	 * no rows raises SQLiteDoneException, which becomes 0. A null args array binds nothing.
	 */
	public long queryLong(CharSequence sql, Object... args) {
		SQLiteStatement statement = null;
		try {
			statement = compileStatement(sql);
			if (args != null) {
				int i = 0; final int length = args.length;
				while (i < length) {
					// i + 1 is evaluated before args[i++] increments i, so args[0] binds to
					// parameter 1, args[1] to parameter 2, and so on.
					DatabaseUtils.bindObjectToProgram(statement, i + 1, args[i++]);
				}
			}
			return statement.simpleQueryForLong();
		} catch (SQLiteDoneException e) {
			return 0L;
		} finally {
			if (statement != null) statement.close();
		}
	}

	/**
	 * Same binding as queryLong, but an empty result gives null instead of 0. getColumnType and
	 * getEnabledTypes rely on that null.
	 */
	public String queryString(CharSequence sql, Object... args) {
		SQLiteStatement statement = null;
		try {
			statement = compileStatement(sql);
			if (args != null) {
				int i = 0; final int length = args.length;
				while (i < length) {
					DatabaseUtils.bindObjectToProgram(statement, i + 1, args[i++]);
				}
			}
			return statement.simpleQueryForString();
		} catch (SQLiteDoneException e) {
			return null;
		} finally {
			if (statement != null) statement.close();
		}
	}

	/**
	 * Written for "count(*) > 0" queries, which return 0 or 1. A query with no row also counts as
	 * false.
	 */
	public boolean existsQuery(CharSequence sql, Object... args) {
		return queryLong(sql, args) != 0L;
	}

	/**
	 * A String... call with no arguments passes an empty array, which is what the explicit new
	 * String[0] arguments elsewhere match.
	 */
	public Cursor rawQuery(CharSequence sql, String... args) {
		return rawQuery(sql, null, args);
	}

	/**
	 * The support CancellationSignal is unwrapped to the framework one only when a signal is given
	 * on API 16 or later. Otherwise the query runs without cancellation.
	 */
	public Cursor rawQuery(CharSequence sql, android.support.v4.os.CancellationSignal signal, String... args) {
		ensureOpen();
		if (TextUtils.isEmpty(sql))
			throw new IllegalArgumentException("Sql is null or empty");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && signal != null) {
			return database.rawQuery(sql.toString(), args, (CancellationSignal) signal.getCancellationSignalObject());
		}
		return database.rawQuery(sql.toString(), args);
	}

	/**
	 * Callers own the returned statement and must close it; every use in this class closes it in a
	 * finally block.
	 */
	public SQLiteStatement compileStatement(CharSequence sql) {
		ensureOpen();
		if (TextUtils.isEmpty(sql))
			throw new IllegalArgumentException("Sql is null or empty");

		return database.compileStatement(sql.toString());
	}

	/**
	 * The args go to execSQL as bind arguments. Non-numeric objects such as DocumentType values
	 * are bound as their toString() text, which is how the typ columns get matched.
	 */
	public void execute(CharSequence sql, Object... args) {
		ensureOpen();
		if (TextUtils.isEmpty(sql))
			throw new IllegalArgumentException("Sql is null or empty");

		database.execSQL(sql.toString(), args);
	}

	/**
	 * Rebuilds the database file to give back the space of deleted rows. Must run outside a
	 * transaction.
	 */
	public void vacuum() {
		execute("VACUUM");
	}

	/**
	 * SQLite rebuilds whole files only, so vacuuming the table vacuums the database.
	 */
	public void vacuumTable(String table) {
		// The table argument is not used.
		vacuum();
	}

	/**
	 * Refreshes the statistics the query planner uses.
	 */
	public void optimize() {
		execute("ANALYZE");
	}

	/**
	 * Refills the document's own payments list in place: it is cleared and then loaded. When
	 * getPayments returns null, the method stops without running a query. deleteDocument calls
	 * this before reversing payments.
	 */
	public void loadCashEntries(Document2 g) {
		if (g == null) throw new IllegalArgumentException("Document is null");
		ArrayList<DocumentEntry> items = g.getPayments();
		if (items == null) return;
		items.clear();

		Cursor cursor = null;

		try {
			cursor = rawQuery("SELECT * FROM rozliczenia_list " +
				"WHERE uiddokumentu = " + g.rowId, new String[0]);
			while (cursor.moveToNext()) {
				items.add(new DocumentEntry(cursor));
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	public void loadItems(Document2 g) {
		if (g == null) throw new IllegalArgumentException("Document is null");
		ArrayList<DocumentItem> items = g.getItems();
		if (items == null) return;
		items.clear();

		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT * FROM pozycje_list WHERE uiddokumentu = " + g.rowId, new String[0]);
			while (cursor.moveToNext()) {
				items.add(new DocumentItem(cursor));
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * linkedIds stays null when there are no links. Otherwise the array is sized to the row count,
	 * and each id lands at its cursor position, so three links fill indexes 0 to 2.
	 */
	public void loadLinks(Document2 g) {
		if (g == null) throw new IllegalArgumentException("Document is null");

		Cursor cursor = null;
		g.linkedIds = null;
		try {
			cursor = rawQuery("SELECT uidpowiazania FROM dokumenty_powiazania " +
				"WHERE uiddokumentu = " + g.rowId, new String[0]);
			final int count = cursor.getCount();
			if (count > 0) {
				g.linkedIds = new long[count];
				while (cursor.moveToNext()) {
					g.linkedIds[cursor.getPosition()] = cursor.getLong(0);
				}
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Matches the text id rather than the rowid. The id is bound as a parameter, and a null id
	 * throws before any query runs.
	 */
	public Address2 findAddressById(String id) {
		if (id == null) throw new IllegalArgumentException("Id is null");
		Address2 result = null;
		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT * FROM adresy WHERE id = ?", new String[] {id});
			if (cursor.moveToNext()) {
				result = new Address2(cursor);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	/**
	 * Index 0 always holds null, ahead of the client's typ 0 addresses, so a client with two
	 * addresses yields a three-element list. The capacity count + 1 accounts for that entry.
	 */
	public ArrayList<Address2> findAddresses(String clientId) {
		if (clientId == null) throw new IllegalArgumentException("ClientId is null");
		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT * FROM adresy WHERE idklienta = ? AND typ = 0", new String[] {clientId});
			ArrayList<Address2> results = new ArrayList<Address2>(cursor.getCount() + 1);
			results.add(null);
			while (cursor.moveToNext()) {
				results.add(new Address2(cursor));
			}
			return results;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Only the first konfig row is read, with the column list taken from CompanyInfo, so that list
	 * and the CompanyInfo constructor must stay in step.
	 */
	public CompanyInfo findConfig() {
		CompanyInfo result = null;
		Cursor cursor = null;
		try {
			cursor = rawQuery(String.format("SELECT %s FROM konfig", CompanyInfo.getColumnNames()), new String[0]);
			if (cursor.moveToNext()) {
				result = new CompanyInfo(cursor);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	/**
	 * A null feature returns null, while an unknown feature returns an empty list.
	 */
	public ArrayList<String> getFeatureValues(String feature) {
		if (feature == null) return null;
		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT wartosc FROM cechy_wartosci WHERE idcechy = ?", new String[]{feature});
			ArrayList<String> results = new ArrayList<String>(cursor.getCount());
			while (cursor.moveToNext()) {
				results.add(cursor.getString(0));
			}
			return results;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * where is appended as raw SQL text. COLLATE LOCALIZED, Android's locale-aware collation,
	 * decides both which values count as equal under DISTINCT and, with sort, the order produced
	 * by ORDER BY 1.
	 */
	public ArrayList<String> queryDistinctValues(String table, String column, String where,
												 boolean sort) {
		if (TextUtils.isEmpty(table)) throw new IllegalArgumentException("Table is null or empty");
		if (TextUtils.isEmpty(column)) throw new IllegalArgumentException("Column is null or empty");

		Cursor cursor = null;
		String query = String.format("SELECT DISTINCT %s COLLATE LOCALIZED FROM %s", column, table);

		if (where != null) query += " WHERE " + where;
		if (sort) query += " ORDER BY 1";

		try {
			cursor = rawQuery(query, new String[0]);
			ArrayList<String> result = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				result.add(cursor.getString(0));
			}
			return result;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * When ceny has no rows with ids from -5 to 9, the list is filled with 15 unnamed entries, one
	 * for each id in that range.
	 */
	public ArrayList<ChoiceItem> getPriceLevels() {
		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT id, nazwa FROM ceny WHERE id BETWEEN -5 AND 9 ORDER BY id", new String[0]);
			ArrayList<ChoiceItem> results = new ArrayList<ChoiceItem>(cursor.getCount());
			while (cursor.moveToNext()) {
				results.add(new ChoiceItem(cursor));
			}
			if (results.isEmpty()) {
				int id = -5;
				while (id <= 9) {
					results.add(new ChoiceItem(null, id++));
				}
			}
			return results;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Each step's code is later used by findPromotions to fetch that step's effects and gifts.
	 */
	public ArrayList<Category> findPromotionSteps(String promotion) {
		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT id, idpromocji, typ, wartosc FROM promocje_progi WHERE idpromocji = ?", new String[] {promotion});
			ArrayList<Category> results = new ArrayList<Category>(cursor.getCount());
			while (cursor.moveToNext()) {
				results.add(new Category(cursor));
			}
			return results;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * With a null id, the rows returned are the promotion-level effects, those whose idprogu IS
	 * NULL; otherwise the rows for that one step. LEFT JOIN keeps effects whose object is missing
	 * from obiekty, with NULL name, abbreviation and opak. The join matches typobiektu against the
	 * oid column that the obiekty view produces.
	 */
	public ArrayList<Location2> findPromotionEffects(String promotion, String id) {
		String sql; String[] values;
		if (id != null) {
			sql = new StringBuilder()
				.append("SELECT ")
				.append("promocje_efekty.idpromocji, ")
				.append("promocje_efekty.idprogu, ")
				.append("promocje_efekty.idobiektu, ")
				.append("obiekty.skrot, ")
				.append("obiekty.nazwa, ")
				.append("promocje_efekty.typobiektu, ")
				.append("promocje_efekty.typ, ")
				.append("promocje_efekty.ilosc, ")
				.append("promocje_efekty.wartosc, ")
				.append("promocje_efekty.odbrutto, ")
				.append("obiekty.opak ")
				.append("FROM promocje_efekty ")
				.append("LEFT JOIN obiekty ON (promocje_efekty.idobiektu = obiekty.id AND promocje_efekty.typobiektu = obiekty.oid) ")
				.append("WHERE idpromocji = ? AND idprogu = ?")
				.toString();
			// The order of the bind values follows the placeholders: promotion first, then step
			// id.
			values = new String[] {promotion, id};
		} else {
			sql = new StringBuilder()
				.append("SELECT ")
				.append("promocje_efekty.idpromocji, ")
				.append("promocje_efekty.idprogu, ")
				.append("promocje_efekty.idobiektu, ")
				.append("obiekty.skrot, ")
				.append("obiekty.nazwa, ")
				.append("promocje_efekty.typobiektu, ")
				.append("promocje_efekty.typ, ")
				.append("promocje_efekty.ilosc, ")
				.append("promocje_efekty.wartosc, ")
				.append("promocje_efekty.odbrutto, ")
				.append("obiekty.opak ")
				.append("FROM promocje_efekty ")
				.append("LEFT JOIN obiekty ON (promocje_efekty.idobiektu = obiekty.id AND promocje_efekty.typobiektu = obiekty.oid) ")
				.append("WHERE idpromocji = ? AND idprogu IS NULL")
				.toString();
			values = new String[] {promotion};
		}
		Cursor cursor = null;
		try {
			cursor = rawQuery(sql, values);
			ArrayList<Location2> results = new ArrayList<Location2>(cursor.getCount());
			while (cursor.moveToNext()) {
				results.add(new Location2(cursor));
			}
			return results;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * The same shape as findPromotionEffects, against promocje_gratisy. The selected column order
	 * has to match what the Location2 constructor reads.
	 */
	public ArrayList<Location2> findPromotionGifts(String promotion, String id) {
		String sql; String[] values;
		if (id != null) {
			sql = new StringBuilder()
				.append("SELECT ")
				.append("promocje_gratisy.idpromocji, ")
				.append("promocje_gratisy.idprogu, ")
				.append("promocje_gratisy.idobiektu, ")
				.append("obiekty.skrot, ")
				.append("obiekty.nazwa, ")
				.append("promocje_gratisy.typobiektu, ")
				.append("promocje_gratisy.typ, ")
				.append("promocje_gratisy.ilosc, ")
				.append("promocje_gratisy.wartosc, ")
				.append("promocje_gratisy.odbrutto, ")
				.append("obiekty.opak ")
				.append("FROM promocje_gratisy ")
				.append("LEFT JOIN obiekty ON (promocje_gratisy.idobiektu = obiekty.id AND promocje_gratisy.typobiektu = obiekty.oid) ")
				.append("WHERE idpromocji = ? AND idprogu = ?")
				.toString();
			values = new String[] {promotion, id};
		} else {
			sql = new StringBuilder()
				.append("SELECT ")
				.append("promocje_gratisy.idpromocji, ")
				.append("promocje_gratisy.idprogu, ")
				.append("promocje_gratisy.idobiektu, ")
				.append("obiekty.skrot, ")
				.append("obiekty.nazwa, ")
				.append("promocje_gratisy.typobiektu, ")
				.append("promocje_gratisy.typ, ")
				.append("promocje_gratisy.ilosc, ")
				.append("promocje_gratisy.wartosc, ")
				.append("promocje_gratisy.odbrutto, ")
				.append("obiekty.opak ")
				.append("FROM promocje_gratisy ")
				.append("LEFT JOIN obiekty ON (promocje_gratisy.idobiektu = obiekty.id AND promocje_gratisy.typobiektu = obiekty.oid) ")
				.append("WHERE idpromocji = ? AND idprogu IS NULL")
				.toString();
			values = new String[] {promotion};
		}
		Cursor cursor = null;
		try {
			cursor = rawQuery(sql, values);
			ArrayList<Location2> results = new ArrayList<Location2>(cursor.getCount());
			while (cursor.moveToNext()) {
				results.add(new Location2(cursor));
			}
			return results;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Conditions are not split by step; findPromotions loads them for type 1 promotions.
	 */
	public ArrayList<Position> findPromotionConditions(String promotion) {
		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT " +
				"promocje_warunki.idpromocji, " +
				"promocje_warunki.idobiektu, " +
				"obiekty.skrot, " +
				"obiekty.nazwa, " +
				"promocje_warunki.typobiektu, " +
				"promocje_warunki.ilosc, " +
				"obiekty.opak " +
				"FROM promocje_warunki " +
				"LEFT JOIN obiekty ON (promocje_warunki.idobiektu = obiekty.id AND promocje_warunki.typobiektu = obiekty.oid) " +
				"WHERE idpromocji = ?", new String[] {promotion});
			ArrayList<Position> results = new ArrayList<Position>(cursor.getCount());
			while (cursor.moveToNext()) {
				results.add(new Position(cursor));
			}
			return results;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Each sz column holds a template. A NULL column falls back to konfig.szablon, or to
	 * "%T/%N/%r/%A" when that is empty. A type is enabled when its template contains "%X"; for
	 * example, szfk = "%T/%X" enables FK. Returns null when konfig has no row.
	 */
	public HashSet<DocumentType> getEnabledTypes() {
		Cursor cursor = null;
		HashSet<DocumentType> results = null;
		String defaultFields = queryString("SELECT szablon FROM konfig");
		if (TextUtils.isEmpty(defaultFields))
			defaultFields = "%T/%N/%r/%A";

		try {
			cursor = rawQuery("SELECT szza, szfk, szpr, szdd, szdz, szkp, szkw, szmp, szmw, szzp, szin, szli, szwg, szpo, szwo, szwiz FROM konfig");
			if (cursor.moveToNext()) {
				results = new HashSet<>(14);
				for (int i = 0, l = cursor.getColumnCount(); i < l; i++) {
					final String temp;
					if ((temp = cursor.getString(i)) != null ? temp.contains("%X") : defaultFields.contains("%X")) {
						// The type name comes from the column name: dropping the two-character
						// prefix and upper-casing with Locale.US turns "szkp" into "KP". Names
						// that DocumentType.parse does not recognise are skipped.
						final DocumentType type = DocumentType.parse(
							cursor.getColumnName(i).substring(2).toUpperCase(Locale.US), null);

						if (type == null) continue;
						results.add(type);
					}
				}
			}
			return results;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * CodeName.EMPTY always sits at index 0, ahead of the kody_wizyt rows, hence the count + 1
	 * capacity.
	 */
	public ArrayList<CodeName> getVisitCodes() {
		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT kod, opis FROM kody_wizyt", new String[0]);
			ArrayList<CodeName> codes = new ArrayList<>(cursor.getCount() + 1);
			codes.add(CodeName.EMPTY);
			while (cursor.moveToNext()) {
				codes.add(new CodeName(cursor));
			}
			return codes;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Looks a task up by its text id rather than its rowid.
	 */
	public CalendarEvent findTaskById(String id) {
		if (id == null) throw new IllegalArgumentException("Id is null");
		CalendarEvent result = null;
		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT * FROM zadania WHERE id = ?", new String[] {id});
			if (cursor.moveToNext()) {
				result = new CalendarEvent(cursor);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	/**
	 * Looks up a promocje row by id. Unlike findPromotions, it does not load effects, gifts,
	 * conditions or steps.
	 */
	public Document findPromotionById(String id) {
		if (id == null) throw new IllegalArgumentException("Id is null");
		Document result = null;
		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT * FROM promocje WHERE id = ?", new String[] {id});
			if (cursor.moveToNext()) {
				result = new Document(cursor);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	/**
	 * Looks up a klienci row by text id.
	 */
	public Client findClientById(String id) {
		if (id == null) throw new IllegalArgumentException("Id is null");
		Client result = null;
		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT * FROM klienci WHERE id = ?", new String[] {id});
			if (cursor.moveToNext()) {
				result = new Client(cursor);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	/**
	 * Looks up a towary row by text id.
	 */
	public Merchandise findMerchandiseById(String id) {
		if (id == null) throw new IllegalArgumentException("Id is null");
		Merchandise result = null;
		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT * FROM towary WHERE id = ?", new String[] {id});
			if (cursor.moveToNext()) {
				result = new Merchandise(cursor);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	/**
	 * Looks up a magazyny row by text id.
	 */
	public Contractor findWarehouseById(String id) {
		if (id == null) throw new IllegalArgumentException("Id is null");
		Contractor result = null;
		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT * FROM magazyny WHERE id = ?", new String[] {id});
			if (cursor.moveToNext()) {
				result = new Contractor(cursor);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	public boolean hasActiveAgenda() {
		// True when at least one plan row has status 1; the value is passed as a bound parameter.
		return existsQuery("SELECT count(*) > 0 FROM plan WHERE status = ?", new Object[] {1});
	}

	public boolean hasReceivables(String client) {
		if (client == null) return false;
		// A null client returns false without touching the database, so this can be called before
		// the database is open.
		return existsQuery("SELECT count(*) > 0 FROM rozrachunki WHERE idklienta = ?", new Object[] {client});
	}

	public boolean hasHistoryForClient(String client) {
		if (client == null) return false;
		return existsQuery("SELECT count(*) > 0 FROM historia_dokumenty_list WHERE idklienta = ?", new Object[] {client});
	}

	public boolean hasUnsettledDocuments(String database) {
		// A null schema means main. Returns true when some dokumenty row has neither bit of mask 5
		// set in flagi.
		return existsQuery("SELECT count(*) > 0 FROM " + (database != null ? database : "main") + ".dokumenty WHERE (flagi & ?) = 0", new Object[] {5});
	}

	/**
	 * The start bound is date-only text, which sorts before every timestamp of that day. The end
	 * bound carries 23:59:59, so the whole last day falls inside BETWEEN. A 1 to 3 March range
	 * becomes '2024-03-01' to '2024-03-03 23:59:59'.
	 */
	public Payment getSummary(Date from, Date to) {
		final String start = DateFormats.formatDate(from, "yyyy-MM-dd");
		final String end = DateFormats.formatDate(to, "yyyy-MM-dd 23:59:59");
		Cursor cursor = null;
		try {
			// Fourteen aggregate SELECTs, labelled 0 to 13, joined by UNION ALL. Each returns one
			// row even with no matches, and total() gives 0.0 rather than NULL. ?1 and ?2 are
			// reused by number, so two arguments cover every range. Rows 4, 6, 9, 10 and 13
			// subtract the opposite types: FK netto 100 and DZ netto 30 give a row 4 netto of 70.
			cursor = rawQuery("SELECT 0, count(*), round(total(netto), 2), round(total(brutto), 2), round(total(kasa), 2) FROM repozytorium WHERE typ = 'FK' AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 1, count(*), round(total(netto), 2), round(total(brutto), 2), round(total(kasa), 2) FROM repozytorium WHERE typ = 'PR' AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 2, count(*), round(total(netto), 2), round(total(brutto), 2), NULL FROM repozytorium WHERE typ = 'DD' AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 3, count(*), round(total(netto), 2), round(total(brutto), 2), NULL FROM repozytorium WHERE typ = 'DZ' AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 4, NULL, round(total(CASE typ WHEN 'DZ' THEN -netto ELSE netto END), 2), round(total(CASE typ WHEN 'DZ' THEN -brutto ELSE brutto END), 2), round(total(CASE typ WHEN 'DZ' THEN -kasa ELSE kasa END), 2) FROM repozytorium WHERE typ IN ('FK','PR','DD','DZ') AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 5, count(*), round(total(netto), 2), round(total(brutto), 2), NULL FROM repozytorium WHERE typ = 'ZA' AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 6, NULL, round(total(CASE typ WHEN 'DZ' THEN -netto ELSE netto END), 2), round(total(CASE typ WHEN 'DZ' THEN -brutto ELSE brutto END), 2), NULL FROM repozytorium WHERE typ IN ('FK','PR','DD','DZ','ZA') AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 7, count(*), NULL, NULL, round(total(kasa), 2) FROM repozytorium WHERE typ IN ('KP','KPS') AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 8, count(*), NULL, NULL, round(total(kasa), 2) FROM repozytorium WHERE typ IN ('KW','KWS') AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 9, NULL, NULL, NULL, round(total(CASE typ WHEN 'KW' THEN -kasa WHEN 'KWS' THEN -kasa ELSE kasa END), 2) FROM repozytorium WHERE typ IN ('KP','KPS','KW','KWS') AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 10, NULL, NULL, NULL, round(total(CASE typ WHEN 'KW' THEN -kasa WHEN 'KWS' THEN -kasa ELSE kasa END), 2) FROM repozytorium WHERE typ IN ('FK','PR','KP','KPS','KW','KWS') AND kasa != 0 AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 11, count(*), round(total(netto), 2), round(total(brutto), 2), NULL FROM repozytorium WHERE typ = 'MP' AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 12, count(*), round(total(netto), 2), round(total(brutto), 2), NULL FROM repozytorium WHERE typ = 'MW' AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 13, NULL, round(total(CASE typ WHEN 'MW' THEN -netto ELSE netto END), 2), round(total(CASE typ WHEN 'MW' THEN -brutto ELSE brutto END), 2), NULL FROM repozytorium WHERE typ IN ('MP','MW') AND utworzony BETWEEN ?1 AND ?2",
				new String[] {start, end});
			final Payment summary = new Payment(from, to);
			final ArrayList<ReportRow> rows = summary.getRows();
			while (cursor.moveToNext()) {
				// Rows are added in query order, which puts the numeric label in column 0 at list
				// positions 0 to 13.
				rows.add(new ReportRow(cursor, from, to));
			}
			return summary;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Joins four discount tables with UNION ALL, each tagged in its last column with a scope name.
	 * Each branch matches the specific id or group, or a NULL wildcard; when the client or
	 * merchandise lacks that attribute, only wildcard rows match. SELECT * under UNION ALL
	 * requires the four tables to have the same column count.
	 */
	public ArrayList<RouteItem> findDiscounts(Client client, Merchandise merchandise, boolean sort) {
		if (client == null) throw new IllegalArgumentException("Client is null");
		if (merchandise == null) throw new IllegalArgumentException("Merchandise is null");

		Cursor cursor = null;
		final StringBuilder sql = new StringBuilder(600);
		// The arguments are collected in placeholder order. For a client with only discountId A
		// and merchandise with only group G, the list becomes [A, G, A, G]: one from branch 1, one
		// from branch 2, none from branch 3 and two from branch 4.
		final ArrayList<String> args = new ArrayList<>(8);
		final boolean hasClientDiscount = client.discountId != null;
		final boolean hasClientGroup = client.discountGroup != null;
		final boolean hasMerchandiseDiscount = merchandise.discountId != null;
		final boolean hasMerchandiseGroup = merchandise.discountGroup != null;

		if (hasClientDiscount && hasMerchandiseDiscount) {
			sql.append("SELECT *, 'KT' FROM rabaty WHERE (idrklienta = ? OR idrklienta IS NULL) AND (idrtowaru = ? OR idrtowaru IS NULL)");
			args.add(client.discountId);
			args.add(merchandise.discountId);
		} else if (hasClientDiscount) {
			sql.append("SELECT *, 'KT' FROM rabaty WHERE (idrklienta = ? OR idrklienta IS NULL) AND (idrtowaru IS NULL)");
			args.add(client.discountId);
		} else if (hasMerchandiseDiscount) {
			sql.append("SELECT *, 'KT' FROM rabaty WHERE (idrklienta IS NULL) AND (idrtowaru = ? OR idrtowaru IS NULL)");
			args.add(merchandise.discountId);
		} else {
			sql.append("SELECT *, 'KT' FROM rabaty WHERE (idrklienta IS NULL) AND (idrtowaru IS NULL)");
		}
		sql.append(" UNION ALL ");
		if (hasClientGroup && hasMerchandiseGroup) {
			sql.append("SELECT *, 'GKGT' FROM rabaty_gg WHERE (gruparklienta = ? OR gruparklienta IS NULL) AND (grupartowaru = ? OR grupartowaru IS NULL)");
			args.add(client.discountGroup);
			args.add(merchandise.discountGroup);
		} else if (hasClientGroup) {
			sql.append("SELECT *, 'GKGT' FROM rabaty_gg WHERE (gruparklienta = ? OR gruparklienta IS NULL) AND (grupartowaru IS NULL)");
			args.add(client.discountGroup);
		} else if (hasMerchandiseGroup) {
			sql.append("SELECT *, 'GKGT' FROM rabaty_gg WHERE (gruparklienta IS NULL) AND (grupartowaru = ? OR grupartowaru IS NULL)");
			args.add(merchandise.discountGroup);
		} else {
			sql.append("SELECT *, 'GKGT' FROM rabaty_gg WHERE (gruparklienta IS NULL) AND (grupartowaru IS NULL)");
		}
		sql.append(" UNION ALL ");
		if (hasClientGroup && hasMerchandiseDiscount) {
			sql.append("SELECT *, 'GKT' FROM rabaty_gk WHERE (gruparklienta = ? OR gruparklienta IS NULL) AND (idrtowaru = ? OR idrtowaru IS NULL)");
			args.add(client.discountGroup);
			args.add(merchandise.discountId);
		} else if (hasClientGroup) {
			sql.append("SELECT *, 'GKT' FROM rabaty_gk WHERE (gruparklienta = ? OR gruparklienta IS NULL) AND (idrtowaru IS NULL)");
			args.add(client.discountGroup);
		} else if (hasMerchandiseDiscount) {
			sql.append("SELECT *, 'GKT' FROM rabaty_gk WHERE (gruparklienta IS NULL) AND (idrtowaru = ? OR idrtowaru IS NULL)");
			args.add(merchandise.discountId);
		} else {
			sql.append("SELECT *, 'GKT' FROM rabaty_gk WHERE (gruparklienta IS NULL) AND (idrtowaru IS NULL)");
		}
		sql.append(" UNION ALL ");
		if (hasClientDiscount && hasMerchandiseGroup) {
			sql.append("SELECT *, 'KGT' FROM rabaty_gt WHERE (idrklienta = ? OR idrklienta IS NULL) AND (grupartowaru = ? OR grupartowaru IS NULL)");
			args.add(client.discountId);
			args.add(merchandise.discountGroup);
		} else if (hasClientDiscount) {
			sql.append("SELECT *, 'KGT' FROM rabaty_gt WHERE (idrklienta = ? OR idrklienta IS NULL) AND (grupartowaru IS NULL)");
			args.add(client.discountId);
		} else if (hasMerchandiseGroup) {
			sql.append("SELECT *, 'KGT' FROM rabaty_gt WHERE (idrklienta IS NULL) AND (grupartowaru = ? OR grupartowaru IS NULL)");
			args.add(merchandise.discountGroup);
		} else {
			sql.append("SELECT *, 'KGT' FROM rabaty_gt WHERE (idrklienta IS NULL) AND (grupartowaru IS NULL)");
		}

		ArrayList<RouteItem> results;
		try {
			cursor = rawQuery(sql, args.toArray(new String[args.size()]));
			results = new ArrayList<>(cursor.getCount());
			// the last column holds the scope of the discount
			final int scopeColumn = cursor.getColumnCount() - 1;
			while (cursor.moveToNext()) {
				// The scope text must equal a DiscountType.BaseType constant name exactly, or
				// valueOf throws IllegalArgumentException.
				results.add(new RouteItem(cursor, DiscountType.BaseType.valueOf(cursor.getString(scopeColumn))));
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		if (sort) {
			// Sorts by the reverse of RouteItem's natural ordering.
			Collections.sort(results, Collections.reverseOrder());
		}
		return results;
	}

	/**
	 * history.city is bound to the historia.data match, and history.address to idklienta. title
	 * and subtitle, when present, are escaped as SQL literals instead of bound, so the two ?
	 * placeholders stay in that order. With inStockOnly, a quantity of 5 against stock of 3
	 * reports round(min(5, 3), 3) = 3, and out-of-stock products are dropped.
	 */
	public ArrayList<HistoryEntry> findHistoryItems(LocationRecord history, boolean inStockOnly, boolean allEntries) {
		if (history == null) throw new IllegalArgumentException("DocumentHistory is null");
		if (history.address == null) throw new IllegalArgumentException("ClientId is null");

		Cursor cursor = null;
		final StringBuilder sql = new StringBuilder(120);
		try {
			sql.append("SELECT historia.uiddokumentu, ");
			sql.append("historia.iddokumentu, ");
			sql.append("historia.typdokumentu, ");
			sql.append("historia.idtowaru, ");
			sql.append("towary.jm, ");
			sql.append("round(");
			sql.append(inStockOnly ? "min(historia.ilosc, towary.stan)" : "historia.ilosc");
			sql.append(", 3), ");
			sql.append("round(historia.cena, 2), ");
			sql.append("historia.data, ");
			sql.append("historia.opis ");
			sql.append("FROM historia ");
			sql.append("INNER JOIN towary ON historia.idtowaru = towary.id ");
			sql.append("WHERE historia.data = ?");
			if (!TextUtils.isEmpty(history.title)) {
				sql.append(" AND historia.iddokumentu = ");
				DatabaseUtils.appendEscapedSQLString(sql, history.title);
			}
			if (!TextUtils.isEmpty(history.subtitle)) {
				sql.append(" AND historia.typdokumentu = ");
				DatabaseUtils.appendEscapedSQLString(sql, history.subtitle);
			}
			sql.append(" AND historia.idklienta = ?");
			sql.append(" AND historia.ilosc > 0");
			if (inStockOnly) {
				sql.append(" AND towary.stan > 0");
			}
			sql.append(" AND towary.blokada = 0");
			if (!allEntries) {
				// Without allEntries, each product appears once because rows are grouped by
				// idtowaru.
				sql.append(" GROUP BY historia.idtowaru");
			}
			cursor = rawQuery(sql.append(" ORDER BY historia.data DESC, historia.rowid DESC"),
				new String[] {history.city, history.address});
			ArrayList<HistoryEntry> results = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				results.add(new HistoryEntry(cursor));
			}
			return results;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * limit is appended as an integer; SQLite treats a negative LIMIT as no limit. Newest entries
	 * come first, with rowid breaking ties within the same timestamp.
	 */
	public ArrayList<HistoryEntry> findHistoryItems(String clientId, String merchandiseId, int limit) {
		if (clientId == null) throw new IllegalArgumentException("ClientId is null");
		if (merchandiseId == null) throw new IllegalArgumentException("MerchandiseId is null");

		Cursor cursor = null;
		final StringBuilder sql = new StringBuilder(120);
		try {
			cursor = rawQuery(sql.append("SELECT historia.uiddokumentu, ").append("historia.iddokumentu, ")
				.append("historia.typdokumentu, ").append("historia.idtowaru, ").append("towary.jm, ")
				.append("round(historia.ilosc, 3), ").append("round(historia.cena, 2), ").append("historia.data, ")
				.append("historia.opis ").append("FROM historia ")
				.append("INNER JOIN towary ON historia.idtowaru = towary.id ")
				.append("WHERE historia.idklienta = ?").append(" AND historia.idtowaru = ?")
				.append(" AND historia.ilosc > 0").append(" AND towary.blokada = 0 ")
				.append("ORDER BY historia.data DESC, historia.rowid DESC ").append("LIMIT ").append(limit),
				new String[] {clientId, merchandiseId});
			ArrayList<HistoryEntry> results = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				results.add(new HistoryEntry(cursor));
			}
			return results;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * A null array returns null, and an empty one returns an empty list without a query. The ids
	 * are written into the IN list as numbers. No ORDER BY is applied, so results do not follow
	 * the order of rowIds.
	 */
	public ArrayList<HistoryEntry> findHistoryItems(long[] rowIds, boolean inStockOnly) {
		Cursor cursor = null;
		if (rowIds == null) return null;
		if (rowIds.length == 0) return new ArrayList<>();

		final StringBuilder sql = new StringBuilder(120);
		try {
			sql.append("SELECT historia.uiddokumentu, ");
			sql.append("historia.iddokumentu, ");
			sql.append("historia.typdokumentu, ");
			sql.append("historia.idtowaru, ");
			sql.append("towary.jm, ");
			sql.append("round(");
			sql.append(inStockOnly ? "min(historia.ilosc, towary.stan)" : "historia.ilosc");
			sql.append(", 3), ");
			sql.append("round(historia.cena, 2), ");
			sql.append("historia.data, ");
			sql.append("historia.opis ");
			sql.append("FROM historia ");
			sql.append("INNER JOIN towary ON historia.idtowaru = towary.id ");
			sql.append("WHERE historia.rowid IN (");
			for (int i = 0; i < rowIds.length; i++) {
				if (i != 0) sql.append(", ");
				sql.append(rowIds[i]);
			}
			sql.append(") AND historia.ilosc > 0");
			if (inStockOnly) {
				sql.append(" AND towary.stan > 0");
			}
			cursor = rawQuery(sql.append(" AND towary.blokada = 0"), new String[0]);
			ArrayList<HistoryEntry> results = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				results.add(new HistoryEntry(cursor));
			}
			return results;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Lists documents of the same client and type, leaving out those already linked by some other
	 * document. For example, if document 10 links 20 and document 11 links 21, calling this for
	 * rowId 10 excludes 21 but still lists 20.
	 */
	public ArrayList<Category2> findLinkableDocuments(Document2 document, DocumentType type) {
		if (document == null) throw new IllegalArgumentException("Document is null");
		if (document.clientId == null) throw new IllegalArgumentException("Document entityId is null");
		if (type == null) throw new IllegalArgumentException("Type is null");

		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT _id, id, typ, numer FROM dokumenty WHERE idklienta = ? AND typ = ? AND _id NOT IN (SELECT uidpowiazania FROM dokumenty_powiazania WHERE uiddokumentu != "
				+ document.rowId + ") ORDER BY utworzony", new String[] {document.clientId, type.toString()});
			ArrayList<Category2> results = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				results.add(new Category2(cursor));
			}
			return results;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * The document's creation date is bound three times: as the tested value, and as the fallback
	 * for a missing start or end date, so an open-ended bound always passes. Target rows with NULL
	 * idpodmiotu apply to every client; the others match the client id with typpodmiotu 1 or the
	 * group with 0.
	 */
	public ArrayList<Document> findPromotions(Document2 document, Client client) {
		if (document == null) throw new IllegalArgumentException("Document is null");
		if (client == null) throw new IllegalArgumentException("Client is null");

		final String date = DateFormats.formatDate(document.created, "yyyy-MM-dd");
		final ArrayList<String> args = new ArrayList<>(5);
		args.add(date);
		args.add(date);
		args.add(date);
		final StringBuilder sql = new StringBuilder(120);
		sql.append("SELECT id, nazwa, typ, datarozpoczecia, datazakonczenia, ogranicz, typogranicz, iloscopak ");
		sql.append("FROM promocje ");
		sql.append("INNER JOIN promocje_podmioty ON promocje.id = promocje_podmioty.idpromocji ");
		sql.append("WHERE ");
		sql.append("(? BETWEEN ifnull(datarozpoczecia, ?) AND ifnull(datazakonczenia, ?)) AND ");
		sql.append("(promocje_podmioty.idpodmiotu IS NULL");
		// Placeholders are added only for attributes the client has, keeping args in the same
		// order as the ? marks.
		if (client.id != null) {
			sql.append(" OR (promocje_podmioty.idpodmiotu = ? AND promocje_podmioty.typpodmiotu = 1)");
			args.add(client.id);
		}
		if (client.group != null) {
			sql.append(" OR (promocje_podmioty.idpodmiotu = ? AND promocje_podmioty.typpodmiotu = 0)");
			args.add(client.group);
		}
		sql.append(')');

		Cursor cursor = null;
		ArrayList<Document> results;
		try {
			cursor = rawQuery(sql, args.toArray(new String[args.size()]));
			results = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				results.add(new Document(cursor));
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		// type 0 has effects and gifts directly, type 1 has conditions and steps
		for (Document promotion : results) {
			// Sub-items are loaded after the cursor is closed, with separate queries per
			// promotion. A type 1 promotion with three steps costs 2 + 3 × 2 = 8 more queries;
			// other types get nothing loaded.
			if (promotion.type == 0) {
				promotion.setSecondaryItems(findPromotionEffects(promotion.id, null));
				promotion.setTertiaryItems(findPromotionGifts(promotion.id, null));
			} else if (promotion.type == 1) {
				promotion.setPositions(findPromotionConditions(promotion.id));
				final ArrayList<Category> steps = findPromotionSteps(promotion.id);
				if (steps == null) continue;

				promotion.setItems(steps);
				for (Category step : steps) {
					// step.code is the idprogu value that selects this step's effects and gifts.
					step.setPrimaryItems(findPromotionEffects(promotion.id, step.code));
					step.setSecondaryItems(findPromotionGifts(promotion.id, step.code));
				}
			}
		}
		return results;
	}

	//d [METHODS: System]---------------------------------------------------------------------------
	@Override
	public void onCorruption(SQLiteDatabase g) {
		// The path is logged before delegating, because the default handler deletes the corrupted
		// file.
		FileLogger.log("Database corrupted; path = " + g.getPath());
		errorHandler.onCorruption(g);
	}

	//d [METHODS: Opening and closing]--------------------------------------------------------------
	private void ensureOpen() {
		// Every query helper and transaction method calls this first, so using the database while
		// closed throws IllegalStateException rather than a NullPointerException.
		if (!isOpen()) {
			throw new IllegalStateException("Database is closed");
		}
	}

	public boolean isOpen() {
		return database != null && database.isOpen();
	}

	public boolean openPath(String path) {
		return openPath(path, false);
	}

	/**
	 * A null path opens an in-memory database. Reopening the path already open returns true at
	 * once, without comparing readOnly. A new file is prepared fully in a transaction before the
	 * old connection is closed. SQLiteExceptions are logged and give false with the current
	 * database unchanged; other runtime exceptions close the new connection and are rethrown.
	 */
	public boolean openPath(String path, boolean readOnly) {
		if (isOpen()) {
			// --> path == null --> ":memory:"
			if ((path != null ? path : ":memory:").equals(database.getPath()))
				return true;
		}

		SQLiteDatabase temp = null;
		File location = null;

		try {
			if (path != null) {
				final int flags = SQLiteDatabase.CREATE_IF_NECESSARY |
					SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING |
					(readOnly ? SQLiteDatabase.OPEN_READONLY : 0);

				location = new File(path);
				File dir = location.getParentFile();
				if (dir != null) {
					// mkdirs returns false when the folder already exists, so only a missing
					// folder that could not be created ends the open.
					boolean result = dir.mkdirs();
					if (!result && !dir.isDirectory()) {
						return false;
					}
				}
				// Passing this as the error handler routes corruption reports through
				// onCorruption.
				temp = SQLiteDatabase.openDatabase(path, null, flags, this);
			} else {
				temp = SQLiteDatabase.create(null);
			}
			configure(temp);

			// A fresh file has user_version 0, which is the case createSchema handles.
			int oldVersion = temp.getVersion();
			if (oldVersion != DATABASE_VERSION) {
				// A read-only file at another version cannot be migrated. The SQLiteException
				// thrown here is caught below, closes the file and makes the method return false.
				if (temp.isReadOnly()) {
					throw new SQLiteException("Can't upgrade read-only database from version " +
						oldVersion + " to " + DATABASE_VERSION);
				}
				temp.beginTransaction();
				try {
					if (oldVersion == 0) {
						createSchema(temp);
						FileLogger.log("Database created; version = " + DATABASE_VERSION);
					} else if (oldVersion > DATABASE_VERSION) {
						downgrade(temp, oldVersion, DATABASE_VERSION);
					} else {
						upgrade(temp, oldVersion, DATABASE_VERSION);
						FileLogger.log("Database updated; from = " + oldVersion + ", to = " + DATABASE_VERSION);
					}
					// The version is written inside the same transaction, so it changes only if
					// every schema step succeeded.
					temp.setVersion(DATABASE_VERSION);
					temp.setTransactionSuccessful();
				} finally {
					temp.endTransaction();
				}
			}
			if (database != null) {
				// The previous connection is closed only now, after the new one is ready, so a
				// failed open never leaves the app without a database.
				SQLiteDatabase.releaseMemory();
				database.close();
			}
			prepareSchema(temp);
			databaseName = location != null ? location.getName() : null;
			database = temp;
			// A null table notifies listeners that the whole database changed.
			notifyChanged();
			return true;
		} catch (SQLiteException e) {
			e.printStackTrace();
			FileLogger.logError(e);
			if (temp != null) {
				temp.close();
			}
		} catch (RuntimeException e) {
			// temp can never equal database here, because database is reassigned only after the
			// last statement that can throw.
			if (temp != null && temp != database) {
				temp.close();
			}
			throw e;
		}
		return false;
	}

	/**
	 * Resolves the name against the app's private database folder. A null name leads to an
	 * in-memory database.
	 */
	public boolean openAt(Context context, String file) {
		return openPath(file != null ? context.getDatabasePath(file).getPath() : null);
	}

	public boolean openDefault(Context context) {
		// Uses the file name stored in settings, or "default.dat" when none is stored;
		// isDefaultDatabase recognises that name.
		String file = new SettingsStore(context).getDatabase();
		if (file == null || file.length() == 0) {
			file = "default.dat";
		}
		return openAt(context, file);
	}

	public void close() {
		closeDatabase(false);
	}

	/**
	 * With reopen set to true, the only effect is releasing SQLite's memory; the connection stays
	 * open and listeners are not notified.
	 */
	public void closeDatabase(boolean reopen) {
		if (!isOpen()) return;
		SQLiteDatabase.releaseMemory();
		if (!reopen) {
			database.close();
			database = null;
			databaseName = null;
			notifyChanged();
		}
	}

	/**
	 * The path is escaped as an SQL string literal, but the alias is inserted as is. An alias that
	 * is already attached returns true without checking which file it points to. The result is
	 * confirmed by listing the schemas again.
	 */
	public boolean attach(String location, String name) {
		SQLiteStatement statement = null;
		if (location == null) throw new IllegalArgumentException("Path is null");
		if (TextUtils.isEmpty(name)) throw new IllegalArgumentException("Alias is null or empty");
		// main and temp are built-in schemas, so both names are rejected in any letter case.
		if ("main".equalsIgnoreCase(name) || "temp".equalsIgnoreCase(name)) {
			throw new IllegalArgumentException("Main and temp databases cannot be attached or detached");
		}

		if (isAttached(name))
			return true;

		try {
			final StringBuilder text = new StringBuilder(120);
			text.append("ATTACH DATABASE ");
			text.append(DatabaseUtils.sqlEscapeString(location));
			text.append(" AS ");
			text.append(name);
			statement = compileStatement(text);
			statement.execute();
		} finally {
			if (statement != null) statement.close();
		}
		return isAttached(name);
	}

	/**
	 * An alias that is not attached counts as already detached and returns true. The result is
	 * confirmed by listing the schemas again after the statement runs.
	 */
	public boolean detach(String name) {
		SQLiteStatement statement = null;
		if (TextUtils.isEmpty(name)) throw new IllegalArgumentException("Alias is null or empty");
		if ("main".equalsIgnoreCase(name) || "temp".equalsIgnoreCase(name)) {
			throw new IllegalArgumentException("Main and temp databases cannot be attached or detached");
		}

		if (!isAttached(name))
			return true;

		try {
			final StringBuilder text = new StringBuilder(30);
			text.append("DETACH DATABASE ").append(name);
			statement = compileStatement(text);
			statement.execute();
		} finally {
			if (statement != null) statement.close();
		}
		return !isAttached(name);
	}

	//d [METHODS: UI]-------------------------------------------------------------------------------
	public void addChangeListener(ChangeListener listener) {
		// Null and already registered listeners, compared by equals, are ignored, so a listener is
		// never called twice for one change.
		if (listener == null) return;
		if (listeners.contains(listener))
			return;

		listeners.add(listener);
	}

	public void notifyTableChanged(String table) {
		// These helpers pass no source, and listener.equals(null) is false for ordinary listeners,
		// so every listener is called with isSource false.
		notifyListeners(table, null, null);
	}

	public void notifyChanged() {
		notifyListeners(null, null, null);
	}

	public void notifyRowsChanged(String tableName, long[] rowIds) {
		notifyListeners(tableName, rowIds, null);
	}

	/**
	 * On the main thread, listeners are called directly in list order. From any other thread, the
	 * call is packed into a NotifyTask and posted, and it re-enters here on the main thread.
	 * Listeners must not add or remove listeners inside onChanged, since the for-each iterator
	 * over the ArrayList would then throw ConcurrentModificationException.
	 */
	public void notifyListeners(String tableName, long[] rowIds, ChangeListener source) {
		if (mainHandler.getLooper() == Looper.myLooper()) {
			for (ChangeListener listener : listeners) {
				final boolean isSource = listener.equals(source);
				// the source is notified only if it wants its own changes
				if (isSource && !listener.isInterested())
					continue;

				listener.onChanged(tableName, rowIds, isSource);
			}
		} else {
			mainHandler.post(new NotifyTask(tableName, rowIds, source));
		}
	}

	public void removeChangeListener(ChangeListener listener) {
		if (listener == null)
			return;

		// Removes by equals, so an equal but distinct listener object is removed too.
		listeners.remove(listener);
	}

	/**
	 * Holds the arguments from the moment of posting; the rowIds array is the same object that was
	 * passed in, not a copy.
	 */
	private final class NotifyTask implements Runnable {
		//d [DATA]----------------------------------------------------------------------------------
		private final String tableName;
		private final long[] rowIds;
		private final ChangeListener listener;

		//d [CONSTRUCTORS]--------------------------------------------------------------------------
		public NotifyTask(String tableName, long[] rowIds, ChangeListener listener) {
			this.tableName = tableName;
			this.rowIds = rowIds;
			this.listener = listener;
		}

		@Override
		public void run() {
			AppDatabase.this.notifyListeners(tableName, rowIds, listener);
		}
	}

	//d [METHODS: Concurrency]----------------------------------------------------------------------
	/**
	 * Begins a transaction in EXCLUSIVE mode.
	 * <br>
	 * Transactions can be nested.
	 */
	public void beginTransaction() {
		// The default is exclusive mode, which saveDocument, deleteDocument and scheduleTask use.
		beginTransaction(true);
	}

	/**
	 * Begins a transaction.
	 * <br>
	 * Transactions can be nested.
	 *
	 * @param exclusive true to begin an exclusive transaction
	 */
	public void beginTransaction(boolean exclusive) {
		// Nested begin calls stack on Android, and the outermost endTransaction commits only if
		// every level was marked successful.
		ensureOpen();
		if (exclusive) {
			database.beginTransaction();
		} else {
			database.beginTransactionNonExclusive();
		}
	}

	public boolean inTransaction() {
		return database != null && database.inTransaction();
	}

	public void markTransactionSuccessful() {
		ensureOpen();
		// Does nothing outside a transaction. Errors from the platform call, such as marking the
		// same level twice, are printed and not rethrown.
		if (!inTransaction()) return;

		try {
			database.setTransactionSuccessful();
		} catch (IllegalStateException | SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ends a transaction.
	 * <br>
	 * <b>NOTE:</b> Before ending a transaction, {@link #markTransactionSuccessful() markTransactionSuccessful()}
	 * should be called or the whole transaction would be rolled back.
	 */
	public void endTransaction() {
		ensureOpen();
		// Does nothing outside a transaction, and platform errors are only printed. This lets save
		// and delete call it from finally blocks without hiding the exception that caused the
		// unwind.
		if (!inTransaction()) return;

		try {
			database.endTransaction();
		} catch (IllegalStateException | SQLiteException e) {
			e.printStackTrace();
		}
	}

	//d [METHODS: Utility]--------------------------------------------------------------------------
	/**
	 * Resets the numbering of the given document types, or of all types if null.
	 */
	public void resetNumbering(Set<DocumentType> types) {
		// Changes the caller's set: KPS is swapped for KP and KWS for KW, since those pairs share
		// a counter. The set must therefore be mutable. An empty set does nothing, and null resets
		// all 16 counters.
		if (types != null) {
			if (types.isEmpty()) return;
			if (types.remove(DocumentType.KPS))
				types.add(DocumentType.KP);
			if (types.remove(DocumentType.KWS))
				types.add(DocumentType.KW);

			final StringBuilder sql = new StringBuilder(60);
			sql.append("UPDATE konfig SET ");
			Iterator<DocumentType> iterator = types.iterator();
			DocumentType type;
			while (iterator.hasNext()) {
				type = iterator.next();
				sql.append("nr");
				// Column names come from each type's toString, so {FK, KPS} gives "nrFK = 1, nrKP
				// = 1", in the set's iteration order. SQLite matches column names without regard
				// to case.
				sql.append(type);
				sql.append(" = 1");
				if (iterator.hasNext())
					sql.append(", ");
			}
			execute(sql);
		} else {
			execute("UPDATE konfig SET nrza = 1, nrfk = 1, nrpr = 1, nrdd = 1, nrdz = 1, nrmp = 1, nrmw = 1, nrzp = 1, nrli = 1, nrin = 1, nrkp = 1, nrkw = 1, nrwg = 1, nrwiz = 1, nrpo = 1, nrwo = 1");
		}
	}

	public boolean deleteTask(long uid) {
		// The text id is read before the delete because plan rows refer to the task by that id,
		// which is gone once the zadania row is removed. The two deletes do not share a
		// transaction.
		final String id = queryString("SELECT id FROM zadania WHERE rowid = ?", uid);
		if (database.delete("zadania", "rowid = " + uid, null) > 0) {
			database.delete("plan", "idzadania = ?", new String[] {id});
			return true;
		}
		return false;
	}

	public boolean deletePlanEntry(long uid) {
		// Goes straight to the connection without ensureOpen; true means a row was removed.
		return database.delete("plan", "rowid = " + uid, null) > 0;
	}

	public boolean deleteClient(long uid) {
		// Deletes the klienci row by rowid and returns true when a row was removed.
		return database.delete("klienci", "rowid = " + uid, null) > 0;
	}

	/**
	 * Reverses what saveDocument did, with every sign flipped, inside an exclusive transaction.
	 * Items, payments and links are loaded first because the reversal needs them. When the rowid
	 * is unknown, it returns false and the finally block ends the transaction without marking it
	 * successful.
	 */
	public boolean deleteDocument(long uid, ProfileSettings settings) {
		beginTransaction();
		try {
			final Document2 document = findDocument(uid);
			if (document == null) return false;

			if (document.type.isValueType()) {
				loadItems(document);
			}
			if (document.type.isCashType()) {
				loadCashEntries(document);
			}
			loadLinks(document);

			// tabelka repozytorium, wartosci netto i brutto
			if (document.type.hasRepository()) {
				// The DocumentType is bound as its toString text, matching how saveDocument's
				// repository copy stored typ.
				execute("DELETE FROM repozytorium WHERE id = ? AND typ = ?", document.id, document.type);
			}
			// historia zakupow
			if (document.type.isSellingType()) {
				// The timestamp is formatted exactly as in saveDocument's history insert, to the
				// second, so the same rows match.
				execute("DELETE FROM historia WHERE data = ? AND iddokumentu = ? AND typdokumentu = ? AND idklienta = ?", DateFormats.formatDate(document.created, "yyyy-MM-dd HH:mm:ss"), document.id, document.type, document.clientId);
			}

			// rozliczenia dokumentow
			if (document.type.isCashType()) {
				final ArrayList<DocumentEntry> payments = document.getPayments();
				if (payments != null && !payments.isEmpty()) {
					// Undoes the payment on each receivable: KP adds the amount back to dozaplaty
					// and KW subtracts it. If saving a KP of 50 took dozaplaty from 120 to 70,
					// deleting it brings it back to 120. KPS and KWS do not touch rozrachunki.
					if (document.type == DocumentType.KP || document.type == DocumentType.KW) {
						SQLiteStatement statement = null;
						try {
							statement = compileStatement("UPDATE rozrachunki SET dozaplaty = round(dozaplaty + ?, 2) WHERE _id = ?");
							if (document.type == DocumentType.KP) {
								for (DocumentEntry entry : payments) {
									statement.bindDouble(1, entry.amount);
									statement.bindLong(2, entry.recordUid);
									statement.execute();
								}
							} else {
								for (DocumentEntry entry : payments) {
									statement.bindDouble(1, -entry.amount);
									statement.bindLong(2, entry.recordUid);
									statement.execute();
								}
							}
						} finally {
							if (statement != null) statement.close();
						}
					}
					// Restores client debt by the opposite of the change saveDocument made, and
					// skips documents whose client id is wrapped, just as saving does.
					if (!document.isClientIdWrapped()) {
						switch (document.type) {
						case KP:
						case KPS:
							execute("UPDATE klienci SET dlug = round(dlug + ?, 2) WHERE id = ?", document.cash, document.clientId);
							break;
						case KW:
						case KWS:
							execute("UPDATE klienci SET dlug = round(dlug - ?, 2) WHERE id = ?", document.cash, document.clientId);
							break;
						default:
							break;
						}
					}
				}
			}

			// rozrachunki
			if (document.type.isPayableType() && !document.isCashPayment()) {
				final String clientId;
				if (document.payerId != null)
					clientId = document.payerId;
				else
					clientId = document.clientId;
				execute("DELETE FROM rozrachunki WHERE idklienta = ? AND iddokumentu = ? AND typ = ? AND numer = ? AND nowy != 0", clientId, document.id, document.type, document.number);
				// zmiana stanu salda klienta
				execute("UPDATE klienci SET dlug = round(dlug - ?, 2) WHERE id = ?", document.gross, clientId);
			}

			// zmiana stanu towarow
			if (document.type.isValueType() && document.hasItems()) {
				final ArrayList<DocumentItem> items = document.getItems();
				if (items != null && !items.isEmpty()) {
					// IN is excluded because saving it wrote an absolute stock value, which a
					// delta cannot undo. Linked documents are skipped under the same condition
					// that kept saveDocument from changing stock.
					if (document.type.isChangingQuantities(settings) && document.type != DocumentType.IN) {
						if (!document.hasLinkedIds()) {
							SQLiteStatement statement = null;
							try {
								statement = compileStatement("UPDATE towary SET stan = stan + ?, stanogolny = stanogolny + ? WHERE _id = ? AND typ != ?");
								// Parameter 4 stays bound to 1 for every item, so products with
								// typ 1 are never touched.
								statement.bindLong(4, 1L);
								switch (document.type) {
								case ZA:
								case FK:
								case PR:
								case DD:
								case WO:
								case MW:
								case LI:

									// Outgoing types had their quantity subtracted on save, so it
									// is added back: an FK item of 2 that took stan from 10 to 8
									// returns it to 10.
									for (DocumentItem item : items) {
										statement.bindDouble(1, item.quantity);
										statement.bindDouble(2, item.quantity);
										statement.bindLong(3, item.merchandiseUid);
										statement.execute();
									}
									break;
								case DZ:
								case PO:
								case MP:

									for (DocumentItem item : items) {
										statement.bindDouble(1, -item.quantity);
										statement.bindDouble(2, -item.quantity);
										statement.bindLong(3, item.merchandiseUid);
										statement.execute();
									}
									break;
								default:
									break;
								}
							} finally {
								if (statement != null) statement.close();
							}

							// zerowanie rozliczenia z magazynem przy kaucjach
							if (document.type.isDepositType()) {
								try {
									statement = compileStatement("UPDATE kaucje SET ilosc = ilosc + ? WHERE idklienta = ? AND idtowaru = ?");
									statement.bindString(2, document.clientId);

									if (document.type == DocumentType.PO) {
										for (DocumentItem item : items) {
											statement.bindDouble(1, item.quantity);
											statement.bindString(3, item.merchandiseId);
											statement.execute();
										}
									} else if (document.type == DocumentType.WO) {
										for (DocumentItem item : items) {
											statement.bindDouble(1, -item.quantity);
											statement.bindString(3, item.merchandiseId);
											statement.execute();
										}
									}
								} finally {
									if (statement != null) statement.close();
								}
							}
						}
					}
				}
			}

			// usuwanie dokumentu
			execute("DELETE FROM dokumenty WHERE _id = ?", uid);

			// The delete just above removes the dokumenty row last. Because dokumenty_powiazania
			// cascades on delete, links with this document on either side are removed along with
			// it.
			markTransactionSuccessful();
			return true;
		} finally {
			endTransaction();
		}
	}

	/**
	 * createdAt serves as the rowid key. When it is non-zero, that row is updated and the same
	 * value is returned if a row matched, otherwise -1. When it is 0, a row is inserted and the
	 * new rowid is written back into createdAt, so a first call returning 42 makes the next call
	 * update row 42.
	 */
	public long saveClient(Client g) {
		if (g == null) throw new IllegalArgumentException("Client is null");
		SQLiteStatement statement = null;
		String query;

		if (g.createdAt != 0L) {
			query = String.format("UPDATE klienci SET %s WHERE rowid = " + g.createdAt, Client.getUpdateAssignments());
		} else {
			query = String.format("INSERT INTO klienci (%s) VALUES (%s)", Client.getColumnNames(), Client.getPlaceholders());
		}
		long result = -1L;
		try {
			statement = compileStatement(query);
			// StatementBinder wraps the compiled statement, and bindValues fills the placeholders
			// in the order given by getColumnNames or getUpdateAssignments.
			g.bindValues(new StatementBinder(statement));

			if (g.createdAt != 0L) {
				if (statement.executeUpdateDelete() > 0) {
					result = g.createdAt;
				}
			} else {
				result = statement.executeInsert();
				if (result != -1L) {
					g.createdAt = result;
				}
			}
		} finally {
			if (statement != null) statement.close();
		}
		return result;
	}

	/**
	 * Same insert-or-update scheme as saveClient, keyed by g.id. An insert writes the new rowid
	 * back into g.id.
	 */
	public long saveTask(CalendarEvent g) {
		if (g == null) throw new IllegalArgumentException("Task is null");
		SQLiteStatement statement = null;
		String query;

		if (g.id != 0L) {
			query = String.format("UPDATE zadania SET %s WHERE rowid = " + g.id,
					CalendarEvent.getUpdateAssignments());
		} else {
			query = String.format("INSERT INTO zadania (%s) VALUES (%s)",
					CalendarEvent.getColumnNames(), CalendarEvent.getPlaceholders());
		}
		long result = -1L;
		try {
			statement = compileStatement(query);
			g.bindValues(new StatementBinder(statement));

			if (g.id != 0L) {
				if (statement.executeUpdateDelete() > 0) {
					result = g.id;
				}
			} else {
				result = statement.executeInsert();
				if (result != -1L) {
					g.id = result;
				}
			}
		} finally {
			if (statement != null) statement.close();
		}
		return result;
	}

	/**
	 * Same scheme again for plan rows. scheduleTask resets id to 0 before each call so every
	 * occurrence is inserted as a new row.
	 */
	public long saveAgenda(Task g) {
		if (g == null) throw new IllegalArgumentException("Agenda is null");
		SQLiteStatement statement = null;
		String query;

		if (g.id != 0L) {
			query = String.format("UPDATE plan SET %s WHERE rowid = " + g.id,
				Task.getUpdateClause());
		} else {
			query = String.format("INSERT INTO plan (%s) VALUES (%s)",
				Task.getColumnNames(), Task.getPlaceholders());
		}
		long result = -1L;
		try {
			statement = compileStatement(query);
			g.bindValues(new StatementBinder(statement));

			if (g.id != 0L) {
				if (statement.executeUpdateDelete() > 0) {
					result = g.id;
				}
			} else {
				result = statement.executeInsert();
				if (result != -1L) {
					g.id = result;
				}
			}
		} finally {
			if (statement != null) statement.close();
		}
		return result;
	}

	/**
	 * Rebuilds a task's plan within one exclusive transaction. Entries still at status -1 for that
	 * task are dropped first, then entries from `from` onward are regenerated. Entries with other
	 * statuses stay, and planEntryExists stops them from being duplicated. A null from means now.
	 */
	public void scheduleTask(CalendarEvent g, Date from) {
		if (g == null) throw new IllegalArgumentException("Task is null");
		if (g.id == 0L) throw new IllegalArgumentException("Invalid task uid");
		if (from == null) from = new Date();
		beginTransaction();

		try {
			// usun zaplanowane
			execute("DELETE FROM plan WHERE idzadania = ? AND status = ?", g.clientId, -1);
			final Task agenda = new Task(g);
			final Calendar compare = Calendar.getInstance();
			final Calendar begin = Calendar.getInstance();
			CalendarUtils.setStartOfDay(begin);
			final Calendar end = Calendar.getInstance();
			CalendarUtils.setEndOfDay(end);
			Date tempDate;

			compare.setTime(from);

			if (g.cycle > 0) {
				final Calendar max = Calendar.getInstance();
				// The horizon is 52 × 7 × 24 × 3600 × 1000 = 31,449,600,000 ms, or 364 days. The L
				// on the last factor makes the final product a long, so it does not overflow an
				// int. An end date before the horizon replaces it.
				tempDate = new Date(from.getTime() + 52 * 7 * 24 * 3600 * 1000L /* rok */);
				max.setTimeInMillis(g.endDate != null ? Math.min(g.endDate.getTime(), tempDate.getTime()) : tempDate.getTime());
				CalendarUtils.setEndOfDay(max);
				tempDate = g.nextOccurrence(null, from);

				while (tempDate != null) {
					// begin and end are rebuilt from each occurrence date and the task's times,
					// which also cancels the reminder shift applied to begin in the previous
					// round.
					CalendarUtils.mergeDateTime(begin, tempDate, g.startTime);
					if (begin.after(max)) {
						break;
					}
					CalendarUtils.mergeDateTime(end, tempDate, g.endTime);

					// An occurrence is kept if either its start or its end is not before `from`.
					// With from at 10:00, a 09:00 to 11:00 occurrence is still kept because it has
					// not ended.
					if (!begin.before(compare) || !end.before(compare)) {
						// ustaw daty
						agenda.id = 0L;
						agenda.startDate = begin.getTime();
						agenda.dueDate = end.getTime();

						if (!planEntryExists(g.clientId, agenda.startDate, agenda.dueDate)) {
							// ustaw powiadomienie
							if (g.startTime != null && g.reminder >= 0) {
								// The reminder is the start moved back by reminder minutes, and it
								// is dropped when that moment has already passed: a 30-minute
								// reminder for a 09:00 start, with from at 10:00, gives 08:30 and
								// becomes null.
								begin.add(Calendar.MINUTE, -g.reminder);
								agenda.reminderDate = begin.before(compare) ? null : begin.getTime();
							}
							saveAgenda(agenda);
						}
					}
					tempDate = g.nextOccurrence(tempDate, from);
				}
			} else {
				agenda.id = 0L;

				if (g.startDate != null) {
					CalendarUtils.mergeDateTime(begin, g.startDate, g.startTime);
					agenda.startDate = begin.getTime();

					if (g.reminder >= 0) {
						begin.add(Calendar.MINUTE, -g.reminder);
						agenda.reminderDate = begin.before(compare) ? null : begin.getTime();
					}
				} else {
					agenda.startDate = null;
				}
				if (g.endDate != null) {
					CalendarUtils.mergeDateTime(end, g.endDate, g.endTime);
					agenda.dueDate = end.getTime();
				} else {
					agenda.dueDate = null;
				}
				// ogranicz
				if ((agenda.dueDate == null || !agenda.dueDate.before(from)) && !planEntryExists(g.clientId, agenda.startDate, agenda.dueDate)) {
					saveAgenda(agenda);
				}
			}
			markTransactionSuccessful();
		} finally {
			endTransaction();
		}
	}

	/**
	 * Reads the table's _ext view, not the table itself. An empty result returns true without
	 * creating the destination file. Fields are separated by tabs, with NULL written as an empty
	 * field, and rows by CRLF with nothing after the last row. IO and SQLite errors are logged
	 * with the cursor position and give false.
	 */
	public boolean exportTable(String table, String destination, android.support.v4.os.CancellationSignal progress) {
		Cursor cursor = null;
		BufferedWriter writer = null;

		try {
			cursor = rawQuery("SELECT * FROM " + table + "_ext", new String[0]);
			if (cursor.getCount() == 0)
				return true;
			final int length = cursor.getColumnCount();
			writer = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(destination), Charsets.EXCHANGE));

			while (cursor.moveToNext()) {
				if (progress != null) {
					// Cancellation throws OperationCanceledException, which is not caught here; it
					// leaves the method after the finally block closes the cursor and writer.
					progress.throwIfCanceled();
				}
				for (int i = 0; i < length; i++) {
					if (i != 0) writer.append('\t');
					if (!cursor.isNull(i)) {
						writer.append(CursorText.getString(cursor, i));
					}
				}
				if (!cursor.isLast()) {
					writer.append("\r\n");
				}
			}
			return true;
		} catch (IOException | SQLiteException e) {
			final Exception t = new Exception("Export of " + table + " failed at position: " +
				(cursor != null ? cursor.getPosition() : -1), e);
			FileLogger.logError(t);
			t.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
			if (writer != null) try {
				writer.close();
			} catch (IOException ignored) {
			}
		}
		return false;
	}

	/**
	 * Writes through the table's _ext view. konfig gets an UPDATE without WHERE, so every row
	 * takes the imported values. Other tables get one INSERT placeholder per view column. There is
	 * no transaction here, so rows inserted before a failure remain unless the caller wraps the
	 * call in one.
	 */
	public boolean importTable(String table, String source, android.support.v4.os.CancellationSignal progress) {
		final String view = table + "_ext";
		final String query = "konfig".equalsIgnoreCase(table) ? buildUpdateSql(view) : buildInsertSql(view, -1);
		final int columns = countColumns(view);
		SQLiteStatement statement = null;
		BufferedReader reader = null;
		int rows = 0;

		try {
			statement = compileStatement(query);
			reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(source), Charsets.EXCHANGE));
			final TextTokenizer tokenizer = new TextTokenizer(reader);
			int column = 1;
			int token;

			while ((token = tokenizer.next()) != -1) {
				if (progress != null) {
					progress.throwIfCanceled();
				}
				// Each token 9 fills the next placeholder. An empty value leaves it unbound, and
				// after clearBindings an unbound placeholder stores NULL. Fields past the view's
				// column count are skipped.
				if (token == 9) { // field value
					if (column > columns) continue;
					if (tokenizer.value != null && tokenizer.value.length() > 0) {
						statement.bindString(column, tokenizer.value);
					}
					column++;
				} else if (token == 10) { // end of row
					// Token 10 ends a row: the statement runs, its bindings are cleared, and
					// filling starts again at column 1. rows counts completed rows for the error
					// message.
					statement.execute();
					statement.clearBindings();
					rows++;
					column = 1;
				}
			}
			// Runs the final row when the input ends without a row terminator but at least one
			// field was read.
			if (column > 1) {
				statement.execute();
			}
			return true;
		} catch (IOException | SQLiteException e) {
			final Exception t = new Exception("Import of " + table + " failed at position: " + rows, e);
			FileLogger.logError(t);
			t.printStackTrace();
		} finally {
			if (statement != null) statement.close();
			if (reader != null) try {
				reader.close();
			} catch (IOException ignored) {
			}
		}
		return false;
	}

	/**
	 * A null task id returns false. The dates are inlined as yyyy-MM-dd HH:mm:ss text, so they
	 * match only values stored to the second in that format. A null date matches only NULL
	 * columns.
	 */
	public boolean planEntryExists(String id, Date start, Date end) {
		if (id == null) return false;
		final StringBuilder sql = new StringBuilder(60);
		sql.append("SELECT count(*) > 0 FROM plan WHERE idzadania = ?");
		if (start != null) {
			sql.append(" AND datarozpoczecia = '");
			sql.append(DateFormats.formatDate(start, "yyyy-MM-dd HH:mm:ss"));
			sql.append("'");
		} else {
			sql.append(" AND datarozpoczecia IS NULL");
		}
		if (end != null) {
			sql.append(" AND datazakonczenia = '");
			sql.append(DateFormats.formatDate(end, "yyyy-MM-dd HH:mm:ss"));
			sql.append("'");
		} else {
			sql.append(" AND datazakonczenia IS NULL");
		}
		return existsQuery(sql, new Object[] {id});
	}

	/**
	 * Inserts a new dokumenty row and everything that depends on it, in one exclusive transaction.
	 * The order is fixed: the document first, because its rowId is bound in later steps; then
	 * positions, stock, deposits, receivable and debt, payments, numbering, history, repository,
	 * last document time and links. Returns the new rowId.
	 */
	public long saveDocument(Document2 document, ProfileSettings settings) {
		if (document == null) throw new IllegalArgumentException("Document is null");
		if (document.type == null) throw new IllegalArgumentException("Document has no type");
		if (settings == null) throw new IllegalArgumentException("Profile is null");
		SQLiteStatement statement = null;
		StatementBinder binder = new StatementBinder();
		String query;

		beginTransaction();
		try {
			// Save base
			query = String.format("INSERT INTO dokumenty (%s) VALUES (%s)",
				Document2.columnNames(document.type),
				Document2.placeholders(document.type));

			try {
				statement = compileStatement(query);
				binder.setStatement(statement);
				document.bindValues(binder);
				// The rowid is stored on the document before anything else, since items, payments,
				// history, repository and links all refer to it.
				document.rowId = statement.executeInsert();
			} finally {
				if (statement != null) statement.close();
			}

			if (document.type.isValueType() && document.hasItems()) {
				final ArrayList<DocumentItem> items = document.getItems();
				if (items != null && !items.isEmpty()) {
					query = String.format("INSERT INTO pozycje (%s) VALUES (%s)",
						DocumentItem.getColumnNames(), DocumentItem.getPlaceholders());
					try {
						statement = compileStatement(query);
						binder.setStatement(statement);
						for (DocumentItem item : items) {
							// Each position gets the parent's rowId before binding, then receives
							// its own new rowid.
							item.documentUid = document.rowId;
							item.bindValues(binder);
							item.rowId = statement.executeInsert();
						}
					} finally {
						if (statement != null) statement.close();
					}

					// Quantities
					if (document.type.isChangingQuantities(settings) && !document.hasLinkedIds()) {
						// For IN, the counted quantity replaces stan. In SQLite's UPDATE the
						// right-hand stan is still the old value, so stan 7, stanogolny 20 and a
						// count of 5 become stan 5 and stanogolny 20 + 5 - 7 = 18. Other types add
						// a delta.
						query = document.type == DocumentType.IN ?
							"UPDATE towary SET stan = ?, stanogolny = stanogolny + ? - stan " +
								"WHERE _id = ? AND typ != ?" :
							"UPDATE towary SET stan = stan + ?, stanogolny = stanogolny + ? " +
								"WHERE _id = ? AND typ != ?";
						try {
							statement = compileStatement(query);
							// Parameter 4 stays bound to 1, so products with typ 1 never have
							// their stock changed.
							statement.bindLong(4, 1L);
							switch (document.type) {
							case ZA:
							case FK:
							case PR:
							case DD:
							case WO:
							case MW:
							case LI:

								// Outgoing types subtract the quantity: an FK item of 3 takes stan
								// from 10 to 7.
								for (DocumentItem item : items) {
									statement.bindDouble(1, -item.quantity);
									statement.bindDouble(2, -item.quantity);
									statement.bindLong(3, item.merchandiseUid);
									statement.execute();
								}
								break;
							case DZ:
							case PO:
							case MP:
							case IN:

								for (DocumentItem item : items) {
									statement.bindDouble(1, item.quantity);
									statement.bindDouble(2, item.quantity);
									statement.bindLong(3, item.merchandiseUid);
									statement.execute();
								}
								break;
							default:
								break;
							}
						} finally {
							if (statement != null) statement.close();
						}
						// Deposits
						if (document.type.isDepositType()) {
							try {
								statement = compileStatement("UPDATE kaucje SET ilosc = ilosc + ? " +
									"WHERE idklienta = ? AND idtowaru = ?");
								statement.bindString(2, document.clientId);

								// PO lowers the client's deposit balance for each product. When no
								// kaucje row exists yet, a new one is inserted with the negated
								// quantity, price, document date and note. The six values follow
								// the column order built up by the migrations in steps 3 and 5.
								if (document.type == DocumentType.PO) {
									for (DocumentItem item : items) {
										statement.bindDouble(1, -item.quantity);
										statement.bindString(3, item.merchandiseId);
										if (statement.executeUpdateDelete() == 0) {
											execute("INSERT INTO kaucje VALUES (?, ?, ?, ?, ?, ?)",
												document.clientId,
												item.merchandiseId,
												-item.quantity,
												item.price,
												DateFormats.formatDate(document.created,
													"yyyy-MM-dd"),
												item.note);
										}
									}
								} else if (document.type == DocumentType.WO) {
									for (DocumentItem item : items) {
										statement.bindDouble(1, item.quantity);
										statement.bindString(3, item.merchandiseId);
										if (statement.executeUpdateDelete() == 0) {
											execute("INSERT INTO kaucje VALUES (?, ?, ?, ?, ?, ?)",
												document.clientId,
												item.merchandiseId,
												item.quantity,
												item.price,
												DateFormats.formatDate(document.created,
													"yyyy-MM-dd"),
												item.note);
										}
									}
								}
							} finally {
								if (statement != null) statement.close();
							}
						}
					}
				}
			}
			// A receivable built from the document is inserted, and the debt of the payer, or of
			// the client when there is no payer, grows by the gross amount.
			if (document.type.isPayableType() && !document.isCashPayment()) {
				query = String.format("INSERT INTO rozrachunki (%s) VALUES (%s)",
					Invoice.getColumnNames(), Invoice.getPlaceholders());
				try {
					statement = compileStatement(query);
					binder.setStatement(statement);
					Invoice receivable = new Invoice(document);
					receivable.bindValues(binder);
					receivable.id = statement.executeInsert();
				} finally {
					if (statement != null) statement.close();
				}
				// Update debt
				execute("UPDATE klienci SET dlug = round(dlug + ?, 2) WHERE id = ?",
					document.gross,
					document.payerId != null ? document.payerId : document.clientId);
			}
			if (document.type.isCashType()) {
				final ArrayList<DocumentEntry> payments = document.getPayments();
				if (payments != null && !payments.isEmpty()) {
					query = String.format("INSERT INTO rozliczenia (%s) VALUES (%s)",
						DocumentEntry.getColumnNames(), DocumentEntry.getPlaceholders());

					try {
						statement = compileStatement(query);
						binder.setStatement(statement);

						// Each payment entry gets the document's rowId and then its own new rowid.
						for (DocumentEntry entry : payments) {
							entry.documentUid = document.rowId;
							entry.bindValues(binder);
							entry.id = statement.executeInsert();
						}
					} finally {
						if (statement != null) statement.close();
					}
					// KP lowers each receivable's dozaplaty by the paid amount (120 minus 50 gives
					// 70), while KW raises it. round(..., 2) keeps the sums at two decimals.
					if (document.type == DocumentType.KP || document.type == DocumentType.KW) {
						try {
							statement = compileStatement("UPDATE rozrachunki SET dozaplaty = round(dozaplaty + ?, 2) WHERE _id = ?");
							if (document.type == DocumentType.KP) {
								for (DocumentEntry entry : payments) {
									statement.bindDouble(1, -entry.amount);
									statement.bindLong(2, entry.recordUid);
									statement.execute();
								}
							} else {
								for (DocumentEntry entry : payments) {
									statement.bindDouble(1, entry.amount);
									statement.bindLong(2, entry.recordUid);
									statement.execute();
								}
							}
						} finally {
							if (statement != null) statement.close();
						}
					}
					// Client debt falls by the cash amount for KP and KPS and rises for KW and
					// KWS. Documents whose client id is wrapped do not change it.
					if (!document.isClientIdWrapped()) {
						switch (document.type) {
						case KP:
						case KPS:
							execute("UPDATE klienci SET dlug = round(dlug - ?, 2) WHERE id = ?",
								document.cash,
								document.clientId);
							break;
						case KW:
						case KWS:
							execute("UPDATE klienci SET dlug = round(dlug + ?, 2) WHERE id = ?",
								document.cash,
								document.clientId);
							break;
						default:
							break;
						}
					}
				}
			}
			// Only runs when modified is null. The counter is set to number + 1, with KPS and KWS
			// sharing the KP and KW counters: a KPS numbered 15 writes "UPDATE konfig SET nrKP =
			// 16". Locale.US keeps the digits ASCII.
			if (document.modified == null) {
				DocumentType type = document.type;
				switch (type) {
				case KPS:
					type = DocumentType.KP;
					break;
				case KWS:
					type = DocumentType.KW;
					break;
				default:
				}
				// count document numbers
				execute(String.format(Locale.US, "UPDATE konfig SET nr%s = %d",
					type, document.number + 1));
			}
			// DZ is excluded here even when its type reports history. The rows are copied from
			// pozycje_list, so the positions inserted above must already be there.
			if (document.type.hasHistory() && document.type != DocumentType.DZ) {
				execute("INSERT INTO historia SELECT ?, idtowaru, ?, ilosc, cenan, uiddokumentu, ?, ?, opis, ? FROM pozycje_list WHERE uiddokumentu = ?",
					document.clientId,
					DateFormats.formatDate(document.created, "yyyy-MM-dd HH:mm:ss"),
					document.id,
					document.type,
					document.comment,
					document.rowId);
			}

			// This copy is what deleteDocument removes later, matching on id and typ.
			if (document.type.hasRepository()) {
				// !!! ustaw najpierw uid dokumentu bo ponizsze zapytanie bazuje na nim - uwaga
				execute("INSERT INTO repozytorium SELECT null, id, idklienta, typ, utworzony, zmodyfikowany, netto, brutto, kasa, skrotklienta, nazwa1klienta, nazwa2klienta FROM dokumenty_list WHERE _id = ?",
					document.rowId);
			}
			if (document.modified == null) {
				// REPLACE overwrites an existing row that collides on a unique key instead of
				// failing. The stored value is the creation time of the latest new document.
				execute("REPLACE INTO admin VALUES (?, ?)",
					"last_document", DateFormats.formatDate(document.created,
						"yyyy-MM-dd HH:mm:ss"));
			}
			// Each linked id is inserted next to this document's rowId. A pair that already exists
			// violates the UNIQUE ... ON CONFLICT ROLLBACK constraint and throws, which skips
			// markTransactionSuccessful.
			if (document.hasLinkedIds()) {
				try {
					statement = compileStatement("INSERT INTO dokumenty_powiazania VALUES (?, ?)");
					statement.bindLong(1, document.rowId);
					for (long id : document.linkedIds) {
						statement.bindLong(2, id);
						statement.executeInsert();
						// Copies only bit 8 of this document's flags onto the linked document and
						// leaves its other bits alone. A linked flagi of 13 with document.flags of
						// 2 becomes (13 & ~8) | 0 = 5.
						execute("UPDATE dokumenty SET flagi = (flagi & ~?) | ? WHERE _id = ?",
							8,
							8 & document.flags,
							id);
					}
				} finally {
					if (statement != null) statement.close();
				}
			}

			markTransactionSuccessful();
		} finally {
			endTransaction();
		}
		return document.rowId;
	}

	/**
	 * Calls scheduleTask once for each zadania row, all with the same `now`. Each call runs its
	 * own transaction while this cursor stays open.
	 */
	public void rescheduleTasks() {
		Date now = new Date();
		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT * FROM zadania", new String[0]);
			while (cursor.moveToNext()) {
				scheduleTask(new CalendarEvent(cursor), now);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}
}
