package widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Makes the app's toasts, from a string resource or from text.
 */
public final class Toaster {

    private Toaster() { }

    public static Toast makeText(Context context, int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
