/*
 * Runs the data exchange against a temporary folder served either by an embedded Apache FtpServer
 * for the account demo/secret or by ExchangeHttpServer. Tables for the device are placed as
 * LZW-compressed files plus an ok marker under esale/demo/toppc. What the device sends is checked
 * under esale/demo/fromppc after decompressing it with LzwCodec. pointAt stores the primary
 * server's address, port, type and login in the server_default preferences, and ConnectionFactory
 * builds the client from ServerSettings for "default". The exchange helper connects and logs in
 * itself, sets the task's private fields by reflection and calls its private steps in a fixed
 * order. Rows to send and tables received live in the AppDatabase instance opened in setUp.
 */
package net.solsalio;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.os.CancellationSignal;
import android.widget.TextView;

import com.mayer.esale2.R;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;

import activities.FragmentHostActivity;
import app.files.LzwCodec;
import data.AppDatabase;
import exchange.ExchangeHttpServer;
import ui.dialog.MessageDialog;
import ui2.ExchangeSyncFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The exchange started from its screen ends at the licence check of the unlicensed app. The other
 * tests start where ExchangeTask.run continues once the licence is accepted (connect, log in, then
 * its own steps), against servers on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
    /**
     * Built through Robolectric for each test; it is the Context for the database, the
     * preferences, the cache folder and the task.
     */
    private ExchangeService service;
    private AppDatabase database;
    /**
     * A fresh temporary folder per test, used as the FTP home and the HTTP root, so packages left
     * by one test never show in another.
     */
    private File root;
    private FtpServer ftp;
    private ExchangeHttpServer http;

    @Before
    public void setUp() throws Exception {
        service = Robolectric.buildService(ExchangeService.class).create().get();
        database = AppDatabase.getInstance();
        database.openDefault(service);
        root = Files.createTempDirectory("server").toFile();
    }

    @After
    public void tearDown() {
        // Each test starts at most one of the two servers, and the null checks skip the one it did
        // not start.
        if (ftp != null) ftp.stop();
        if (http != null) http.stop();
    }

    @Test
    public void exchangeFromItsScreenEndsWithDemoRefusal() {
        activities.MainActivity main = Robolectric.buildActivity(activities.MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_item_exchange);
        Intent screen = shadowOf(main).getNextStartedActivity();
        FragmentHostActivity activity = Robolectric.buildActivity(FragmentHostActivity.class, screen).setup().get();
        // The sync screen is found by tag in the hosted activity, and its start preference is
        // clicked as a user would.
        ExchangeSyncFragment sync = (ExchangeSyncFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment:exchange-sync");
        // A device locked for sending and receiving starts no exchange.
        database.execute("INSERT INTO admin (klucz, wartosc) VALUES (?, ?)", "lock_type", "6");
        sync.onPreferenceTreeClick(sync.findPreference("exchange:start"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Drains every service the click started; none may be the exchange while the lock row is
        // present.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            assertFalse("esale.intent.action.exchange.EXCHANGE".equals(started.getAction()));
        // With the lock row gone, the same click must start the exchange.
        database.execute("DELETE FROM admin");
        sync.onPreferenceTreeClick(sync.findPreference("exchange:start"));
        shadowOf(Looper.getMainLooper()).idle();
        // Skips other started services until the exchange intent. If none comes, started becomes
        // null and the test fails on getAction.
        do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!"esale.intent.action.exchange.EXCHANGE".equals(started.getAction()));
        // Runs the exchange synchronously; idling the main looper afterwards lets the screen show
        // its failure dialog.
        service.onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment exchange = sync.getChildFragmentManager().findFragmentByTag("fragment:exchange-service");
        // The dialog sits two fragment managers down, in the exchange-service fragment that is
        // itself a child of the sync screen.
        MessageDialog failed = (MessageDialog) exchange.getChildFragmentManager().findFragmentByTag("dialog:exchange-failed");
        assertEquals(service.getString(R.string.exchange_error_demo),
            ((TextView) failed.getView().findViewById(R.id.txtField1)).getText().toString());
    }

    @Test
    public void receiveOverFtpImportsServedTables() throws Exception {
        // Two tab-separated rows joined by CRLF, so the import must create exactly two warehouse
        // rows.
        serveTable("magazyny.ppc", "M1\tMG\tMain warehouse\t\t\t\t\t0\r\nM2\tSK\tShop\t\t\t\t\t0");
        pointAt(2, startFtp(), "secret");
        exchange(1);
        assertEquals(2, database.queryInt("SELECT count(*) FROM magazyny"));
        assertEquals("Shop", database.queryString("SELECT nazwa1 FROM magazyny WHERE id = ?", "M2"));
        // the received package is deleted from the server
        assertEquals(0, new File(root, "esale/demo/toppc").list().length);
    }

    @Test
    public void sendOverFtpUploadsSavedDocuments() throws Exception {
        saveDocument();
        // a client received from the server and one made here: only the new one is sent
        database.execute("INSERT INTO klienci (id, nazwa1, nowy) VALUES ('K8', 'Received', 0), ('K9', 'Made here', 1)");
        pointAt(1, startFtp(), "secret");
        exchange(0);
        assertSentPackage();
        // The client file is decompressed into the cache folder from the single package the send
        // produced.
        File clients = new File(service.getCacheDir(), "klienci.ppc");
        new LzwCodec().decompress(new File(new File(root, "esale/demo/fromppc").listFiles()[0], "klienci.ppc.zlw").getPath(),
            clients.getPath(), null);
        // matches needs the whole text to fit, and [^\n]* cannot cross a line break. The file must
        // therefore be a single K9 line, with K8 absent.
        assertTrue(new String(Files.readAllBytes(clients.toPath()), "UTF-8").matches("K9\t\tMade here[^\n]*"));
        assertEquals(0, database.queryInt("SELECT count(*) FROM klienci_ext"));
    }

    @Test
    public void httpProtocolSendsAndReceives() throws Exception {
        saveDocument();
        // Serves root for the account demo/secret; start returns the port it bound, which pointAt
        // stores with type 0.
        http = new ExchangeHttpServer(root, "demo", "secret");
        pointAt(0, http.start(), "secret");
        // One server handles both runs: first action 0 with the saved document, then action 1
        // after a table is served.
        exchange(0);
        assertSentPackage();
        serveTable("magazyny.ppc", "M1\tMG\tMain warehouse\t\t\t\t\t0");
        exchange(1);
        assertEquals(1, database.queryInt("SELECT count(*) FROM magazyny"));
    }

    @Test
    public void wrongPasswordFailsLogin() throws Exception {
        pointAt(1, startFtp(), "wrong");
        // A client built straight from the settings, without a task, so connect and login can be
        // checked separately.
        ExchangeClient client = ConnectionFactory.create(new ServerSettings(service, "default", true));
        // The connection itself succeeds; only login must fail, reporting ERR_NOT_LOGGED_IN.
        assertTrue(client.connect());
        assertFalse(client.login());
        assertEquals("ERR_NOT_LOGGED_IN", client.describeError());
        client.disconnect();
    }

    /** A saved order with one item; exchangeTask sends documents not yet flagged as sent. */
    private void saveDocument() {
        // The document row has _id 1, and the item below points at it through uiddokumentu = 1.
        database.execute("INSERT INTO dokumenty (_id, id, typ, numer, idklienta, utworzony) " +
            "VALUES (1, 'ZA/7/2026', 'ZA', 7, 'K1', '2026-12-15 10:00:00')");
        database.execute("INSERT INTO pozycje (uiddokumentu, idtowaru, ilosc, cena) VALUES (1, 'T1', 3, 2.5)");
    }

    private void assertSentPackage() throws Exception {
        // Exactly one package folder must exist under fromppc, holding the ok marker and the
        // compressed item file.
        File[] packages = new File(root, "esale/demo/fromppc").listFiles();
        assertNotNull(packages);
        assertEquals(1, packages.length);
        assertTrue(new File(packages[0], "ok").exists());
        assertTrue(new File(packages[0], "pozycje.ppc.zlw").exists());
        File headers = new File(service.getCacheDir(), "naglowki.ppc");
        // The header file must begin with the document id, type and number as tab-separated
        // fields.
        new LzwCodec().decompress(new File(packages[0], "naglowki.ppc.zlw").getPath(), headers.getPath(), null);
        assertTrue(new String(Files.readAllBytes(headers.toPath()), "UTF-8").startsWith("ZA/7/2026\tZA\t7\t"));
        // The command file sits at the esale root, beside the demo folder.
        assertTrue(new File(root, "esale/fromppc.demo.cmd").exists());
        // sent documents are not sent again
        assertEquals(0, database.queryInt("SELECT count(*) FROM dokumenty_ext"));
    }

    /** Puts a table into the server's answer folder, compressed as the server sends it. */
    private void serveTable(String name, String rows) throws Exception {
        // mkdirs does nothing if the folder exists, so a second serveTable call in one test adds
        // to the same folder.
        File dir = new File(root, "esale/demo/toppc");
        dir.mkdirs();
        File plain = new File(service.getCacheDir(), name);
        // The plain table is written to the cache folder first, because LzwCodec works between
        // file paths.
        Files.write(plain.toPath(), rows.getBytes("UTF-8"));
        new LzwCodec().compress(plain.getPath(), new File(dir, name + ".zlw").getPath(), null);
        // The ok marker is written only after the compressed table is in place.
        Files.write(new File(dir, "ok").toPath(), "ok".getBytes());
    }

    /** Apache FtpServer on localhost for the user demo/secret, home in the server folder. */
    private int startFtp() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("localhost");
        // Port 0 lets the system pick a free port, which is read back from the listener after
        // start.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // The clear-text encryptor lets the plain password stored on the user match what the
        // client sends.
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager manager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("demo");
        user.setPassword("secret");
        user.setHomeDirectory(root.getPath());
        // WritePermission lets the client upload packages and delete the ones it received.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        manager.save(user);
        factory.setUserManager(manager);
        ftp = factory.createServer();
        ftp.start();
        return factory.getListener("default").getPort();
    }

    /** The exchange settings of the current company point the primary server at localhost. */
    private void pointAt(int type, int port, String password) {
        // commit writes synchronously, so the values are stored before ServerSettings is built.
        service.getSharedPreferences("server_default", Context.MODE_MULTI_PROCESS).edit()
            .putString("exchange:primary-address", "localhost")
            .putInt("exchange:primary-port", port)
            .putInt("exchange:primary-type", type)
            .putString("exchange:primary-user", "demo")
            .putString("exchange:primary-password", password)
            .commit();
    }

    /** ExchangeTask.run from behind its licence check, for data type 0 and the given action. */
    private void exchange(int action) throws Exception {
        // Only actionType is set; the other parameters keep their defaults.
        ExchangeParams params = new ExchangeParams();
        params.actionType = action;
        ExchangeTask task = new ExchangeTask(service, params);
        // The client is connected and logged in here. It is then handed to the task through its
        // private connection field, together with the other fields the steps read.
        ExchangeClient client = ConnectionFactory.create(new ServerSettings(service, "default", true));
        // The client's error text becomes the assertion message, so a failed connect or login
        // shows its reason.
        assertTrue(client.describeError(), client.connect());
        assertTrue(client.describeError(), client.login());
        set(task, "connection", client);
        set(task, "progress", new CancellationSignal());
        set(task, "clientName", "demo");
        set(task, "remoteRoot", "");
        set(task, "esaleVersion", "");
        set(task, "clientSuffix", "");
        // The data folder in the cache must exist before the steps run.
        new File(service.getCacheDir(), "data").mkdirs();
        // Only action 1 leaves out clearToppcDir; both send runs call it before the remote steps.
        if (action != 1)
            call(task, "clearToppcDir");
        // Remote folders are created first, then sending and receiving run in that order.
        call(task, "createRemoteDirs");
        call(task, "sendFiles");
        call(task, "receiveFiles");
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField searches only the runtime class, not its superclasses, and
        // setAccessible opens private fields.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static void call(Object target, String name) throws Exception {
        // Only methods without arguments can be called, and an exception thrown inside arrives
        // wrapped in InvocationTargetException.
        Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(target);
    }
}
