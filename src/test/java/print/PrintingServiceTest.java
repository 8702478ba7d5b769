/*
 * Checks print jobs handled by PrintingService, with the printers' ports written into the app
 * preferences. setUp starts a NetworkPrinter for the main printer and tearDown closes it; fiscal
 * tests add their own device and point the fiscal settings at it. Jobs come either from clicks on
 * the real screens, picked up as the next started service, or from printJob. runJob handles each
 * job synchronously and returns the last state broadcast the service kept. received then takes
 * exactly one job from the printer and decodes it in the charset the settings name.
 */
package print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.mayer.esale2.R;

import activities.PreferenceActivity;
import content.ProfileSettings;
import data.AppDatabase;
import data.Document2;
import data.DocumentItem;
import data.DocumentType;
import data.PaymentType;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import standin.NetworkPrinter;
import standin.PosnetPrinter;

/**
 * Print jobs through PrintingService, as the screens start it, to the stand-in printers on
 * localhost that the printer settings point at.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Decodes printer output with the same charset the settings give the service.
     */
    private final Charset cp852 = Charset.forName("CP852");
    /**
     * A new printer per test, so one test's jobs never reach another test's awaitJobs.
     */
    private NetworkPrinter printer;

    @Before
    public void setUp() throws IOException {
        printer = new NetworkPrinter();
        usePrinterAt(printer.getPort());
    }

    @After
    public void tearDown() throws IOException {
        printer.close();
    }

    /** A network printer with CP852 text, no pause between copies and no prompt at the end. */
    private void usePrinterAt(int port) {
        // commit stores the values synchronously, before the service is created.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("printer:interface", "NETWORK")
                .putString("printer:network-address", "127.0.0.1")
                .putInt("printer:port", port)
                .putString("printer:charset", "CP852")
                .putInt("printer:delay-copy", 1)
                .commit();
    }

    /** A fiscal printer of the given protocol on the network. */
    private void useFiscalPrinterAt(int port, String protocol) {
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("fiscal:interface", "NETWORK")
                .putString("fiscal:network-address", "127.0.0.1")
                .putInt("fiscal:port", port)
                .putString("fiscal:protocol", protocol)
                .commit();
    }

    /** Runs the job as the service's worker thread does and returns its last state broadcast. */
    private static Intent runJob(Intent job) {
        // handleIntent runs onHandleIntent on the test thread and destroy ends the service, so the
        // job has finished before the state is read.
        Robolectric.buildIntentService(PrintingService.class, job).create().handleIntent().destroy();
        // The state is read from a static, so it holds whatever the most recent job in this JVM
        // left.
        return PrintingService.getLastStateIntent();
    }

    /**
     * Builds a PRINT intent with the printer type, the copy count and the Parcelable to print.
     */
    private static Intent printJob(Context context, PrinterType type, android.os.Parcelable printable, int copies) {
        return new Intent("esale.intent.action.printer.PRINT", null, context, PrintingService.class)
                .putExtra("esale.intent.extra.PRINTER_TYPE", type)
                .putExtra("esale.intent.extra.COPIES", copies)
                .putExtra("esale.intent.extra.PRINTABLE", printable);
    }

    private String received() throws InterruptedException {
        // Waits up to 5000 ms and fails unless exactly one job arrived.
        final List<byte[]> jobs = printer.awaitJobs(1, 5000);
        assertEquals(1, jobs.size());
        return new String(jobs.get(0), cp852);
    }

    /** A document saved as the editor saves it: 2 x "Mleko łaciate" at 10.00 net, 23% VAT, cash. */
    private Document2 savedDocument(DocumentType type) {
        // Client and merchandise rows must exist before the item is made, because
        // findMerchandiseById supplies the item's merchandise.
        final AppDatabase db = AppDatabase.getInstance();
        db.openDefault(app);
        db.execute("INSERT INTO klienci (id, skrot, nazwa1, adres, kod, miejscowosc, nip) VALUES (?, ?, ?, ?, ?, ?, ?)",
                "K1", "KOWALSKI", "Sklep Kowalski", "Polna 1", "00-001", "Łódź", "1234567890");
        db.execute("INSERT INTO towary (id, skrot, nazwa, jm, vatstawka, cena, cenab) VALUES (?, ?, ?, ?, ?, ?, ?)",
                "T1", "MLEKO", "Mleko łaciate", "szt", 23.0, 10.0, 12.3);
        final ProfileSettings profile = new ProfileSettings(app);
        final Document2 document = new Document2();
        document.type = type;
        document.id = type + "/1";
        document.clientId = "K1";
        document.priceNumber = 0;
        document.paymentType = PaymentType.G;
        // Net value 2 × 10.00 = 20.00 and gross value 20.00 × 1.23 = 24.60, matching the cenab
        // price of 12.30 per unit.
        final DocumentItem item = new DocumentItem(document, db.findMerchandiseById("T1"));
        item.quantity = 2;
        item.netValue = 20.0;
        item.grossValue = 24.6;
        document.getItems().add(item);
        document.recalculate(profile);
        // The document is reloaded by the value saveDocument returns, then its items are loaded
        // and its totals recalculated, so tests print what was stored rather than the object built
        // here.
        final Document2 saved = db.findDocument(db.saveDocument(document, profile));
        db.loadItems(saved);
        saved.recalculate(profile);
        return saved;
    }

    @Test
    public void testPageFromPrinterSettingsReachesPrinter() throws Exception {
        final PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        activity.openPreferenceScreen(R.id.menu_item_printers);
        // Idling lets the fragment transaction commit before the screen is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        final Fragment screen = activity.getSupportFragmentManager().findFragmentByTag("fragment:prefs-screen");

        // The test-page menu item starts the printing service, and that started intent is the job.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_test_page));
        final Intent state = runJob(shadowOf(app).getNextStartedService());

        assertEquals(5, state.getIntExtra("esale.intent.extra.STATE", 0));
        final String text = received();
        // A 40-character ruler and the alphabet with Polish letters, each ending in CRLF. The
        // letters match only if the text was encoded in CP852.
        assertTrue(text.contains("123456789|123456789|123456789|123456789|\r\n"));
        assertTrue(text.contains("ABCDEFGHIJKLMNOPQRSTUVWXYZ ĄĆĘŁŃÓŚŻŹ\r\n"));
    }

    @Test
    public void savedInvoicePrintsItemsAndTotalsInPrinterCharset() throws Exception {
        savedDocument(DocumentType.FK);
        // print from the documents list: a long press selects the invoice, then print and OK
        final activities.MainActivity main = Robolectric.buildActivity(activities.MainActivity.class).setup().get();
        main.openModule(null, R.id.menu_item_modules_documents);
        shadowOf(Looper.getMainLooper()).idle();
        final ui2.DocumentsFragment3 list = (ui2.DocumentsFragment3) main.getSupportFragmentManager().findFragmentByTag("fragment:module");
        final android.support.v7.widget.RecyclerView rows = (android.support.v7.widget.RecyclerView) list.getView().findViewById(R.id.list);
        // The list fills asynchronously. Up to 200 rounds of idling and 10 ms sleeps, about two
        // seconds, wait for the first row.
        for (int i = 0; i < 200 && (rows.getAdapter() == null || rows.getAdapter().getItemCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // RecyclerView creates view holders only during layout, so it is measured and laid out
        // before position 0 is looked up.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        list.onActionItemClicked(null, new RoboMenuItem(R.id.menu_item_print));
        shadowOf(Looper.getMainLooper()).idle();
        // button1 of the print-parameters dialog confirms the print.
        list.getChildFragmentManager().findFragmentByTag("dialog:printParams").getView().findViewById(R.id.button1).performClick();
        Intent job;
        // Other services may start first; this loop skips ahead to the PRINT intent.
        do job = shadowOf(app).getNextStartedService();
        while (!"esale.intent.action.printer.PRINT".equals(job.getAction()));
        final Intent state = runJob(job);

        assertEquals(5, state.getIntExtra("esale.intent.extra.STATE", 0));
        final String text = received();
        assertTrue(text, text.contains("Mleko łaciate"));
        assertTrue(text, text.contains("Sklep Kowalski"));
        assertTrue(text, text.contains("24.60"));
        assertTrue(text, text.contains("***** DEMO *****"));
    }

    @Test
    public void salesReportPrintsTwoCopies() throws Exception {
        savedDocument(DocumentType.FK);
        final Date today = new Date();
        // getSummary runs from today to today, so the invoice saved above is in the report; 2 is
        // the copy count.
        final Intent state = runJob(printJob(app, PrinterType.MAIN, AppDatabase.getInstance().getSummary(today, today), 2));

        assertEquals(5, state.getIntExtra("esale.intent.extra.STATE", 0));
        final String text = received();
        final String title = app.getString(R.string.print_report_title);
        // With limit -1, split keeps trailing empty parts, so n occurrences give n + 1 parts. Two
        // titles give 3 parts, and 3 − 1 = 2.
        assertEquals(2, text.split(title, -1).length - 1);
        assertTrue(text, text.contains("24.60"));
    }

    @Test
    public void fiscalReceiptIsSentAsPosnetFrames() throws Exception {
        final PosnetPrinter fiscal = new PosnetPrinter();
        // The default zone is saved here and restored in finally, because TimeZone.setDefault
        // changes it for the whole JVM.
        final TimeZone zone = TimeZone.getDefault();
        try {
            // a receipt made just after local midnight, printed an hour later the same local day
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
            final Document2 receipt = savedDocument(DocumentType.PR);
            // Calendar.getInstance uses the zone just set, so 00:30 and then 01:30 are local
            // times. In winter that zone is one hour ahead of UTC, so 00:30 local is still the
            // previous day in UTC while both times share one local day.
            final Calendar day = Calendar.getInstance();
            day.set(2026, Calendar.JANUARY, 15, 0, 30, 0);
            receipt.created = day.getTime();
            day.set(Calendar.HOUR_OF_DAY, 1);
            fiscal.setDate(day.getTime());
            useFiscalPrinterAt(fiscal.getPort(), "POSNET");

            final Intent state = runJob(printJob(app, PrinterType.FISCAL, receipt, 1));

            assertEquals(5, state.getIntExtra("esale.intent.extra.STATE", 0));
            final List<String> frames = fiscal.getFrames();
            // commandsOf keeps each frame's text before its first tab, so this fixes both the
            // order and the count of the seven commands.
            assertEquals(Arrays.asList("trcancel", "rtcget", "vatget", "trinit", "trline", "sprn", "trend"),
                    Arrays.asList(commandsOf(frames)));
            // The fifth frame is the item line for T1. It carries 1230 and 2460, the unit gross
            // price 12.30 and the value 2 × 12.30 = 24.60 written without a decimal point.
            assertTrue(frames.get(4), frames.get(4).startsWith("trline\tnaT1\tvt0\t") && frames.get(4).contains("\tpr1230\twa2460\t"));
            assertEquals("trend\tto2460\t", frames.get(6));
            assertTrue(fiscal.checksumsMatch());
        } finally {
            fiscal.close();
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void cancelEndsAFiscalJobWhileTheNovitusPrinterIsNotReady() throws Exception {
        // a Novitus printer that answers every status query (DLE) with "not ready"
        final ServerSocket novitus = new ServerSocket(0);
        // Counts status queries, so the test knows the job is waiting on the device before it
        // cancels.
        final AtomicInteger polls = new AtomicInteger();
        // The thread reads byte by byte and answers only the status query; every other byte is
        // consumed without a reply.
        final Thread device = new Thread(() -> {
            try (Socket socket = novitus.accept()) {
                for (int b; (b = socket.getInputStream().read()) != -1; ) {
                    if (b == 0x10) {
                        polls.incrementAndGet();
                        socket.getOutputStream().write(0);
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a thread still blocked in accept or read cannot keep the JVM alive.
        device.setDaemon(true);
        device.start();
        useFiscalPrinterAt(novitus.getLocalPort(), "NOVITUS");
        final Intent testPage = new Intent("esale.intent.action.printer.TEST_PAGE", null, app, PrintingService.class)
                .putExtra("esale.intent.extra.PRINTER_TYPE", PrinterType.FISCAL);
        final PrintingService service = Robolectric.buildIntentService(PrintingService.class, testPage).create().get();
        // The job runs on its own thread because onHandleIntent keeps waiting while the device
        // answers not ready.
        final Thread job = new Thread(() -> service.onHandleIntent(testPage));
        job.start();
        // Up to 500 waits of 10 ms, about five seconds, for three polls; the test goes on even if
        // fewer arrive.
        for (int i = 0; i < 500 && polls.get() < 3; i++) {
            Thread.sleep(10);
        }

        // the cancel button of the printing notification
        app.sendBroadcast(new Intent("esale.intent.action.printer.CANCEL").setPackage(app.getPackageName()));
        // Idling delivers the cancel broadcast through the main looper to the service's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        job.join(5000);
        // Closing the server socket also ends the device thread if no connection ever reached
        // accept.
        novitus.close();

        // The job thread must have ended within the 5000 ms join.
        assertFalse(job.isAlive());
        assertEquals(6, PrintingService.getLastStateIntent().getIntExtra("esale.intent.extra.STATE", 0));
    }

    /**
     * Every frame must contain a tab; without one, indexOf gives -1 and substring throws.
     */
    private static String[] commandsOf(List<String> frames) {
        final String[] commands = new String[frames.size()];
        for (int i = 0; i < commands.length; i++) {
            commands[i] = frames.get(i).substring(0, frames.get(i).indexOf('\t'));
        }
        return commands;
    }

    @Test
    public void printerThatDoesNotAnswerEndsInErrorWithRetry() throws Exception {
        // Binding port 0 and closing it at once yields a local port with nothing listening, so the
        // connection is refused.
        final ServerSocket closed = new ServerSocket(0);
        closed.close();
        usePrinterAt(closed.getLocalPort());

        final Intent job = new Intent("esale.intent.action.printer.TEST_PAGE", null, app, PrintingService.class)
                .putExtra("esale.intent.extra.PRINTER_TYPE", PrinterType.MAIN);
        final Intent state = runJob(job);

        assertEquals(6, state.getIntExtra("esale.intent.extra.STATE", 0));
        // The error extra must carry the IOException from the failed connection.
        assertTrue(state.getSerializableExtra("esale.intent.extra.ERROR") instanceof IOException);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // "android.title" is the extras key Notification stores its title under, read from the
        // error notification by its id.
        assertEquals(app.getString(R.string.title_print_error),
                shadowOf(notifications).getNotification(R.id.notify_printing_error).extras.getString("android.title"));
    }
}
