/*
 * Prints a client's list of settlement documents that still have an amount due, as a text report
 * laid out for the printer's character width. printContent takes a client id, and printReport
 * loads the client and the company config from the app database. It then sends the parts in a
 * fixed order: company header, title, client header, table header, the document rows, the total
 * due in digits and words, signature lines and a time stamp. setupColumns builds the column
 * layouts that the table parts read, choosing them by preferences.width. With condensed printing,
 * the table header switches the width to 132 and the end of the table sets it back to 80.
 */
package print.output;

import static print.output.ReportPrinter.Alignment.CENTER;
import static print.output.ReportPrinter.Alignment.LEFT;
import static print.output.ReportPrinter.Alignment.RIGHT;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.mayer.esale2.R;

import content.ProfileSettings;

import data.AppDatabase;
import data.Client;
import data.CompanyInfo;

import java.io.IOException;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import print.LineSpacing;
import print.Printable;
import print.PrinterCommand;
import print.values.ParcelableLong;

import app.text.CurrencyWords;
import app.util.DateFormats;
import app.util.LicenseManager;
import app.util.NumberFormatter;

final class DebtReportPrinter extends ReportPrinter
{
	private AppDatabase database;
	/**
	 * Built only for widths other than 48, 50, 64 and 80, where the two amounts get a row of their
	 * own.
	 */
	private Columns detailColumns;
	private Columns summaryColumns;
	private NumberFormatter numberFormatter;
	private ProfileSettings profileSettings;


	//region Constructor

	DebtReportPrinter(Context context)
	{
		super(context);

		// The default database is opened in the constructor, so the report methods can query it
		// directly.
		database = AppDatabase.getInstance();
		database.openDefault(context);

		profileSettings = new ProfileSettings(context);
		numberFormatter = new NumberFormatter();
	}

	//endregion


	//region Report printing methods

	private void printPaymentSummary(Client client) throws IOException
	{
		// Currency.getInstance throws IllegalArgumentException for a locale without a supported
		// country.
		Currency currency = Currency.getInstance(getLocale());
		CurrencyWords cw = new CurrencyWords(getResources2(), currency);

		// Sums only positive amounts due, the same rows the table lists. SQLite total() gives 0.0
		// when the client has none, so the summary still prints zero.
		final double value = database.queryDouble("SELECT total(dozaplaty) FROM rozrachunki WHERE idklienta = ? AND dozaplaty > 0",
		                                          new Object[]{client.id});

		printStyledText(getString(R.string.print_payment) + " ",
		                null,
		                PrinterCommand.STYLE_BOLD);
		printText(numberFormatter.formatDouble(value),
		          null,
		          PrinterCommand.STYLE_WIDE);

		printStyledText(getString(R.string.print_in_words) + " ",
		                null,
		                PrinterCommand.STYLE_BOLD);
		printText(cw.format(value));
	}

