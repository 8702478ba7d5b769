/*
 * Starts the app's launcher activity under Robolectric with native graphics on a 360x640 dp xhdpi
 * screen, writes what a user would see to a PNG, and prints the visible texts. The activity's
 * decor view is drawn into a bitmap of its own size. If a dialog is showing, the bitmap is dimmed
 * and the dialog's decor is drawn centered over it, as a window manager would draw it. Texts come
 * from a depth-first walk of the shown views.
 */
package activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the app as the launcher would, writes the first screen
 * to target/start.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // the launcher starts the package's MAIN/LAUNCHER activity from the manifest.
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // the window manager's part: the activity window, a dialog window dimmed over it.
        View decor = activity.getWindow().getDecorView();
        // The decor was laid out during setup, and its size sets the bitmap size. A width or
        // height of 0 would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        System.out.println("== " + activity.getTitle());
        printTexts(decor);

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogDecor = dialog.getWindow().getDecorView();
            // Alpha 153 of 255, about 60 percent black, dims the activity behind the dialog.
            canvas.drawColor(Color.argb(153, 0, 0, 0));
            canvas.save();
            // This centers the dialog. On a 720x1280 px window, a 600x400 dialog is drawn at (60,
            // 440).
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f,
                    (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
            canvas.restore();
            System.out.println("== dialog");
            printTexts(dialogDecor);
        }

        // The path is relative to the working directory of the test run.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown also checks ancestors, so a hidden subtree is skipped whole, and empty texts are
        // never printed.
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i));
        }
    }
}
