package widget;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Default list animations without the cross-fade on changed rows, so rebinding a row (selection,
 * a new cursor) does not flash it.
 */
public final class ItemAnimator extends DefaultItemAnimator {
    public ItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
