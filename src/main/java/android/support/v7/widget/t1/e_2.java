/*
 * Builds on translation-based drawing by lifting the active item above its siblings. The first
 * active draw stores the view's own elevation in a view tag, and release restores it before the
 * translation is cleared.
 */
package android.support.v7.widget.t1;

import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchUIUtil;
import android.view.View;

class e_2 extends d_2 {

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, View child, float dX, float dY,
                       int actionState, boolean isCurrentlyActive)
    {
        if (isCurrentlyActive) {
            // Raise the active view above all other children, remembering its original elevation
            Object originalElevation = child.getTag(R.id.item_touch_helper_previous_elevation);
            // The tag is absent only before the first raise, so later frames of the same gesture
            // neither raise again nor overwrite the stored original.
            if (originalElevation == null) {
                originalElevation = Float.valueOf(ViewCompat.getElevation(child));
                // Example: siblings at elevations 2 and 4 give 1 + 4 = 5.
                float newElevation = 1f + a(parent, child);
                ViewCompat.setElevation(child, newElevation);
                child.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
            }
        }
        super.onDraw(canvas, parent, child, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * Returns the highest elevation among the parent's other children, skipping the item itself,
     * or 0 when there are none or none is above 0.
     */
    private float a(RecyclerView recyclerView, View itemView) {
        int childCount = recyclerView.getChildCount();
        float maxElevation = 0;
        for (int i = 0; i < childCount; i++) {
            View child = recyclerView.getChildAt(i);
            if (child == itemView) {
                continue;
            }
            float elevation = ViewCompat.getElevation(child);
            if (elevation > maxElevation) {
                maxElevation = elevation;
            }
        }
        return maxElevation;
    }

    @Override
    public void clearView(View child)
    {
        Object tag = child.getTag(R.id.item_touch_helper_previous_elevation);
        if(tag != null && tag instanceof Float) {
            ViewCompat.setElevation(child, (Float)tag);
        }
        // The tag is cleared even when it held no Float, so the next gesture records a fresh
        // original.
        child.setTag(R.id.item_touch_helper_previous_elevation, null);
        super.clearView(child);
    }
}
