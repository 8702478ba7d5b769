/*
 * Prints a detailed report on a character printer: each report row carries SQL text whose result
 * rows become numbered table records, followed by totals taken from the report itself.
 * printContent runs a fixed sequence: printer init and line spacing, an optional demo banner,
 * setColumnWidths, the company block, title, column headers, records and totals, page fill, and
 * deinit. The three Columns fields are shared state: setColumnWidths writes them, and
 * printColumnHeaders and printRows read them, so it must run first for each document. Report types
 * fall into three groups that print net, gross and cash; net and gross; or cash only.
 */
package print.output;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.mayer.esale2.R;

import data.CompanyInfo;
import data.ReportRow;

import java.io.IOException;

import print.LineSpacing;
import print.Printable;
import print.PrinterCommand;

import app.util.DateFormats;
import app.util.LicenseManager;
import app.util.NumberFormatter;

import db.CursorText;

/**
 * Supplies printContent to ReportPrinter and relies on its inherited preferences and its text,
 * row, style and control-code helpers.
 */
final class DetailedReportPrinter extends ReportPrinter {

    /**
     * Database singleton opened in the constructor; supplies the company config for the header and
     * runs each report's query.
     */
    private data.AppDatabase repository;

    /**
     * Formats every printed amount, both the per-record cursor doubles and the report totals.
     */
    private NumberFormatter numberFormatter;

    /**
     * Rebuilt by setColumnWidths for each document; detailTable is assigned only for types 0, 1
     * and 4 at widths other than 48, 50, 64 and 80, where each record spans two printed lines.
     */
    private ReportPrinter.Columns itemTable;
    private ReportPrinter.Columns detailTable;
    private ReportPrinter.Columns totalTable;

    DetailedReportPrinter(Context context) {
        super(context);
        repository = data.AppDatabase.getInstance();
        // Opening the default database here lets findConfig and rawQuery in printContent work
        // without further setup.
        repository.openDefault(context);
        numberFormatter = new NumberFormatter();
    }

    @Override
    protected void printContent(Printable document) throws IOException {
        // Any Printable that is not a ReportRow fails here with a ClassCastException before
        // anything is written.
        ReportRow row = (ReportRow) document;
        // CTRL_INIT opens the job and CTRL_DEINIT at the end closes it; all output below is
        // written between the two.
        writeControlCode(PrinterCommand.CTRL_INIT);
        // Double spacing needs both the preference and printer support for the command; in every
        // other case single spacing is set explicitly, even when double was requested.
        if (preferences.lineSpacing == LineSpacing.DOUBLE && preferences.supportsCommand(PrinterCommand.INTERLINE_DOUBLE)) {
            applyStyle(PrinterCommand.INTERLINE_DOUBLE);
        } else {
            applyStyle(PrinterCommand.INTERLINE_SINGLE);
        }
        // Without a valid stored licence, a centred demo banner and a blank line precede all other
        // output.
        if (!LicenseManager.getInstance().isStoredValid()) {
            printText("***** DEMO *****", ReportPrinter.Alignment.CENTER);
            newLine();
        }
        // Must precede the header and record printing, which both read the tables built here.
        setColumnWidths(row);
        printCompanyBlock(repository.findConfig());
        printReportTitle(row);
        printColumnHeaders(row);
        printRows(row);
        // Pads the rest of the page after the totals and before deinit.
        fillToPageEnd();
        writeControlCode(PrinterCommand.CTRL_DEINIT);
    }

