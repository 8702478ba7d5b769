/*
 * Draws a dragged or swiped item by translating the canvas instead of the view. It chooses the
 * under-children pass or the over-children pass by whether actionState equals 2, and it hides the
 * real view while an item is selected.
 */
package android.support.v7.widget.t1;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchUIUtil;
import android.view.View;

class c_2 implements ItemTouchUIUtil {

    private void a(Canvas canvas, RecyclerView parent, View child, float dX, float dY)
    {
        // Saving and restoring around the translation keeps the offset from shifting whatever the
        // parent draws afterwards.
        canvas.save();
        canvas.translate(dX, dY);
        parent.drawChild(canvas, child, 0);
        canvas.restore();
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, View child, float dX, float dY,
                       int actionState, boolean isCurrentlyActive)
    {
        if (actionState != 2)
            a(canvas, parent, child, dX, dY);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, View child, float dX, float dY,
                           int actionState, boolean isCurrentlyActive)
    {
        if (actionState == 2)
            a(canvas, parent, child, dX, dY);
    }

    @Override
    public void onSelected(View child)
    {
        child.setVisibility(View.INVISIBLE);
    }

    @Override
    public void clearView(View child)
    {
        child.setVisibility(View.VISIBLE);
    }
}
