package net.solsalio;

import android.content.Context;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.ftplet.Authority;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ScratchClientsTest {
    @Test
    public void clients() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File home = Files.createTempDirectory("ftp").toFile();
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setPort(0);
        lf.setServerAddress("localhost");
        sf.addListener("default", lf.createListener());
        PropertiesUserManagerFactory umf = new PropertiesUserManagerFactory();
        umf.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager um = umf.createUserManager();
        BaseUser u = new BaseUser();
        u.setName("demo"); u.setPassword("secret"); u.setHomeDirectory(home.getPath());
        u.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        um.save(u);
        sf.setUserManager(um);
        FtpServer server = sf.createServer();
        server.start();
        int port = sf.getListener("default").getPort();
        File web = Files.createTempDirectory("web").toFile();
        exchange.ExchangeHttpServer http = new exchange.ExchangeHttpServer(web, "demo", "secret");
        int hport = http.start();
        for (int type = 0; type < 3; type++) {
            ctx.getSharedPreferences("server_t" + type, 0).edit()
                .putString("exchange:primary-address", "localhost")
                .putInt("exchange:primary-port", type == 0 ? hport : port)
                .putInt("exchange:primary-type", type)
                .putString("exchange:primary-user", "demo")
                .putString("exchange:primary-password", "secret").commit();
            ExchangeClient c = ConnectionFactory.create(new ServerSettings(ctx, "t" + type, true));
            System.out.println("TYPE " + type + " " + c.getClass());
            assertTrue(c.describeError(), c.connect());
            assertTrue(c.describeError(), c.login());
            assertTrue(c.isConnected());
            if (c.sendOption("UTF8", "ON")) c.setEncoding("UTF-8");
            assertTrue(c.describeError(), c.makeDirectory("/esale" + type + ""));
            File f = new File(ctx.getCacheDir(), "a.txt");
            Files.write(f.toPath(), "hello".getBytes());
            assertTrue(c.describeError(), c.upload(f.getPath(), "/esale" + type + "/a.txt"));
            assertTrue(c.fileExists("/esale" + type + "/a.txt"));
            assertEquals(5, c.getFileSize("/esale" + type + "/a.txt"));
            ArrayList<RemoteFile> l = c.listFiles("/esale" + type + "/", "*.txt");
            assertNotNull(c.describeError(), l);
            assertEquals(1, l.size());
            assertEquals("a.txt", l.get(0).getName());
            assertEquals("/esale" + type + "/a.txt", l.get(0).getPath());
            System.out.println("LM " + l.get(0).getLastModified() + " len " + l.get(0).length());
            assertEquals(Collections.singletonList("a.txt"), c.listNames("/esale" + type + "/"));
            File g = new File(ctx.getCacheDir(), "b.txt");
            assertTrue(c.describeError(), c.download("/esale" + type + "/a.txt", g.getPath()));
            assertEquals("hello", new String(Files.readAllBytes(g.toPath())));
            assertTrue(c.describeError(), c.deleteFile("/esale" + type + "/a.txt"));
            assertFalse(c.fileExists("/esale" + type + "/a.txt"));
            c.logout();
            c.disconnect();
            ctx.getSharedPreferences("server_t" + type, 0).edit().putString("exchange:primary-password", "wrong").commit();
            c = ConnectionFactory.create(new ServerSettings(ctx, "t" + type, true));
            boolean ok = c.connect() && c.login();
            System.out.println("WRONG " + ok + " " + c.describeError());
            c.disconnect();
        }
        http.stop();
        server.stop();
    }
}
