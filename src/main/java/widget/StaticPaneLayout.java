/*
 * A SlidingPaneLayout whose panes cannot be dragged by touch: it neither intercepts nor handles
 * touch events, so touches reach the child views, and pane layout is left to the superclass.
 */
package widget;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public final class StaticPaneLayout extends SlidingPaneLayout {
    public StaticPaneLayout(Context context) {
        this(context, null);
    }

    public StaticPaneLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StaticPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Because this always returns false, a horizontal swipe over a child never starts a pane
     * slide.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercept touch events, so the panes cannot be dragged.
        return false;
    }

    /**
     * Consumes no touch events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