	private void printDocumentTable(Client client) throws IOException
	{
		int counter;
		int count;
		Cursor cursor = null;

		try
		{
			// Dates are formatted as dd.mm.yyyy strings. Columns 4 and 5 hold the initial value
			// and the amount still due, and each is passed as null when the database value is
			// null.
			cursor = database.rawQuery("SELECT iddokumentu,"
			                           + " strftime('%d.%m.%Y', datawyst),"
			                           + " strftime('%d.%m.%Y', dataplat),"
			                           + " dnipoterminie,"
			                           + " wartoscpocz,"
			                           + " dozaplaty"
			                           + " FROM rozrachunki_list"
			                           + " WHERE idklienta = ? AND dozaplaty > 0",
			                           new String[]{client.id});

			// count lets each row know whether it is the last: the boolean passed to printRow is
			// false only when counter equals count.
			count = cursor.getCount();
			counter = 1;

			// Row shape follows the width. At 48, 50 and 64 the number and id share one line, with
			// five values below it. At 80 and 132 all seven values fit in one row. Any other width
			// uses three lines per document.
			switch(preferences.width)
			{
				case 48:
				case 50:
				case 64:
					while(cursor.moveToNext())
					{
						// Example: counter 3 and id FV/7 give "3   |FV/7" followed by CR LF.
						writeWrapped(numberFormatter.format("%-4d|%s\r\n", counter, cursor.getString(0)));

						printRow(summaryColumns,
						         counter != count,
						         new String[]{
								         cursor.getString(1), // datawyst
								         cursor.getString(2), // dataplat
								         Integer.toString(cursor.getInt(3)), // dnipoterminie
								         cursor.isNull(4) ? null : numberFormatter.formatDouble(cursor.getDouble(4)), // wartoscpocz
								         cursor.isNull(5) ? null : numberFormatter.formatDouble(cursor.getDouble(5))  // dozaplaty
						         });

						++counter;
					}

				break;

				case 80:
				case 132:
					while(cursor.moveToNext())
					{
						printRow(summaryColumns,
						         counter != count,
						         new String[]{
								         Integer.toString(counter),
								         cursor.getString(0), // iddokumentu
								         cursor.getString(1), // datawyst
								         cursor.getString(2), // dataplat
								         Integer.toString(cursor.getInt(3)), // dnipoterminie
								         cursor.isNull(4) ? null : numberFormatter.formatDouble(cursor.getDouble(4)), // wartoscpocz
								         cursor.isNull(5) ? null : numberFormatter.formatDouble(cursor.getDouble(5))  // dozaplaty
						         });

						++counter;
					}

				break;

				default:
					while(cursor.moveToNext())
					{
						writeWrapped(numberFormatter.format("%-4d|%s\r\n", counter, cursor.getString(0)));

						printRow(summaryColumns,
						         new String[]{
								         cursor.getString(1), // datawyst
								         cursor.getString(2), // dataplat
								         Integer.toString(cursor.getInt(3)) // dnipoterminie
						         });

						printRow(detailColumns,
						         counter != count,
						         new String[]{
								         cursor.isNull(4) ? null : numberFormatter.formatDouble(cursor.getDouble(4)), // wartoscpocz
								         cursor.isNull(5) ? null : numberFormatter.formatDouble(cursor.getDouble(5))  // dozaplaty
						         });

						++counter;
					}

				break;
			}
		}
		finally
		{
			// The cursor is closed even when writing to the printer throws IOException.
			if(cursor != null)
				cursor.close();
		}

		applyStyle(PrinterCommand.STYLE_BOLD);
		printDashLine(preferences.width);
		applyStyle(PrinterCommand.STYLE_BOLD_END);

		// Ends the condensed mode started in printTableHeader and sets the width back to 80, so
		// the summary and signatures are laid out for 80 columns.
		if(condensed)
		{
			applyStyle(PrinterCommand.STYLE_CONDENSED_END);
			preferences.width = 80;
		}

		newLine();
	}
	//endregion


	//region Report parts printing methods

