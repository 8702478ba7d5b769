/*
 * Draws a colored background and an icon under RecyclerView rows while they are swiped, and
 * reports each finished swipe to a listener. Drag flags are 0 and onMove refuses every move, so
 * rows can only be swiped, not reordered. The setters fill two slots before swiping starts.
 * onChildDraw then picks a slot by the sign of the horizontal offset, and an empty slot simply
 * draws nothing. setSwipeEnabled feeds isItemViewSwipeEnabled, which ItemTouchHelper checks before
 * it starts a swipe.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

/**
 * Swipe callback for list rows: a swiped row shows a colored background with an icon under it and
 * is reported to the listener. Slot 0 holds the look of a left swipe, slot 1 of a right swipe.
 */
public final class SwipeActions extends ItemTouchHelper.SimpleCallback {

    public interface SelectionListener {
        /**
         * The direction is ItemTouchHelper.LEFT (4) or ItemTouchHelper.RIGHT (8).
         */
        void onSwipe(RecyclerView.ViewHolder holder, int direction);
    }

    private final Context context;
    private final SelectionListener listener;
    private final ColorDrawable[] backgrounds = new ColorDrawable[2];
    private final Drawable[] icons = new Drawable[2];
    private boolean swipeEnabled = true;

    public SwipeActions(Context context, SelectionListener listener, int swipeDirs) {
        // Drag directions are 0, and only the directions in swipeDirs ever reach onSwiped.
        super(0, swipeDirs);
        this.context = context;
        this.listener = listener;
    }

    public void setBackgroundColor(int slot, int colorResId) {
        // The slot must be 0 or 1; any other index throws ArrayIndexOutOfBoundsException from the
        // array store.
        backgrounds[slot] = new ColorDrawable(ContextCompat.getColor(context, colorResId));
    }

    public void setIcon(int slot, int drawableResId) {
        icons[slot] = ContextCompat.getDrawable(context, drawableResId);
    }

    /**
     * Sets both slots at once: the first color is for a right swipe, the second for a left one.
     */
    public void setBackgroundColors(int rightColorResId, int leftColorResId) {
        setBackgroundColor(1, rightColorResId);
        setBackgroundColor(0, leftColorResId);
    }

    public void setIcons(int rightDrawableResId, int leftDrawableResId) {
        setIcon(1, rightDrawableResId);
        setIcon(0, leftDrawableResId);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
        RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // A null listener is allowed: the row still animates away, but nothing is reported.
        if(listener != null) {
            listener.onSwipe(viewHolder, direction);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
        float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Only a swipe with a real offset is painted; drags and the resting position (dX 0) fall
        // straight through to the default drawing.
        if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX != 0) {
            final View itemView = viewHolder.itemView;
            // A negative dX moves the row left and uncovers a strip at its right edge, so slot 0
            // paints from right + dX to right. For example, right 1080 and dX -200 give the strip
            // 880 to 1080.
            final int slot = dX < 0 ? 0 : 1;
            final int left, right;
            if(dX < 0) {
                left = itemView.getRight() + (int) dX;
                right = itemView.getRight();
            } else {
                left = itemView.getLeft();
                right = itemView.getLeft() + (int) dX;
            }
            final ColorDrawable background = backgrounds[slot];
            if(background != null) {
                background.setBounds(left, itemView.getTop(), right, itemView.getBottom());
                background.draw(c);
            }
            final Drawable icon = icons[slot];
            if(icon != null) {
                final int height = itemView.getBottom() - itemView.getTop();
                // The icon is a square no taller than the row, and it is placed the same distance
                // in from the edge as from the top. A 48 px icon in a 120 px row gets a margin of
                // (120 - 48) / 2 = 36.
                final int size = Math.min(icon.getIntrinsicHeight(), height);
                final int margin = (height - size) / 2;
                final int top = itemView.getTop() + margin;
                final int iconLeft = dX < 0 ? itemView.getRight() - margin - size :
                    itemView.getLeft() + margin;
                icon.setBounds(iconLeft, top, iconLeft + size, top + size);
                c.save();
                // Clipping to the uncovered strip stops the icon from showing before the swipe has
                // revealed it. save and restore limit the clip to the icon alone.
                c.clipRect(left, itemView.getTop(), right, itemView.getBottom());
                icon.draw(c);
                c.restore();
            }
        }
        // The default implementation moves the row by dX and dY; without this call the background
        // would be painted but the row would stay put.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
