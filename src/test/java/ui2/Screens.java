/*
 * Static helpers for the screen tests. texts gathers what a view tree displays, waitFor polls a
 * condition while running the main looper, and field reads a private field by reflection.
 */
package ui2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * What the screen tests share: the texts a view shows, waiting for background loads, and a
 * screen's private fields.
 */
public final class Screens {

    /**
     * Walks the tree depth first, adding each parent's text before its children's. Null texts are
     * skipped, and the caller's list is filled and returned.
     */
    public static ArrayList<String> texts(View view, ArrayList<String> out) {
        if (view instanceof TextView && ((TextView) view).getText() != null)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 400 polls of 10 ms, about four seconds. The looper is idled before each check so
        // that posted work runs first.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.call());
    }

    public static Object field(Object owner, String name) throws Exception {
        Class<?> cl = owner.getClass();
        // getDeclaredField sees only one class's own fields, so the search climbs the superclasses
        // and the nearest declaration wins.
        while (cl != null) {
            try {
                final Field f = cl.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                cl = cl.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }
}
