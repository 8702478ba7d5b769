package android.support.v7.widget.t1;

import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Moves the item through view translation, so nothing is drawn by hand and b does nothing.
 */
class d_2 implements b_2 {

    @Override
    public void a(Canvas canvas, RecyclerView parent, View child, float dX, float dY,
                       int actionState, boolean isCurrentlyActive)
    {
        ViewCompat.setTranslationX(child, dX);
        ViewCompat.setTranslationY(child, dY);
    }

    @Override
    public void b(Canvas canvas, RecyclerView parent, View child, float dX, float dY,
                           int actionState, boolean isCurrentlyActive)
    {
    }

    @Override
    public void b(View child)
    {
    }

    @Override
    public void a(View child)
    {
        // Clears the offset left by a, so a reused view starts at its layout position.
        ViewCompat.setTranslationX(child, 0f);
        ViewCompat.setTranslationY(child, 0f);
    }
}
