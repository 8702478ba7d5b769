/*
 * Drives the document editor under Robolectric with a seeded database holding client K1, item T1
 * with a full EAN-13 barcode and item T2 with the short code "1234". The scanner is set up either
 * through shared preferences or by clicking through the settings screen. A code is then fed in by
 * intent broadcast, by typed key events or by a shadow camera frame, and the order's items are
 * checked. The main looper is idled after each UI step, so posted work and fragment transactions
 * run before the assertions.
 */
package app.scanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.KeyEvent;

import activities.PreferenceActivity;
import activities.TransactionActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.mayer.esale2.R;

import data.AppDatabase;
import data.Document2;
import data.DocumentItem;
import data.DocumentType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ui.dialog.PreviewDialogFragment;
import ui2.TransactionMerchandiseFragment;

/**
 * Scanning in the document editor: each scanner back end set in the barcode settings hands its
 * code to the merchandise page, which adds the matching item through the quantity dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanningTest {

    private Application context;
    /**
     * Kept in a field so the camera test can drive the activity through pause, stop and destroy at
     * its end.
     */
    private ActivityController<TransactionActivity> controller;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppDatabase db = AppDatabase.getInstance();
        // The database singleton is opened on its default file for each test before the client and
        // merchandise rows are inserted.
        db.openDefault(context);
        db.execute("INSERT INTO klienci (id, skrot, nazwa1, rola) VALUES (?, ?, ?, ?)", "K1", "ACME", "Acme Trading", 1);
        db.execute("INSERT INTO towary (id, nazwa, jm, cena, stan, barkod) VALUES (?, ?, ?, ?, ?, ?)", "T1", "Coffee", "pcs", 10.0, 50.0, "5901234123457");
        // T2 is found only through the code embedded in a weight barcode, which is why its barcode
        // is just four digits.
        db.execute("INSERT INTO towary (id, nazwa, jm, cena, stan, barkod) VALUES (?, ?, ?, ?, ?, ?)", "T2", "Cheese", "kg", 30.0, 50.0, "1234");
    }

    /** Stores the scanner settings as the barcode settings screen does, with the STORE action. */
    private void scanner(String connection, String model) {
        // commit writes synchronously, so the settings are stored before the editor opens and
        // reads them; the Enter suffix matches the key that ends key-wedge input below.
        context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
            .putString("barcode:interface", connection).putString("barcode:model", model)
            .putString("barcode:action", "STORE").putInt("barcode:suffix", KeyEvent.KEYCODE_ENTER).commit();
    }

    /** Picks the second entry of lists in the barcode settings screen, reached from the headers. */
    private static void pickInBarcodeSettings(String... keys) {
        // setupActivity takes the settings activity to resumed, and the headers menu action then
        // opens the barcode screen, which exists only after the looper is idled.
        PreferenceActivity settings = Robolectric.setupActivity(PreferenceActivity.class);
        ((NavigationView) settings.getSupportFragmentManager().findFragmentByTag("fragment:prefs-headers").getView())
            .getMenu().performIdentifierAction(R.id.menu_item_preferences_barcode, 0);
        shadowOf(getMainLooper()).idle();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("fragment:prefs-screen");
        for (String key : keys) {
            screen.findPreference(key).performClick();
            shadowOf(getMainLooper()).idle();
            // Clicking a list preference shows its dialog under the support library's dialog tag;
            // item position 1 is the second entry, and idling lets the choice be saved before the
            // next key.
            DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
            ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, 1, 1);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Opens a new order for client K1, as the clients list does. */
    private TransactionActivity openOrder() {
        // Document type ZA with entity K1 opens a new order for that client.
        Intent intent = new Intent(context, TransactionActivity.class)
            .putExtra("com.mayer.esale2.extra.DOCUMENT_TYPE", DocumentType.ZA)
            .putExtra("com.mayer.esale2.extra.ENTITY_ID", "K1");
        // setup runs the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(TransactionActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private static Document2 document(TransactionActivity editor) {
        return editor.getDocumentManager().getDocument();
    }

    private static DocumentItem onlyItem(TransactionActivity editor) {
        assertEquals(1, document(editor).itemCount());
        return document(editor).getItems().get(0);
    }

    private static String addedCode(TransactionActivity editor) {
        // Maps the single line's merchandise uid back to its id, so tests can compare against "T1"
        // or "T2"; onlyItem also fails if the line count is not exactly 1.
        return AppDatabase.getInstance().findMerchandise(onlyItem(editor).merchandiseUid).id;
    }

    private static void broadcast(String code) {
        // Sends the action and "data" extra that the broadcast model listens for; idling runs the
        // receiver before the caller asserts.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.jb.action.GET_SCANDATA").putExtra("data", code));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void hardwareScannerBroadcastAddsTheItem() {
        // Built-in scanner (its model defaults to broadcast), adding at once
        pickInBarcodeSettings("barcode:interface", "barcode:action");
        TransactionActivity editor = openOrder();
        broadcast("5901234123457");
        assertEquals("T1", addedCode(editor));
        assertEquals(1.0, onlyItem(editor).quantity, 0.0);
        // a second scan of the same code adds to its line
        broadcast("5901234123457");
        // Because onlyItem still asserts a single line, this shows the second scan raised the
        // existing quantity instead of adding a line.
        assertEquals(2.0, onlyItem(editor).quantity, 0.0);
    }

    @Test
    public void keyWedgeScanTypedAsKeysAddsTheItem() {
        scanner("EMBEDDED", "KEY_WEDGE");
        TransactionActivity editor = openOrder();
        for (char c : "5901234123457\n".toCharArray()) {
            // Digits map to KEYCODE_0 plus the digit and the newline to Enter; each character is
            // sent as a down and an up event.
            int key = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + (c - '0');
            editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        shadowOf(getMainLooper()).idle();
        assertEquals("T1", addedCode(editor));
    }

    @Test
    public void weightBarcodeAddsItsCodeWithItsQuantity() {
        scanner("EMBEDDED", "BROADCAST");
        TransactionActivity editor = openOrder();
        // 29 BBBB X II iii X: code 1234, 1.250 kg
        broadcast("2912345012507");
        // The item is matched by the embedded "1234", not by the full 13 digits, and the quantity
        // comes from the weight field rather than defaulting to 1.
        assertEquals("T2", addedCode(editor));
        assertEquals(1.25, onlyItem(editor).quantity, 0.0);
    }

    @Test
    public void unknownCodeAddsNothingAndSaysSo() {
        scanner("EMBEDDED", "BROADCAST");
        TransactionActivity editor = openOrder();
        // No towary row has this barcode, so no line is added and the toast shows the not-found
        // string.
        broadcast("4006381333931");
        assertEquals(0, document(editor).itemCount());
        assertEquals(context.getString(R.string.toast_merchandise_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraDecodesABarcodeImage() throws Exception {
        // APPLICATION selects the camera; a null model removes that preference key.
        scanner("APPLICATION", null);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back-facing camera, the camera feature and the permission are registered so the
        // scanner can open a camera.
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        TransactionActivity editor = openOrder();

        // The barcode button opens the preview; its surface arrives as the system would hand it.
        TransactionMerchandiseFragment page = null;
        // Takes the last TransactionMerchandiseFragment among the editor's fragments as the
        // merchandise page.
        for (Fragment f : editor.getSupportFragmentManager().getFragments())
            if (f instanceof TransactionMerchandiseFragment) page = (TransactionMerchandiseFragment) f;
        page.getView().findViewById(R.id.barcode_button).performClick();
        shadowOf(getMainLooper()).idle();
        PreviewDialogFragment preview = (PreviewDialogFragment) page.getChildFragmentManager().findFragmentByTag("dialog:barcode");
        // The surface callback is invoked by hand at 640x480, because no real surface is ever
        // created in the test.
        preview.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);

        // The camera fills the frame buffer with an image of the code.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(editor.getScanner(), "camera"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix image = new EAN13Writer().encode("5901234123457", BarcodeFormat.EAN_13, size.width, size.height);
        // Polls up to 500 times at 10 ms each, about 5 seconds, until the scanner has added a
        // callback buffer to fill.
        for (int i = 0; i < 500 && shadowOf(camera).getAddedCallbackBuffers().isEmpty(); i++)
            Thread.sleep(10);
        byte[] frame = shadowOf(camera).getAddedCallbackBuffers().get(0);
        // Writes one byte per pixel, row by row, over the first width times height bytes: 0 for
        // set modules and 255 for spaces; the rest of the buffer is left untouched.
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = image.get(x, y) ? 0 : (byte) 255;
        shadowOf(camera).invokePreviewCallback(frame);

        // Decoding and adding finish later, so this polls while idling the main looper, up to
        // about 5 seconds.
        for (int i = 0; i < 500 && document(editor).itemCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals("T1", addedCode(editor));
        // Tearing down the activity lets the scanner release the camera.
        controller.pause().stop().destroy();
    }
}
