/*
 * Maps a printer type to its task class. A null type returns null, and the fiscal task ignores
 * jobName.
 */
package print;

public final class PrintTaskFactory {

    public static PrintTask2 create(PrinterType type, PrintingService service, Printable document, String jobName, int jobCopies) {
        if (type == null)
            return null;

        switch (type) {
            case MAIN:
                return new PrintTask(service, document, jobName, jobCopies);
            case FISCAL:
                return new FiscalReceiptTask(service, document, jobCopies);
        }

        return null;
    }
}
