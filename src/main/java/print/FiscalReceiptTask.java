/*
 * Runs one fiscal print job on the calling thread. The constructor builds a device handle from the
 * stored fiscal settings, and execute() picks one of three print paths from the printable's
 * runtime class. Each path records its thread so cancel() can interrupt it, connects, clears any
 * pending device transaction, prints, and reports progress through setStage. Success, interruption
 * and other exceptions end in stages 5, 7 and 6. Every path disconnects and forgets the thread in
 * a finally block, and each returns without any stage change when no printer was created.
 */
package print;

import app.util.FileLogger;
import content.SettingsStore;
import data.Document2;
import data.DocumentItem;
import data.Payment;
import print.fiscal.BasePrinter;
import print.fiscal.PrinterFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Drives a fiscal printer for one printable: a Document2 is sent as a receipt, a Payment as the
 * report of its date range, and anything else, null included, as a test page.
 */
final class FiscalReceiptTask extends PrintTask2 {

    /**
     * Volatile because cancel() reads it from another thread. It is non-null only while a print
     * method runs, so cancel() between runs does nothing.
     */
    private volatile Thread printThread; //for interrupting
    /**
     * Stays null if PrinterFactory.create returns null, and each print method checks this before
     * doing anything.
     */
    private BasePrinter printer;

    public FiscalReceiptTask(PrintingService service, Printable document, int copies) {
        // The base constructor copies this count into both job.copies and job.copiesLeft;
        // execute() passes job.copies on as the copy count.
        super(service, document, null, copies);

        SettingsStore settings = new SettingsStore(service);
        // Fiscal settings are read once here, so settings saved after construction do not reach
        // this task.
        printer = PrinterFactory.create(service, settings.getFiscalSettings());
    }

    private void printTestPage() {
        if (printer == null)
            return;

        try {
            printThread = Thread.currentThread();
            setStage(2, null); //connecting

            // A false return is turned into an IOException so it reaches the generic catch below,
            // which logs it and reports stage 6.
            if (!printer.connect()) //check connection
                throw new IOException("Connection failure");
            setStage(3, null); //connected, printing

            printer.cancelJob(); //abort the transaction
            if (!printer.feedPaper())
                throw new IOException("Error while starting form");

            printer.printText("STRONA TESTOWA", 40);
            printer.printLine((String) null);
            printer.printLine("123456789|123456789|123456789|123456789|");
            printer.printLine("abcdefghijklmnopqrstuvwxyz ąćęłńóśżź");
            printer.printLine("ABCDEFGHIJKLMNOPQRSTUVWXYZ ĄĆĘŁŃÓŚŻŹ");
            printer.printLine("~@#\u0024%^&*?!+-=_|.,:;<>(){}[]/\\`'\"");
            printer.printLine((String) null);

            if (!printer.printFooter())
                throw new IOException("Error while ending form");

            setStage(5, null); //complete
        } catch (InterruptedException ex) {
            // Reached when a printer call throws InterruptedException, as after cancel()
            // interrupts this thread. It is reported as stage 7 and is not logged.
            setStage(7, null); //cancelled
        } catch (Exception ex) {
            ex.printStackTrace();
            FileLogger.logError(ex);
            setStage(6, ex); //failed
        } finally {
            // Runs after success, cancellation and failure alike, including when connect()
            // returned false.
            printer.disconnect();
            printThread = null;
        }
    }

    @Override
    public void cancel() {
        // Copied to a local so the null check and interrupt() act on the same value even if the
        // print thread clears the field in between.
        Thread thread = printThread;
        if (thread != null)
            thread.interrupt();
    }

    @Override
    public void reset() {
    }

    @Override
    public void execute() {
        // A null document fails both instanceof tests and so prints a test page. Only the receipt
        // path uses the copy count.
        if (document instanceof Document2)
            printReceipt((Document2) document, job.copies);
        else if (document instanceof Payment)
            printAmount((Payment) document);
        else
            printTestPage();
    }

