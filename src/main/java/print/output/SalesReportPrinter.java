/*
 * Prints a sales summary for a Payment: printer init and line spacing, a demo banner when the
 * stored license is not valid, the company block from the database config, a title with the date
 * range, and a table of report rows. It then pads to the page end and sends the deinit code.
 * Column layouts are picked from preferences.width, so setupColumns must run before printItems.
 * The database is opened in the constructor and read once, for the company config.
 */
package print.output;

import android.content.Context;
import android.text.TextUtils;

import com.mayer.esale2.R;

import data.AppDatabase;
import data.CompanyInfo;
import data.Payment;
import data.ReportRow;

import app.util.DateFormats;
import app.util.LicenseManager;
import app.util.NumberFormatter;

import print.LineSpacing;
import print.PrinterCommand;
import print.Printable;

import java.io.IOException;

final class SalesReportPrinter extends ReportPrinter {

    private AppDatabase database;
    private NumberFormatter numberFormatter;
    private Columns summaryColumns;
    private Columns itemColumns;

    SalesReportPrinter(Context context) {
        super(context);
        database = AppDatabase.getInstance();
        database.openDefault(context);
        numberFormatter = new NumberFormatter();
    }

    private void printHeader(Payment payment) throws IOException {
        // STYLE_WIDE is applied before aligning, so on models where wide doubles charScale the
        // title is centered within half as many characters.
        printText(getString(R.string.print_report_title), Alignment.CENTER, PrinterCommand.STYLE_WIDE);

        // Both dates are shown as day.month.year, centered under the title.
        String from = DateFormats.formatDate(payment.getStartDate(), "dd.MM.yyyy");
        String to = DateFormats.formatDate(payment.getEndDate(), "dd.MM.yyyy");
        printText(from + " - " + to, Alignment.CENTER);
        
        newLine();
        newLine();
    }

    private void setupColumns() {
        // Each layout fills exactly the line: the item widths plus three one-character delimiters
        // make 11+11+11+12+3 = 48. The first two summary columns and their delimiter match the
        // first item column, 3+1+7 = 11, so values line up in both row types. setPreferences
        // stores width 132 as 80, so condensed output uses the 80 layout.
        switch (preferences.width) {
        case 48:
            itemColumns = new Columns(4);
            itemColumns.addColumn(11, Alignment.LEFT);
            itemColumns.addColumn(11, Alignment.RIGHT);
            itemColumns.addColumn(11, Alignment.RIGHT);
            itemColumns.addColumn(12, Alignment.RIGHT);

            summaryColumns = new Columns(5);
            summaryColumns.addColumn(3, Alignment.LEFT);
            summaryColumns.addColumn(7, Alignment.RIGHT);
            summaryColumns.addColumn(11, Alignment.RIGHT);
            summaryColumns.addColumn(11, Alignment.RIGHT);
            summaryColumns.addColumn(12, Alignment.RIGHT);
            break;
        case 50:
            itemColumns = new Columns(4);
            itemColumns.addColumn(11, Alignment.LEFT);
            itemColumns.addColumn(12, Alignment.RIGHT);
            itemColumns.addColumn(12, Alignment.RIGHT);
            itemColumns.addColumn(12, Alignment.RIGHT);

            summaryColumns = new Columns(5);
            summaryColumns.addColumn(3, Alignment.LEFT);
            summaryColumns.addColumn(7, Alignment.RIGHT);
            summaryColumns.addColumn(12, Alignment.RIGHT);
            summaryColumns.addColumn(12, Alignment.RIGHT);
            summaryColumns.addColumn(12, Alignment.RIGHT);
            break;
        case 64:
            itemColumns = new Columns(4);
            itemColumns.addColumn(13, Alignment.LEFT);
            itemColumns.addColumn(16, Alignment.RIGHT);
            itemColumns.addColumn(16, Alignment.RIGHT);
            itemColumns.addColumn(16, Alignment.RIGHT);

            summaryColumns = new Columns(5);
            summaryColumns.addColumn(3, Alignment.LEFT);
            summaryColumns.addColumn(9, Alignment.RIGHT);
            summaryColumns.addColumn(16, Alignment.RIGHT);
            summaryColumns.addColumn(16, Alignment.RIGHT);
            summaryColumns.addColumn(16, Alignment.RIGHT);
            break;
        case 80:
            itemColumns = new Columns(4);
            itemColumns.addColumn(20, Alignment.LEFT);
            itemColumns.addColumn(19, Alignment.RIGHT);
            itemColumns.addColumn(19, Alignment.RIGHT);
            itemColumns.addColumn(19, Alignment.RIGHT);

            summaryColumns = new Columns(5);
            summaryColumns.addColumn(3, Alignment.LEFT);
            summaryColumns.addColumn(16, Alignment.RIGHT);
            summaryColumns.addColumn(19, Alignment.RIGHT);
            summaryColumns.addColumn(19, Alignment.RIGHT);
            summaryColumns.addColumn(19, Alignment.RIGHT);
            break;
        default:
            // Any other width gets a 40-column layout: 10+9+9+9+3 for items and 3+6+9+9+9+4 for
            // summaries.
            itemColumns = new Columns(4);
            itemColumns.addColumn(10, Alignment.LEFT);
            itemColumns.addColumn(9, Alignment.RIGHT);
            itemColumns.addColumn(9, Alignment.RIGHT);
            itemColumns.addColumn(9, Alignment.RIGHT);

            summaryColumns = new Columns(5);
            summaryColumns.addColumn(3, Alignment.LEFT);
            summaryColumns.addColumn(6, Alignment.RIGHT);
            summaryColumns.addColumn(9, Alignment.RIGHT);
            summaryColumns.addColumn(9, Alignment.RIGHT);
            summaryColumns.addColumn(9, Alignment.RIGHT);
            break;
        }
    }

