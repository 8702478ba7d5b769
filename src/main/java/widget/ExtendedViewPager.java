/*
 * A ViewPager that ignores key and touch input while it is disabled, returning false before the
 * pager's own handling runs. Touch interception also catches IllegalArgumentException thrown by
 * the pager, prints it and reports the event as not intercepted.
 */
package widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

public final class ExtendedViewPager extends ViewPager {
    public ExtendedViewPager(Context context) {
        this(context, null);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean executeKeyEvent(final KeyEvent event) {
        return isEnabled() && super.executeKeyEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        try {
            return isEnabled() && super.onInterceptTouchEvent(event);
        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return isEnabled() && super.onTouchEvent(event);
    }
}