    /**
     * Selects the tables by report type group and preferences.width, so each listed width gets
     * rows that fit within it; for example, type 0 at width 48 gives a 5+15+8+8+8 = 44-wide row. A
     * type outside all three groups assigns nothing, so the fields keep the values from an earlier
     * call, or null.
     */
    private void setColumnWidths(ReportRow row) {
        switch (row.type) {
            // Net, gross and cash group: the item row has number, date and three amounts, and the
            // total row has a label plus three amounts.
            case 0:
            case 1:
            case 4:
                switch (preferences.width) {
                    // 48: row 5+15+8+8+8 = 44 wide; total label 21 plus three 8-wide amounts = 45.
                    case 48:
                        itemTable = new ReportPrinter.Columns(5);
                        itemTable.addColumn(5, ReportPrinter.Alignment.LEFT);
                        itemTable.addColumn(15, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        totalTable = new ReportPrinter.Columns(4);
                        totalTable.addColumn(21, ReportPrinter.Alignment.LEFT);
                        totalTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        totalTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        totalTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        break;
                    // Same as 48 with two extra characters in the second column and the total
                    // label: row 46, total 47.
                    case 50:
                        itemTable = new ReportPrinter.Columns(5);
                        itemTable.addColumn(5, ReportPrinter.Alignment.LEFT);
                        itemTable.addColumn(17, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        totalTable = new ReportPrinter.Columns(4);
                        totalTable.addColumn(23, ReportPrinter.Alignment.CENTER);
                        totalTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        totalTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        totalTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        break;
                    // 64 widens the amounts to 12: row 5+19+36 = 60, total 25+36 = 61.
                    case 64:
                        itemTable = new ReportPrinter.Columns(5);
                        itemTable.addColumn(5, ReportPrinter.Alignment.LEFT);
                        itemTable.addColumn(19, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        totalTable = new ReportPrinter.Columns(4);
                        totalTable.addColumn(25, ReportPrinter.Alignment.CENTER);
                        totalTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        totalTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        totalTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        break;
                    // Only 80 gives the document id its own left-aligned 28-wide column, making
                    // six columns: 5+28+18+24 = 75; total 53+24 = 77.
                    case 80:
                        itemTable = new ReportPrinter.Columns(6);
                        itemTable.addColumn(5, ReportPrinter.Alignment.LEFT);
                        itemTable.addColumn(28, ReportPrinter.Alignment.LEFT);
                        itemTable.addColumn(18, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        totalTable = new ReportPrinter.Columns(4);
                        totalTable.addColumn(53, ReportPrinter.Alignment.CENTER);
                        totalTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        totalTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        totalTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        break;
                    // Any other width, 40 included, splits a record over two tables: number and id
                    // on one line (5+34 = 39), then date and three amounts (13+24 = 37), with the
                    // total row aligned to that second line.
                    default:
                        itemTable = new ReportPrinter.Columns(2);
                        itemTable.addColumn(5, ReportPrinter.Alignment.LEFT);
                        itemTable.addColumn(34, ReportPrinter.Alignment.LEFT);
                        detailTable = new ReportPrinter.Columns(4);
                        detailTable.addColumn(13, ReportPrinter.Alignment.RIGHT);
                        detailTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        detailTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        detailTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        totalTable = new ReportPrinter.Columns(4);
                        totalTable.addColumn(13, ReportPrinter.Alignment.CENTER);
                        totalTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        totalTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        totalTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        break;
                }
                break;
            // Net and gross group: four item columns, and the total row has a label plus two
            // amounts.
            case 2:
            case 3:
            case 5:
            case 6:
            case 11:
            case 12:
            case 13:
                switch (preferences.width) {
                    // 48: row 5+16+12+12 = 45; total 22+24 = 46.
                    case 48:
                        itemTable = new ReportPrinter.Columns(4);
                        itemTable.addColumn(5, ReportPrinter.Alignment.LEFT);
                        itemTable.addColumn(16, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        totalTable = new ReportPrinter.Columns(3);
                        totalTable.addColumn(22, ReportPrinter.Alignment.CENTER);
                        totalTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        totalTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        break;
                    case 50:
                        itemTable = new ReportPrinter.Columns(4);
                        itemTable.addColumn(5, ReportPrinter.Alignment.LEFT);
                        itemTable.addColumn(18, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        totalTable = new ReportPrinter.Columns(3);
                        totalTable.addColumn(24, ReportPrinter.Alignment.CENTER);
                        totalTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        totalTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        break;
                    // 64 lengthens the date column to 32: row 61, total 38+24 = 62.
                    case 64:
                        itemTable = new ReportPrinter.Columns(4);
                        itemTable.addColumn(5, ReportPrinter.Alignment.LEFT);
                        itemTable.addColumn(32, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        totalTable = new ReportPrinter.Columns(3);
                        totalTable.addColumn(38, ReportPrinter.Alignment.CENTER);
                        totalTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        totalTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        break;
                    // 80 again adds a left-aligned id column: 5+28+19+24 = 76; total 54+24 = 78.
                    case 80:
                        itemTable = new ReportPrinter.Columns(5);
                        itemTable.addColumn(5, ReportPrinter.Alignment.LEFT);
                        itemTable.addColumn(28, ReportPrinter.Alignment.LEFT);
                        itemTable.addColumn(19, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        totalTable = new ReportPrinter.Columns(3);
                        totalTable.addColumn(54, ReportPrinter.Alignment.CENTER);
                        totalTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        totalTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        break;
                    // Other widths keep four columns but shrink the amounts to 8: 5+16+16 = 37;
                    // total 22+16 = 38.
                    default:
                        itemTable = new ReportPrinter.Columns(4);
                        itemTable.addColumn(5, ReportPrinter.Alignment.LEFT);
                        itemTable.addColumn(16, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        totalTable = new ReportPrinter.Columns(3);
                        totalTable.addColumn(22, ReportPrinter.Alignment.CENTER);
                        totalTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        totalTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        break;
                }
                break;
            // Cash-only group: the total row is just a label and one amount.
            case 7:
            case 8:
            case 9:
            case 10:
                switch (preferences.width) {
                    // 40 and every unlisted width share this three-column layout, 38 wide, with no
                    // id column; printRows puts the id on its own line.
                    case 40:
                    default:
                        itemTable = new ReportPrinter.Columns(3);
                        itemTable.addColumn(5, ReportPrinter.Alignment.LEFT);
                        itemTable.addColumn(18, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(15, ReportPrinter.Alignment.RIGHT);
                        totalTable = new ReportPrinter.Columns(2);
                        totalTable.addColumn(24, ReportPrinter.Alignment.CENTER);
                        totalTable.addColumn(15, ReportPrinter.Alignment.RIGHT);
                        break;
                    // 48 has four columns: number, id (20), date (12) and cash (8) = 45; total
                    // 39+8 = 47.
                    case 48:
                        itemTable = new ReportPrinter.Columns(4);
                        itemTable.addColumn(5, ReportPrinter.Alignment.LEFT);
                        itemTable.addColumn(20, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        totalTable = new ReportPrinter.Columns(2);
                        totalTable.addColumn(39, ReportPrinter.Alignment.CENTER);
                        totalTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        break;
                    case 50:
                        itemTable = new ReportPrinter.Columns(4);
                        itemTable.addColumn(5, ReportPrinter.Alignment.LEFT);
                        itemTable.addColumn(22, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        totalTable = new ReportPrinter.Columns(2);
                        totalTable.addColumn(41, ReportPrinter.Alignment.CENTER);
                        totalTable.addColumn(8, ReportPrinter.Alignment.RIGHT);
                        break;
                    // 64 widens cash to 12: 5+32+12+12 = 61; total 51+12 = 63.
                    case 64:
                        itemTable = new ReportPrinter.Columns(4);
                        itemTable.addColumn(5, ReportPrinter.Alignment.LEFT);
                        itemTable.addColumn(32, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        totalTable = new ReportPrinter.Columns(2);
                        totalTable.addColumn(51, ReportPrinter.Alignment.CENTER);
                        totalTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        break;
                    // 80 makes the id column 41 wide and left-aligned: 5+41+19+12 = 77; total
                    // 47+32 = 79.
                    case 80:
                        itemTable = new ReportPrinter.Columns(4);
                        itemTable.addColumn(5, ReportPrinter.Alignment.LEFT);
                        itemTable.addColumn(41, ReportPrinter.Alignment.LEFT);
                        itemTable.addColumn(19, ReportPrinter.Alignment.RIGHT);
                        itemTable.addColumn(12, ReportPrinter.Alignment.RIGHT);
                        totalTable = new ReportPrinter.Columns(2);
                        totalTable.addColumn(47, ReportPrinter.Alignment.CENTER);
                        totalTable.addColumn(32, ReportPrinter.Alignment.RIGHT);
                        break;
                }
                break;
        }
    }

    private void printReportTitle(ReportRow row) throws IOException {
        // Title is a format resource filled with the report's data code, printed wide and centred.
        printText(getFormattedString(R.string.print_detailed_report_title, row.getDataCode(getResources2())), Alignment.CENTER, PrinterCommand.STYLE_WIDE);
        // Start and end dates both use dd.MM.yyyy; the two blank lines after them separate the
        // title from the headers.
        printText(DateFormats.formatDate(row.startDate, "dd.MM.yyyy") + " - " + DateFormats.formatDate(row.endDate, "dd.MM.yyyy"), Alignment.CENTER);
        newLine();
        newLine();
    }

    /**
     * Headers mirror the row layouts in printRows column for column. Header rows go through
     * header(), while data rows use the tables as built.
     */
    private void printColumnHeaders(ReportRow row) throws IOException {
        // Labels are bold, between two dash lines as wide as the paper, and come from string
        // resources.
        applyStyle(PrinterCommand.STYLE_BOLD);
        printDashLine(preferences.width);
        switch (row.type) {
            case 0:
            case 1:
            case 4:
                switch (preferences.width) {
                    // At 40 the labels sit on two lines to match the two-table record layout;
                    // widths not listed here print no labels for this group, only the dash lines.
                    case 40:
                        printRow(itemTable.header(), getString(R.string.print_column_no), getString(R.string.print_column_doc_id));
                        printRow(detailTable.header(), getString(R.string.print_column_created), getString(R.string.print_column_net), getString(R.string.print_column_gross), getString(R.string.print_column_cash));
                        break;
                    case 48:
                    case 50:
                    case 64:
                        // The id label gets its own line above the five-column header, as
                        // printRows gives each record's id its own line at these widths.
                        printText(getString(R.string.print_column_doc_id));
                        printRow(itemTable.header(), getString(R.string.print_column_no), getString(R.string.print_column_created), getString(R.string.print_column_net), getString(R.string.print_column_gross), getString(R.string.print_column_cash));
                        break;
                    case 80:
                        // Six labels for the six-column 80 layout; falling through into default
                        // only breaks.
                        printRow(itemTable.header(), getString(R.string.print_column_no), getString(R.string.print_column_doc_id), getString(R.string.print_column_created), getString(R.string.print_column_net), getString(R.string.print_column_gross), getString(R.string.print_column_cash));
                    default:
                        break;

                }
                break;
            case 2:
            case 3:
            case 5:
            case 6:
            case 11:
            case 12:
            case 13:
                switch (preferences.width) {
                    // 40 is grouped with 48 to 64 here, while setColumnWidths sends 40 to its
                    // default; both layouts have four columns, so the labels fit either.
                    case 40:
                    case 48:
                    case 50:
                    case 64:
                        printText(getString(R.string.print_column_doc_id));
                        printRow(itemTable.header(), getString(R.string.print_column_no), getString(R.string.print_column_created), getString(R.string.print_column_net), getString(R.string.print_column_gross));
                        break;
                    case 80:
                        // Five labels match the 80 layout, which has an inline id column.
                        printRow(itemTable.header(), getString(R.string.print_column_no), getString(R.string.print_column_doc_id), getString(R.string.print_column_created), getString(R.string.print_column_net), getString(R.string.print_column_gross));
                    default:
                        break;

                }
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                switch (preferences.width) {
                    // Only 40 prints the id label on its own line, matching the three-column
                    // table; other unlisted widths get no labels here.
                    case 40:
                        printText(getString(R.string.print_column_doc_id));
                        printRow(itemTable.header(), getString(R.string.print_column_no), getString(R.string.print_column_created), getString(R.string.print_column_cash));
                        break;
                    case 48:
                    case 50:
                    case 64:
                    case 80:
                        // From 48 up, the id is an inline column, so four labels fill the
                        // four-column table.
                        printRow(itemTable.header(), getString(R.string.print_column_no), getString(R.string.print_column_doc_id), getString(R.string.print_column_created), getString(R.string.print_column_cash));
                    default:
                        break;

                }
                break;
        }
        printDashLine(preferences.width);
        applyStyle(PrinterCommand.STYLE_BOLD_END);
    }

    /**
     * Runs the SQL text from the report's note and prints one record per result row, then the
     * totals from the report's own fields rather than sums of the rows. The cursor columns used
     * are 1 for the document id, 5 for the date text, and 7, 8 and 9 for net, gross and cash,
     * matching the header labels.
     */
    private void printRows(ReportRow row) throws IOException {
        Cursor cursor = null;
        try {
            // The query text comes from row.getNote(); the empty array means no placeholders are
            // bound.
            cursor = repository.rawQuery(row.getNote(), new String[0]);
            switch (row.type) {
                case 0:
                case 1:
                case 4:
                    switch (preferences.width) {
                        case 48:
                        case 50:
                        case 64:
                            // Each record takes two lines: the id, then number, date and three
                            // amounts. The position is zero-based, so the first row prints 1; the
                            // flag is true for every row but the last.
                            while (cursor.moveToNext()) {
                                printText(CursorText.getString(cursor, 1));
                                printRow(itemTable, !cursor.isLast(), Integer.toString(cursor.getPosition() + 1),
                                        DateFormats.reformatDate(cursor.getString(5), "dd.MM.yyyy", "yyyy-MM-dd"),
                                        numberFormatter.formatDouble(cursor.getDouble(7)),
                                        numberFormatter.formatDouble(cursor.getDouble(8)),
                                        numberFormatter.formatDouble(cursor.getDouble(9))
                                );
                            }
                            break;
                        case 80:
                            // At 80 the id is an inline column, so each record is a single
                            // six-column line.
                            while (cursor.moveToNext()) {
                                printRow(itemTable, !cursor.isLast(),
                                        Integer.toString(cursor.getPosition() + 1),
                                        CursorText.getString(cursor, 1),
                                        DateFormats.reformatDate(cursor.getString(5), "dd.MM.yyyy", "yyyy-MM-dd"),
                                        numberFormatter.formatDouble(cursor.getDouble(7)),
                                        numberFormatter.formatDouble(cursor.getDouble(8)),
                                        numberFormatter.formatDouble(cursor.getDouble(9))
                                );
                            }
                            break;
                        default:
                            // Two tables per record: itemTable gets the number and id without the
                            // last-row flag, and detailTable gets the date and amounts with it.
                            while (cursor.moveToNext()) {
                                printRow(itemTable, Integer.toString(cursor.getPosition() + 1), CursorText.getString(cursor, 1));
                                printRow(detailTable, !cursor.isLast(),
                                        DateFormats.reformatDate(cursor.getString(5), "dd.MM.yyyy", "yyyy-MM-dd"),
                                        numberFormatter.formatDouble(cursor.getDouble(7)),
                                        numberFormatter.formatDouble(cursor.getDouble(8)),
                                        numberFormatter.formatDouble(cursor.getDouble(9))
                                );
                            }
                            break;

                    }
                    break;
                case 2:
                case 3:
                case 5:
                case 6:
                case 11:
                case 12:
                case 13:
                    switch (preferences.width) {
                        // Only 80 puts the id inline; every other width prints it on its own line
                        // before the four-column row.
                        case 80:
                            while (cursor.moveToNext()) {
                                printRow(itemTable, !cursor.isLast(),
                                        Integer.toString(cursor.getPosition() + 1),
                                        CursorText.getString(cursor, 1),
                                        DateFormats.reformatDate(cursor.getString(5), "dd.MM.yyyy", "yyyy-MM-dd"),
                                        numberFormatter.formatDouble(cursor.getDouble(7)),
                                        numberFormatter.formatDouble(cursor.getDouble(8))
                                );
                            }
                            break;
                        default:
                            while (cursor.moveToNext()) {
                                printText(CursorText.getString(cursor, 1));
                                printRow(itemTable, !cursor.isLast(), Integer.toString(cursor.getPosition() + 1),
                                        DateFormats.reformatDate(cursor.getString(5), "dd.MM.yyyy", "yyyy-MM-dd"),
                                        numberFormatter.formatDouble(cursor.getDouble(7)),
                                        numberFormatter.formatDouble(cursor.getDouble(8))
                                );
                            }
                            break;

                    }
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    switch (preferences.width) {
                        case 48:
                        case 50:
                        case 64:
                        case 80:
                            // From 48 up, the id is inline with only the cash amount from column
                            // 9; the default below moves the id to its own line for the
                            // three-column table.
                            while (cursor.moveToNext()) {
                                printRow(itemTable, !cursor.isLast(),
                                        Integer.toString(cursor.getPosition() + 1),
                                        CursorText.getString(cursor, 1),
                                        DateFormats.reformatDate(cursor.getString(5), "dd.MM.yyyy", "yyyy-MM-dd"),
                                        numberFormatter.formatDouble(cursor.getDouble(9)));
                            }
                            break;
                        default:
                            while (cursor.moveToNext()) {
                                printText(CursorText.getString(cursor, 1));
                                printRow(itemTable, !cursor.isLast(),
                                        Integer.toString(cursor.getPosition() + 1),
                                        DateFormats.reformatDate(cursor.getString(5), "dd.MM.yyyy", "yyyy-MM-dd"),
                                        numberFormatter.formatDouble(cursor.getDouble(9)));
                            }
                            break;

                    }
                    break;
            }
        } finally {
            // Closing in finally releases the cursor even when printing throws an IOException; the
            // null check covers rawQuery failing before assignment.
            if (cursor != null) cursor.close();
        }
        // Totals print bold between dash lines and use the same amount set as the group's records,
        // for example net, gross and amount for types 0, 1 and 4.
        applyStyle(PrinterCommand.STYLE_BOLD);
        printDashLine(preferences.width);
        switch (row.type) {
            case 0:
            case 1:
            case 4:
                printRow(totalTable,
                        getString(R.string.print_column_total),
                        numberFormatter.formatDouble(row.net),
                        numberFormatter.formatDouble(row.gross),
                        numberFormatter.formatDouble(row.amount));
                break;
            case 2:
            case 3:
            case 5:
            case 6:
            case 11:
            case 12:
            case 13:
                printRow(totalTable,
                        getString(R.string.print_column_total),
                        numberFormatter.formatDouble(row.net),
                        numberFormatter.formatDouble(row.gross));
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                // The cash-only group totals just row.amount, which sits under the cash column.
                printRow(totalTable, getString(R.string.print_column_total), numberFormatter.formatDouble(row.amount));
                break;
        }
        printDashLine(preferences.width);
        applyStyle(PrinterCommand.STYLE_BOLD_END);
    }

    /**
     * Prints nothing when no config exists. Address lines and contact fields that are null or
     * empty, as TextUtils.isEmpty treats both, are skipped instead of leaving blank lines.
     */
    private void printCompanyBlock(CompanyInfo info) throws IOException {
        if (info == null) return;
        // The heading is written without ending the line; the two-space indent and newLine in the
        // representative branch below depend on this.
        printStyledText(getString(R.string.entity_company), null, PrinterCommand.STYLE_WIDE);
        newLine();
        if (!TextUtils.isEmpty(info.line1)) printText(info.line1);
        if (!TextUtils.isEmpty(info.line2)) printText(info.line2);
        if (!TextUtils.isEmpty(info.line3)) printText(info.line3);
        if (!TextUtils.isEmpty(info.line4)) printText(info.line4);
        newLine();
        printStyledText(getString(R.string.entity_representative), null, PrinterCommand.STYLE_WIDE);
        // A present name follows the wide heading after two spaces; otherwise newLine ends the
        // heading line alone.
        if (!TextUtils.isEmpty(info.representativeName)) printText("  " + info.representativeName);
        else newLine();
        if (!TextUtils.isEmpty(info.representativePhone)) printText(info.representativePhone);
        if (!TextUtils.isEmpty(info.representativeEmail)) printText(info.representativeEmail);
        newLine();
        newLine();
    }
}
