/*
 * A list row layout whose pressed state stays with the row itself: the empty dispatchSetPressed
 * keeps the children from taking on the pressed state when the row is pressed.
 */
package widget;

import android.content.Context;
import android.support.design.internal.ForegroundLinearLayout;
import android.util.AttributeSet;

public final class ListItemLayout extends ForegroundLinearLayout {
    public ListItemLayout(Context context) {
        super(context);
    }

    public ListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        // Prevents dispatching the pressed state to the children
    }
}
