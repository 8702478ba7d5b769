/*
 * Base for print tasks. It keeps the service, the printable and a PrintJobInfo built from the
 * label and copy count, and forwards stage changes to the service.
 */
package print;

public abstract class PrintTask2 {

    protected PrintingService service;
    protected Printable document;
    protected PrintJobInfo job;

    PrintTask2(PrintingService service, Printable document, String label, int copies) {
        this.service = service;
        this.document = document;

        job = new PrintJobInfo();
        job.name = label;
        job.copies = job.copiesLeft = copies;
    }

    public abstract void cancel();
    public abstract void reset();
    public abstract void execute();

    /**
     * job.stage is updated before the service is notified, so a listener reading getJob() sees the
     * new stage.
     */
    protected final void setStage(int state, Object userArg) {
        job.stage = state;
        service.onPrintStateChanged(state, userArg);
    }

    public PrintJobInfo getJob() {
        return job;
    }
}