	private void setupColumns()
	{
		// This runs before printTableHeader, so in condensed mode the width is still 80 here and
		// the condensed 80 branch is chosen. Its seven columns total 126 characters, against 74
		// for the normal 80-column set.
		switch(preferences.width)
		{
			// The five value columns total 44 characters here, 46 at width 50 and 60 at width 64.
			// The number and id go on a separate line above them.
			case 48:
				// ! 48 kolumn
				summaryColumns = new Columns(5);
				summaryColumns.addColumn(10, RIGHT); // Wystawiono
				summaryColumns.addColumn(10, RIGHT); // Płatność
				summaryColumns.addColumn(4, RIGHT);  // Dni
				summaryColumns.addColumn(10, RIGHT); // Wartość
				summaryColumns.addColumn(10, RIGHT); // Do zapłaty
			break;

			case 50:
				// ! 50 kolumn
				summaryColumns = new Columns(5);
				summaryColumns.addColumn(11, RIGHT); // Wystawiono
				summaryColumns.addColumn(11, RIGHT); // Płatność
				summaryColumns.addColumn(4, RIGHT);  // Dni
				summaryColumns.addColumn(10, RIGHT); // Wartość
				summaryColumns.addColumn(10, RIGHT); // Do zapłaty
			break;

			case 64:
				// ! 64 kolumny
				summaryColumns = new Columns(7);
				summaryColumns.addColumn(12, RIGHT); // Wystawiono
				summaryColumns.addColumn(12, RIGHT); // Płatność
				summaryColumns.addColumn(4, RIGHT);  // Dni
				summaryColumns.addColumn(16, RIGHT); // Wartość
				summaryColumns.addColumn(16, RIGHT); // Do zapłaty
			break;

			case 80:
				// ! 80 kolumn
				summaryColumns = new Columns(7);

				if(condensed)
				{
					summaryColumns.addColumn(4, LEFT);
					summaryColumns.addColumn(76, LEFT);
					summaryColumns.addColumn(11, RIGHT);
					summaryColumns.addColumn(11, RIGHT);
					summaryColumns.addColumn(4, RIGHT);
					summaryColumns.addColumn(10, RIGHT);
					summaryColumns.addColumn(10, RIGHT);
				}
				else
				{
					summaryColumns.addColumn(4, LEFT);
					summaryColumns.addColumn(30, LEFT);
					summaryColumns.addColumn(10, RIGHT);
					summaryColumns.addColumn(10, RIGHT);
					summaryColumns.addColumn(4, RIGHT);
					summaryColumns.addColumn(8, RIGHT);
					summaryColumns.addColumn(8, RIGHT);
				}

			break;

			// Any other width gets two layouts: dates and days on one row (38 characters) and the
			// two amounts on the next (39).
			default:
				summaryColumns = new Columns(3);
				summaryColumns.addColumn(16, RIGHT); // Wystawiono
				summaryColumns.addColumn(16, RIGHT); // Płatność
				summaryColumns.addColumn(6, RIGHT);  // Dni

				detailColumns = new Columns(3);
				detailColumns.addColumn(16, RIGHT); // Wartość
				detailColumns.addColumn(23, RIGHT); // Do zapłaty
			break;
		}
	}


	private void printTableHeader() throws IOException
	{
		// Condensed mode widens the line to 132 characters before any table line is printed;
		// printDocumentTable undoes this at its end.
		if(condensed)
		{
			preferences.width = 132;
			applyStyle(PrinterCommand.STYLE_CONDENSED);
			charScale = 1;
		}

		applyStyle(PrinterCommand.STYLE_BOLD);

		printDashLine(preferences.width);

		switch(preferences.width)
		{
			case 48:
			case 50:
			case 64:
				// The first header line holds the number title centered in 4 characters, a bar,
				// and the document id title centered in the rest of the line; the value titles
				// follow on their own row, matching the data rows.
				writeWrapped(alignText(getString(R.string.print_column_no), CENTER, 4));
				writeWrapped("|");
				printText(alignText(getString(R.string.print_column_doc_id),
				                    CENTER,
				                    (int)(preferences.width - usedWidth)));

				printRow(summaryColumns.header(),
				         new String[]{getString(R.string.print_column_issue_date),     // Wystawiono
				                      getString(R.string.print_column_payment_date),   // Płatność
				                      getString(R.string.print_column_payment_days),   // Dni
				                      getString(R.string.print_column_init_value),
				                      getString(R.string.print_column_value)});
			break;

			case 80:
			case 132:
				// One header row whose seven titles line up with the seven values printed for each
				// document.
				printRow(summaryColumns.header(),
				         new String[]{getString(R.string.print_column_no),             // 0. Nr
				                      getString(R.string.print_column_doc_id),         // 1. ID faktury
				                      getString(R.string.print_column_issue_date),     // 2.
				                      getString(R.string.print_column_payment_date),   // 3.
				                      getString(R.string.print_column_payment_days),   // 4.
				                      getString(R.string.print_column_init_value),     // 5.
				                      getString(R.string.print_column_value)});        // 6.
			break;

			default:
				writeWrapped(alignText(getString(R.string.print_column_no), CENTER, 4));
				writeWrapped("|");
				printText(alignText(getString(R.string.print_column_doc_id),
				                    CENTER,
				                    (int)(preferences.width - usedWidth)));

				printRow(summaryColumns.header(),
				         new String[]{getString(R.string.print_column_issue_date),     // Wystawiono
				                      getString(R.string.print_column_payment_date),   // Płatność
				                      getString(R.string.print_column_payment_days)});
				printRow(detailColumns.header(),
				         new String[]{getString(R.string.print_column_init_value),
				                      getString(R.string.print_column_value)});
			break;
		}

		printDashLine(preferences.width);

		applyStyle(PrinterCommand.STYLE_BOLD_END);
	}