    /**
     * Prints one Document2 according to its type and refuses a receipt whose creation day differs
     * from the device clock's day. Lines are sent one at a time with a cancellation check between
     * them. Any error or interruption tries to cancel the open device job before the final stage
     * is reported.
     */
    private void printReceipt(Document2 receipt, int copies) {
        if (printer == null)
            return;

        if (receipt == null)
            return;

        try {
            printThread = Thread.currentThread();
            setStage(2, null); //connecting

            if (!printer.connect()) //check connection
                throw new IOException("Connection failure");

            printer.cancelJob();

            // Both times are compared as calendar days in the local time zone. For example, 1 ms
            // before and 1 ms after local midnight are different days. Any difference aborts
            // before anything prints.
            Date today = printer.getDateTime(); //read date from the device
            // A null time from the device is treated like an I/O failure and ends in stage 6.
            if (today == null)
                throw new IOException("Could not read device date");
            // This is thrown before stage 3 is set, so listeners see connecting followed directly
            // by failed.
            if (!sameLocalDay(today, receipt.created))
                throw new IllegalStateException("Date mismatch"); //and compare with document time

            setStage(3, null); //connected, printing

            // A type with no case here, or an item list that is null or empty, reaches stage 5
            // without printing anything.
            switch (receipt.type) {
                case PR:
                case FK: {
                    //printing products
                    ArrayList<DocumentItem> items = receipt.getItems();
                    if (items == null || items.isEmpty())
                        break;

                    // The empty-list check above means a transaction is only opened when there is
                    // at least one line to add.
                    if (!printer.startJob(receipt, copies))
                        throw new IOException("Error while starting transaction");

                    for (DocumentItem item : items) {
                        // Polled between items so cancel() stops the loop before the next line is
                        // sent. The call also clears the interrupt flag.
                        if (Thread.interrupted())
                            throw new InterruptedException();

                        if (!printer.printItem(item))
                            throw new IOException("Error while adding item: " + item.name);
                    }

                    if (!printer.closeReceipt())
                        throw new IOException("Error while ending transaction");

                    break;
                }
                case PO:
                case WO: {
                    ArrayList<DocumentItem> containers = receipt.getItems();
                    if (containers == null || containers.isEmpty())
                        break;

                    if (!printer.startJob(receipt, copies))
                        throw new IOException("Error while starting transaction");

                    // Same flow as the PR/FK case, except each entry goes through printRecord
                    // instead of printItem.
                    for (DocumentItem container : containers) {
                        if (Thread.interrupted())
                            throw new InterruptedException();

                        if (!printer.printRecord(container))
                            throw new IOException("Error while adding container: " + container.name);
                    }

                    if (!printer.closeReceipt())
                        throw new IOException("Error while ending transaction");

                    break;
                }
                case KP:
                case KPS:
                    // KP and KPS pass receipt.cash unchanged while KW and KWS pass its negation.
                    // For example, cash 25 is sent as 25 for KP and as -25 for KW. No job is
                    // started for these types.
                    if (!printer.setLineSpacing(receipt.cash))
                        throw new IOException("Error while setting cash value");
                    break;
                case KW:
                case KWS:
                    if (!printer.setLineSpacing(-receipt.cash))
                        throw new IOException("Error while setting cash value");
                    break;
            }

            setStage(5, null); //complete
        } catch (InterruptedException ex) {
            // The cancel is tried only when isReady() reports true. An IOException from either
            // call is swallowed so stage 7 is still reported.
            try {
                if (printer.isReady())
                    printer.cancelJob(); //interrupted, cancel printing
            } catch (IOException ignore) {}

            setStage(7, null); //cancelled
        } catch (Exception ex) {
            ex.printStackTrace();
            FileLogger.logError(ex);
            try {
                if (printer.isReady())
                    printer.cancelJob(); //aborted by error, cancel printing
            } catch (IOException ignore) {
            }

            setStage(6, ex); //failed
        } finally {
            printer.disconnect();
            printThread = null;
        }
    }

    /**
     * Compares calendar year and day of year in the JVM's default time zone and ignores the time
     * of day. For example, the last minute of one year and the first minute of the next differ in
     * YEAR, so the result is false.
     */
    private static boolean sameLocalDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Sends the payment's start and end dates to printDateRange after connecting. There is no date
     * check, and failures do not try to cancel a device job.
     */
    private void printAmount(Payment payment) {
        if (printer == null)
            return;

        if (payment == null)
            return;

        try {
            printThread = Thread.currentThread();
            setStage(2, null); //connecting

            if (!printer.connect()) //check connection
                throw new IOException("Connection failure");
            setStage(3, null); //connected, printing

            printer.cancelJob();

            printer.printDateRange(payment.getStartDate(), payment.getEndDate());
            setStage(5, null); //complete
        } catch (InterruptedException ex) {
            setStage(7, null); //cancelled
        } catch (Exception ex) {
            ex.printStackTrace();
            FileLogger.logError(ex);
            setStage(6, ex); //failed
        } finally {
            printer.disconnect();
            printThread = null;
        }
    }
}
