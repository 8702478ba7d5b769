/*
 * Moves the item view itself through its translation properties on each draw pass, leaves the
 * over-children pass and selection empty, and clears both offsets when the item is released.
 */
package android.support.v7.widget.t1;

import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchUIUtil;
import android.view.View;

class d_2 implements ItemTouchUIUtil {

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, View child, float dX, float dY,
                       int actionState, boolean isCurrentlyActive)
    {
        ViewCompat.setTranslationX(child, dX);
        ViewCompat.setTranslationY(child, dY);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, View child, float dX, float dY,
                           int actionState, boolean isCurrentlyActive)
    {
    }

    @Override
    public void onSelected(View child)
    {
    }

    @Override
    public void clearView(View child)
    {
        // Without this reset the view would stay shifted after the gesture ends.
        ViewCompat.setTranslationX(child, 0f);
        ViewCompat.setTranslationY(child, 0f);
    }
}