    @Override
    protected void printContent(Printable content) throws IOException {
        Payment payment = (Payment) content;

        // CTRL_INIT goes through writeControlCode because applyStyle skips control commands.
        writeControlCode(PrinterCommand.CTRL_INIT);
        // Double spacing is used only when requested and the printer has that command; otherwise
        // single spacing is sent explicitly.
        if (preferences.lineSpacing == LineSpacing.DOUBLE && preferences.supportsCommand(PrinterCommand.INTERLINE_DOUBLE)) {
            applyStyle(PrinterCommand.INTERLINE_DOUBLE);
        }
        else {
            applyStyle(PrinterCommand.INTERLINE_SINGLE);
        }

        LicenseManager licenseManager = LicenseManager.getInstance();
        if (!licenseManager.isStoredValid()) {
            printText("***** DEMO *****", Alignment.CENTER);
            newLine();
        }

        setupColumns();
        // A null config makes printCompany return without printing anything.
        printCompany(database.findConfig());
        printHeader(payment);
        printItems(payment);
        // Pads to the footer or prints the tear line, before the deinit code.
        fillToPageEnd();
        
        writeControlCode(PrinterCommand.CTRL_DEINIT);
    }
    
    private void printCompany(CompanyInfo company) throws IOException {
        if (company == null) {
            return;
        }
        
        printStyledText(getString(R.string.entity_company), null, PrinterCommand.STYLE_WIDE);
        newLine();

        if (!TextUtils.isEmpty(company.line1)) {
            printText(company.line1);
        }
        if (!TextUtils.isEmpty(company.line2)) {
            printText(company.line2);
        }
        if (!TextUtils.isEmpty(company.line3)) {
            printText(company.line3);
        }
        if (!TextUtils.isEmpty(company.phone)) {
            printText(company.phone);
        }
        
        newLine();

        // The heading is left without a line break so the representative's name follows on the
        // same line after two spaces; with no name, newLine ends the heading line instead.
        printStyledText(getString(R.string.entity_representative), null, PrinterCommand.STYLE_WIDE);

        if (!TextUtils.isEmpty(company.representativeName)) {
            printText("  " + company.representativeName);
        }
        else {
            newLine();
        }
        if (!TextUtils.isEmpty(company.representativePhone)) {
            printText(company.representativePhone);
        }
        if (!TextUtils.isEmpty(company.representativeEmail)) {
            printText(company.representativeEmail);
        }
        
        newLine();
        newLine();
    }

    private void printItems(Payment payment) throws IOException {
        applyStyle(PrinterCommand.STYLE_BOLD);

        printSeparator();

        // header() copies the columns, so right-aligning the first title does not change
        // itemColumns.
        Columns col = itemColumns.header();
        col.get(0).alignment = Alignment.RIGHT;
        // Four titles for the four item columns; a title longer than its column wraps into extra
        // header lines.
        printRow(col,
                getString(R.string.print_column_count),
                getString(R.string.print_column_net),
                getString(R.string.print_column_gross),
                getString(R.string.print_column_cash));

        printSeparator();

        applyStyle(PrinterCommand.STYLE_BOLD_END);
        
        // Null cells print as blanks in printRow.
        String empty = null;

        for (ReportRow item : payment.getRows()) {
            // Rows with a count use the five summary columns, with the code in the narrow first
            // column; rows without a count are printed bold across the four item columns.
            if (item.hasCount()) {
                printRow(summaryColumns,
                        item.getDataCode(getResources2()), 
                        Integer.toString(item.count),
                        item.hasNet() ? numberFormatter.formatDouble(item.net) : empty,
                        item.hasGross() ? numberFormatter.formatDouble(item.gross) : empty,
                        item.hasAmount() ? numberFormatter.formatDouble(item.amount) : empty);
            }
            else {
                applyStyle(PrinterCommand.STYLE_BOLD);

                // A separator comes before every count-less row except type 10 and after every one
                // except type 13.
                if (item.type != 10) {
                    printSeparator();
                }

                printRow(itemColumns,
                        item.getDataCode(getResources2()), 
                        item.hasNet() ? numberFormatter.formatDouble(item.net) : empty,
                        item.hasGross() ? numberFormatter.formatDouble(item.gross) : empty,
                        item.hasAmount() ? numberFormatter.formatDouble(item.amount) : empty);

                if (item.type != 13) {
                    printSeparator();
                }

                applyStyle(PrinterCommand.STYLE_BOLD_END);
            }
        }

        // Closing separator, in bold, under the whole table.
        applyStyle(PrinterCommand.STYLE_BOLD);

        printSeparator();

        applyStyle(PrinterCommand.STYLE_BOLD_END);
    }
}