	/**
	 * Legitymacja klienta.
	 * @param client Klient które raport dotyczy.
	 */
	private void printClientHeader(Client client) throws IOException
	{
		// The profile settings choose which client field is shown as an identifier; with none
		// chosen, the label line simply ends.
		String idField = profileSettings.getClientIdField();

		printStyledText(getString(R.string.entity_client),
		                null,
		                PrinterCommand.STYLE_WIDE);

		if(!TextUtils.isEmpty(idField))
		{
			Object idValue = client.getField(idField);

			// Written right after the label, e.g. "  [1234]" and then a line break.
			writeWrapped(numberFormatter.format("  [%s]\r\n", idValue));
		}
		else
			newLine();

		printText(client.name1);

		if(!TextUtils.isEmpty(client.name2))
			printText(client.name2);

		String address = "";

		// City and postal code are printed only when a postal code is set, as "city code"; a
		// street adds the formatted address line after a comma.
		if(!TextUtils.isEmpty(client.address.postalCode))
			address += numberFormatter.format("%s %s", client.address.city, client.address.postalCode);

		if(!TextUtils.isEmpty(client.address.streetName))
			address += ", " + client.address.formatLine();

		if(!TextUtils.isEmpty(address))
			printText(address);

		if(!TextUtils.isEmpty(client.taxNumber))
		{
			writeWrapped(getString(R.string.print_tax_number) + " ");
			printText(client.taxNumber,
			          null,
			          PrinterCommand.STYLE_WIDE);
		}

		newLine();
	}


	/**
	 * Tytuł raportu
	 * @throws IOException Problem komunikacji z drukarką.
	 */
	private void printAccountListTitle() throws IOException
	{
		printText(getString(R.string.print_account_list_title),
		          CENTER,
		          PrinterCommand.STYLE_WIDE);

		newLine();
		newLine();
	}

	/**
	 * Legitymacja firmy.
	 * @param company Dane firmy.
	 */
	private void printCompanyHeader(CompanyInfo company) throws IOException
	{
		// Without a company config the whole company block is skipped, and printSignatures leaves
		// the name lines blank.
		if(company == null)
			return;

		printStyledText(getString(R.string.entity_company),
		                null,
		                PrinterCommand.STYLE_WIDE);

		newLine();

		if(!TextUtils.isEmpty(company.line1))
			printText(company.line1);
		if(!TextUtils.isEmpty(company.line2))
			printText(company.line2);
		if(!TextUtils.isEmpty(company.line3))
			printText(company.line3);
		if(!TextUtils.isEmpty(company.line4))
			printText(company.line4);

		// Bank and registry number are placed into localized format strings that add their labels.
		if(!TextUtils.isEmpty(company.bank))
			printText(getFormattedString(R.string.print_bank, new Object[]{company.bank}));

		if(!TextUtils.isEmpty(company.registryNumber))
			printText(getFormattedString(R.string.print_cro, new Object[]{company.registryNumber}));

		if(!TextUtils.isEmpty(company.taxNumber))
		{
			writeWrapped(getString(R.string.print_tax_number) + " ");
			printText(company.taxNumber,
			          null,
			          PrinterCommand.STYLE_WIDE);
		}

		newLine();
		newLine();
	}

