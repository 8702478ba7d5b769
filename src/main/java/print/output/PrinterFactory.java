/*
 * Picks the ReportPrinter subclass from the runtime type of the Printable; anything unmatched,
 * null included, gets TextSamplePrinter.
 */
package print.output;

import android.content.Context;

import data.Document2;
import data.Payment;
import data.ReportRow;

import print.Printable;
import print.values.ParcelableLong;

public final class PrinterFactory {

    /**
     * Checks run in order, so a source matching several types gets the first printer listed; the
     * caller must still call setPreferences before printReport.
     */
    public static ReportPrinter createPrinter(Context context, Printable source) {
        ReportPrinter destination;
        if (source instanceof Document2) {
            destination = new InvoicePrinter(context);
        }
        else if (source instanceof Payment) {
            destination = new SalesReportPrinter(context);
        }
        else if (source instanceof ReportRow) {
            destination = new DetailedReportPrinter(context);
        }
        else if (source instanceof ParcelableLong) {
            destination = new DebtReportPrinter(context);
        }
        else {
            destination = new TextSamplePrinter(context);
        }
        return destination;
    }
}
