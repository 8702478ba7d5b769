/*
 * Exercises the data layer on the AppDatabase singleton, opened on the default database before
 * each test and closed after it. Each test starts with client K1 and merchandise T1 (stock 10, VAT
 * 23, price 10) in place. The tests check that schema version 8 survives a reopen without changes,
 * that saving a document updates stock, numbering, receivables, client debt and history while
 * deleting it undoes them, that windows-1250 tab-separated tables round trip through import and
 * export, and that a list loader applies a column filter together with search text.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import content.ProfileSettings;
import content.TableCursorLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The data layer on a fresh default database built from the schema assets.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

	private Context context;
	private AppDatabase db;

	@Before
	public void open() {
		context = RuntimeEnvironment.getApplication();
		db = AppDatabase.getInstance();
		// openDefault reports success as true; the seed inserts below depend on it.
		assertTrue(db.openDefault(context));
		db.execute("INSERT INTO klienci (id, skrot, nazwa1) VALUES ('K1', 'k1', 'Client One')");
		db.execute("INSERT INTO towary (id, skrot, nazwa, stan, stanogolny, vatstawka, cena) VALUES ('T1', 't1', 'Tea', 10, 10, 23, 10)");
	}

	@After
	public void close() {
		db.close();
	}

	@Test
	public void opensAtCurrentVersionAndReopensWithoutUpgrade() {
		final String path = db.getDatabasePath();
		assertEquals(8, db.queryInt("PRAGMA user_version"));
		// The count of schema objects is captured, so the reopen can show no upgrade step created
		// or dropped anything.
		final int objects = db.queryInt("SELECT count(*) FROM sqlite_master");
		db.close();
		assertTrue(db.openDefault(context));
		assertEquals(path, db.getDatabasePath());
		assertEquals(8, db.queryInt("PRAGMA user_version"));
		assertEquals(objects, db.queryInt("SELECT count(*) FROM sqlite_master"));
	}

	@Test
	public void saveAndDeleteDocument() {
		final ProfileSettings settings = new ProfileSettings(context);
		final Document2 document = new Document2();
		document.type = DocumentType.FK;
		document.id = "FK/1";
		document.number = 1;
		document.clientId = "K1";
		document.paymentType = PaymentType.P;
		document.paymentDays = 14;
		document.priceNumber = 0;
		// The item takes T1's price of 10 and VAT of 23, so 3 units give a net of 30 and a gross
		// of 30 × 1.23 = 36.9.
		final DocumentItem item = new DocumentItem(document, db.findMerchandiseById("T1"));
		item.quantity = 3;
		document.getItems().add(item);
		document.recalculate(settings);
		assertEquals(36.9, document.gross, 0.001);

		// The returned uid is the key for the later lookups and for deletion.
		final long uid = db.saveDocument(document, settings);
		assertEquals(1, db.findDocumentItems(uid).size());
		// Saving takes the quantity off stock, 10 − 3 = 7, and advances the FK counter from the
		// used number 1 to 2.
		assertEquals(10 - 3, db.queryDouble("SELECT stan FROM towary WHERE id = 'T1'"), 0.001);
		assertEquals(2, db.queryInt("SELECT nrfk FROM konfig"));
		assertEquals(document.gross, db.queryDouble("SELECT dozaplaty FROM rozrachunki WHERE iddokumentu = 'FK/1'"), 0.001);
		assertEquals(document.gross, db.queryDouble("SELECT dlug FROM klienci WHERE id = 'K1'"), 0.001);
		assertEquals(3, db.queryDouble("SELECT ilosc FROM historia WHERE iddokumentu = 'FK/1'"), 0.001);

		// A summary over today's range has one row counting this document with its net.
		final Payment summary = db.getSummary(new Date(), new Date());
		assertEquals(1, summary.getRows().get(0).count);
		assertEquals(document.net, summary.getRows().get(0).net, 0.001);

		// Deleting must reverse every effect of saving: items, stock back to 10, receivables,
		// client debt, history and repository rows.
		assertTrue(db.deleteDocument(uid, settings));
		assertNull(db.findDocument(uid));
		assertEquals(0, db.queryInt("SELECT count(*) FROM pozycje"));
		assertEquals(10, db.queryDouble("SELECT stan FROM towary WHERE id = 'T1'"), 0.001);
		assertEquals(0, db.queryInt("SELECT count(*) FROM rozrachunki"));
		assertEquals(0, db.queryDouble("SELECT dlug FROM klienci WHERE id = 'K1'"), 0.001);
		assertEquals(0, db.queryInt("SELECT count(*) FROM historia"));
		assertEquals(0, db.queryInt("SELECT count(*) FROM repozytorium"));
	}

	@Test
	public void importAndExportTable() throws Exception {
		final Charset exchange = Charset.forName("windows-1250");
		final File source = new File(context.getCacheDir(), "magazyny.ppc");
		try (FileOutputStream out = new FileOutputStream(source)) {
			// The second row is short and has no trailing CRLF, and the first has an empty fourth
			// field; both cases are checked after import.
			out.write("M1\tm1\tMain store\t\tStreet 1\t00-001\tŁódź\t0\r\nM2\tm2\tSecond".getBytes(exchange));
		}
		assertTrue(db.importTable("magazyny", source.getPath(), null));
		assertEquals("Łódź", db.queryString("SELECT miejscowosc FROM magazyny WHERE id = 'M1'"));
		// An empty field is imported as NULL, not as an empty string.
		assertNull(db.queryString("SELECT nazwa2 FROM magazyny WHERE id = 'M1'"));
		assertEquals(2, db.queryInt("SELECT count(*) FROM magazyny"));

		final File target = new File(context.getCacheDir(), "out.ppc");
		assertTrue(db.exportTable("magazyny", target.getPath(), null));
		final String text = new String(Files.readAllBytes(target.toPath()), exchange);
		// Export writes NULL columns as empty fields, fills the short row's last column with 0,
		// separates rows with CRLF and adds none after the last row.
		assertEquals("M1\tm1\tMain store\t\tStreet 1\t00-001\tŁódź\t0\r\nM2\tm2\tSecond\t\t\t\t\t0", text);
	}

	@Test
	public void loaderFiltersAndSearchesList() {
		db.execute("INSERT INTO klienci (id, skrot, nazwa1, dlug) VALUES ('K2', 'k2', 'Second Client', 5)");
		db.execute("INSERT INTO klienci (id, skrot, nazwa1, dlug) VALUES ('K3', 'k3', 'Third Client', 7)");
		final TableCursorLoader loader = new TableCursorLoader(context);
		loader.setColumnMapping(TableSpec.forTable("klienci"));
		// Both the column filter and the search text "Third" apply; only K3's name contains
		// "Third", so one row is expected.
		loader.setSearchFilter(new FilterSpec("klienci", "dlug", "0", 2, 1));
		loader.setFilterText("Third");
		// loadInBackground is called directly on the test thread, and the finally block closes the
		// cursor even when an assertion fails.
		final Cursor cursor = loader.loadInBackground();
		try {
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			assertEquals("Third Client", cursor.getString(cursor.getColumnIndex("nazwa1")));
		} finally {
			cursor.close();
		}
	}
}