	/**
	 * Miejsce dla podpisu kontrahenta i imię oraz nazwisko usługodawcy.
	 * @param company Podmiot, który wystawił dokument.
	 * @throws IOException Problem komunikacji z drukarką.
	 */
	private void printSignatures(CompanyInfo company) throws IOException
	{
		// Six empty lines leave room for handwritten signatures above the dotted lines.
		newLine();
		newLine();
		newLine();
		newLine();
		newLine();
		newLine();

		// The layout is built from eighths of the width. At 48 columns: a 6-space margin, two
		// 12-dot lines with 12 spaces between them, and each caption centered in 24, so the two
		// captions fill the line in halves.
		final int margin = preferences.width / 8;
		final int lineWidth = margin * 2;
		final int colWidth = margin * 4;
		String firstName = "", lastName = "";

		writeRepeated(' ', margin);
		writeRepeated('.', lineWidth);
		writeRepeated(' ', lineWidth);
		writeRepeated('.', lineWidth);
		newLine();

		writeWrapped(alignText(getString(R.string.print_issuer_signature),
		                       CENTER,
		                       colWidth));
		writeWrapped(alignText(getString(R.string.print_receiver_signature),
		                       CENTER,
		                       colWidth));
		newLine();

		// Representative names are upper-cased with the device locale; a missing part stays an
		// empty string.
		if(company != null && company.representativeName != null)
			firstName = company.representativeName.toUpperCase(Locale.getDefault());

		if(company != null && company.representativeSurname != null)
			lastName = company.representativeSurname.toUpperCase(Locale.getDefault());

		// At 40 to 64 columns, first and last name go on two lines under the left caption. Width
		// 80 joins them on one line, and any other width prints no name.
		switch(preferences.width)
		{
			case 40:
			case 48:
			case 50:
			case 64:
				printText(alignText(firstName, CENTER, colWidth));
				printText(alignText(lastName, CENTER, colWidth));
			break;

			case 80:
				printText(alignText(firstName + " " + lastName,
				                    CENTER,
				                    colWidth));
			break;
		}
	}


	//endregion

	//region ReportPrinter methods

	@Override
	protected void printContent(Printable data) throws IOException
	{
		// Only a ParcelableLong carrying the client id is printed; any other data is ignored here.
		if(!(data instanceof ParcelableLong))
			return;

		final long clientId = ((ParcelableLong)data).value;

		printReport(clientId);
	}
	//endregion


	private void printReport(long clientId) throws IOException
	{
		Client client;
		CompanyInfo company;

		// The init control code comes first and the matching deinit code last, around all report
		// output.
		writeControlCode(PrinterCommand.CTRL_INIT);

		// Double line spacing needs both the preference and printer support; otherwise single
		// spacing is set explicitly.
		if(preferences.lineSpacing == LineSpacing.DOUBLE
				&& preferences.supportsCommand(PrinterCommand.INTERLINE_DOUBLE))
			applyStyle(PrinterCommand.INTERLINE_DOUBLE);
		else
			applyStyle(PrinterCommand.INTERLINE_SINGLE);

		// Without a valid stored license, a centered DEMO banner heads the report.
		if(!LicenseManager.getInstance().isStoredValid())
		{
			printText("***** DEMO *****", CENTER);
			newLine();
		}

		client = database.findClient(clientId);
		company = database.findConfig();

		printCompanyHeader(company);
		printAccountListTitle();
		printClientHeader(client);
		// setupColumns must come before printTableHeader and printDocumentTable, which read the
		// layouts it builds. The table header starts condensed mode and printDocumentTable ends
		// it, so these two must stay paired and in this order.
		setupColumns();
		printTableHeader();
		printDocumentTable(client);
		printPaymentSummary(client);
		printSignatures(company);
		newLine();
		// A centered stamp of the print time closes the content, before the page is filled to its
		// end.
		printText(DateFormats.formatDate(new Date(), "#yyMMddHHmmss#"), CENTER);

		fillToPageEnd();
		writeControlCode(PrinterCommand.CTRL_DEINIT);
	}
}
