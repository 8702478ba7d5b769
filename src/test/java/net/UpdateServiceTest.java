/*
 * Checks the update search end to end. Starting MainActivity starts a service with the CHECK
 * action, and that intent is handled by UpdateService against a local UpdateHttpServer whose
 * address serve writes into the app preferences. A found update arrives as a local UPDATE_FOUND
 * broadcast carrying the version and the package address, and the start screen shows it in a
 * snackbar. A second run, against a list with only the older release, must send nothing more and
 * must still leave a stored check date.
 */
package net;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.mayer.esale2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import activities.MainActivity;
import content.SettingsStore;
import exchange.UpdateHttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    /**
     * Holds the running server so tearDown can stop it even when an assertion fails. serve
     * replaces it on each call.
     */
    private UpdateHttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void checkAtStartFindsNewerReleaseNotOlder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This CHECK intent is reused for both runs below.
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals("esale.intent.action.update.CHECK", check.getAction());

        // The receiver fills this list on the main looper, so it is read only after the looper is
        // idled.
        final ArrayList<Intent> found = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                found.add(intent);
            }
        }, new IntentFilter("esale.intent.action.update.UPDATE_FOUND"));

        String port = serve("<update><package name=\"com.mayer.esale2\" version=\"2.6.5\">./old.apk</package>" +
            "<package name=\"com.mayer.esale2\" version=\"2.6.9\">./new.apk</package></update>");
        Robolectric.buildService(UpdateService.class).create().get().onHandleIntent(check);
        // LocalBroadcastManager delivers through a main-thread handler, so idling is what runs the
        // receiver and the activity's snackbar.
        shadowOf(app.getMainLooper()).idle();
        assertEquals(1, found.size());
        assertEquals("2.6.9", found.get(0).getStringExtra("esale.intent.extra.VERSION"));
        assertEquals("http://localhost:" + port + "/new.apk",
            found.get(0).getParcelableExtra("esale.intent.extra.URI").toString());
        // the start screen offers it
        assertEquals(app.getString(R.string.notify_update_content, "2.6.9"), ((TextView) main.findViewById(
            android.support.design.R.id.snackbar_text)).getText().toString());

        // Stopped before serve overwrites the field; otherwise tearDown would only stop the second
        // server.
        server.stop();
        serve("<update><package name=\"com.mayer.esale2\" version=\"2.6.5\">./old.apk</package></update>");
        Robolectric.buildService(UpdateService.class).create().get().onHandleIntent(check);
        shadowOf(app.getMainLooper()).idle();
        // Still one broadcast, because the list now holds only 2.6.5, which is not newer.
        assertEquals(1, found.size());
        // no newer release: the date of the check is kept, and the next start waits a day
        assertTrue(new SettingsStore(app).getUpdateCheckDate() > 0);
    }

    /** The update address setting points at a stand-in on this machine. */
    private String serve(String releases) throws Exception {
        server = new UpdateHttpServer(releases);
        // start returns the bound port, which goes into the update-server setting.
        String port = String.valueOf(server.start());
        // commit writes synchronously, so the setting is stored before the service runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
            .putString("general:update-server", "http://localhost:" + port).commit();
        return port;
    }
}
