/*
 * Draws a rounded thumb and, while it is dragged, a round bubble holding up to two characters of
 * the adapter's section label, and turns touches on the thumb into list scrolling. A drag turns
 * the thumb's top edge into a fraction of the padded track, stored in trackPosition.
 * targetPosition maps that fraction to an adapter position, which is used both to scroll and to
 * pick the bubble's label. Hiding runs through hideRunnable posted on the list; each show restarts
 * it, and a drag in progress holds it off.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import com.mayer.esale2.R;

import content.ThemeUtils;

/**
 * The thumb of a {@link FastScrollRecyclerView}. The list places it with setPosition and draws it
 * over its children; dragging the thumb scrolls the list to the matching item. Unless it is
 * always visible, it hides itself a while after the last scroll.
 */
public final class FastScroller {
    /**
     * Milliseconds from the last show or drag release until the thumb hides.
     */
    private static final long HIDE_DELAY = 1500;

    private final RecyclerView recyclerView;
    private final Paint thumbPaint;
    private final Paint sectionPaint;
    private final Paint textPaint;
    private final RectF thumbBounds = new RectF();
    private final int width;
    private final int height;
    private final int sectionSize;
    private int x = -1;
    private int y = -1;
    private boolean enabled = true;
    private boolean alwaysVisible;
    private boolean visible;
    private boolean dragging;
    /**
     * Distance from the thumb's top to the finger at ACTION_DOWN, so the track fraction follows
     * the thumb's top rather than the finger.
     */
    private float dragOffset;
    /**
     * Fraction of the track, from 0 to 1, that the thumb stands at during a drag, or -1 when there
     * is no usable track; only handleTouchEvent and scrollTo write it.
     */
    private float trackPosition = -1f;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // A drag in progress keeps the thumb visible; the hide is scheduled again when the
            // drag ends.
            if (!dragging) setVisible(false);
        }
    };

    public FastScroller(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        final Context context = recyclerView.getContext();
        final float density = context.getResources().getDisplayMetrics().density;
        // 8 x 48 dp thumb; the section bubble is 64 dp across.
        width = (int) (8 * density);
        height = (int) (48 * density);
        sectionSize = (int) (64 * density);
        final int color = ThemeUtils.resolveColor(context, R.attr.colorAccent, 0xFF808080);
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(color);
        sectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sectionPaint.setColor(color);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(32 * density);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Places the thumb's top left corner; (-1, -1) means the list can't be fast scrolled now.
     */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        thumbBounds.set(x, y, x + width, y + height);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) dragging = false;
        recyclerView.invalidate();
    }

    public void setAlwaysVisible(boolean alwaysVisible) {
        this.alwaysVisible = alwaysVisible;
        if (alwaysVisible) visible = true;
        else scheduleHide();
        recyclerView.invalidate();
    }

    public void setVisible(boolean visible) {
        // When always visible, a request to hide becomes a show. Each call that leaves it visible
        // restarts the hide delay, even if the thumb was already shown.
        visible |= alwaysVisible;
        if (this.visible != visible) {
            this.visible = visible;
            recyclerView.invalidate();
        }
        if (visible) scheduleHide();
    }

    private void scheduleHide() {
        // Removing the pending runnable first leaves at most one hide queued, so the delay counts
        // from the latest call.
        recyclerView.removeCallbacks(hideRunnable);
        if (!alwaysVisible) recyclerView.postDelayed(hideRunnable, HIDE_DELAY);
    }

    private boolean isShown() {
        return enabled && visible && x >= 0 && y >= 0;
    }

    public void draw(Canvas canvas) {
        if (!isShown()) return;
        final float radius = width / 2f;
        canvas.drawRoundRect(thumbBounds, radius, radius, thumbPaint);

        if (dragging) {
            final String section = getSection();
            if (section != null && section.length() != 0) {
                // The bubble sits beside the thumb, on the side facing the list.
                final float cx = (x == 0) ? x + width + sectionSize / 2f
                        : x - sectionSize / 2f;
                // The centre is kept at least one radius from the top so the bubble isn't cut off
                // there; at density 2 the 64 dp bubble has a 64 px radius.
                final float cy = Math.max(sectionSize / 2f, thumbBounds.centerY());
                canvas.drawCircle(cx, cy, sectionSize / 2f, sectionPaint);
                // Only the first two characters are drawn, and the baseline is shifted by half of
                // descent plus ascent to centre the text vertically on cy.
                canvas.drawText(section, 0, Math.min(section.length(), 2), cx,
                        cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
            }
        }
    }

    private String getSection() {
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (!(adapter instanceof SectionProvider)) return null;
        final int position = targetPosition();
        if (position < 0) return null;
        final Object section = ((SectionProvider) adapter).getSectionForPosition(position);
        return section != null ? section.toString() : null;
    }

    /**
     * Returns true when the pointer is over the shown thumb.
     */
    public boolean handleHoverEvent(MotionEvent event) {
        return isShown() && thumbBounds.contains(event.getX(), event.getY());
    }

    /**
     * Returns true while the thumb is being dragged, so the list takes the touch from its items.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isShown() && thumbBounds.contains(event.getX(), event.getY())) {
                    dragging = true;
                    dragOffset = event.getY() - y;
                    final int track = recyclerView.getHeight() - recyclerView.getPaddingTop() - recyclerView.getPaddingBottom() - height;
                    // Starting from the thumb's current spot lets the bubble show a label before
                    // the first move; a track of zero or less gives -1 and so no target.
                    trackPosition = track > 0 ? Math.max(0f, Math.min(1f, (float) (y - recyclerView.getPaddingTop()) / track)) : -1f;
                    recyclerView.removeCallbacks(hideRunnable);
                    recyclerView.invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    scrollTo(event.getY() - dragOffset);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    scheduleHide();
                    recyclerView.invalidate();
                    // The ending event itself is still claimed, though dragging is already false.
                    return true;
                }
                break;
        }
        return dragging;
    }

    private void scrollTo(float thumbTop) {
        final int top = recyclerView.getPaddingTop();
        final int track = recyclerView.getHeight() - top - recyclerView.getPaddingBottom() - height;
        if (track <= 0) return;
        // Example: a 1000 px list with no padding and a 144 px thumb gives a track of 856; a thumb
        // top of 428 gives 0.5, and values outside the track clamp to 0 or 1.
        trackPosition = Math.max(0f, Math.min(1f, (thumbTop - top) / track));
        final int position = targetPosition();
        if (position >= 0) {
            recyclerView.scrollToPosition(position);
        }
        recyclerView.invalidate();
    }

    /**
     * Returns the item the thumb points at while it is dragged, or -1.
     */
    private int targetPosition() {
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        final int count = (adapter != null) ? adapter.getItemCount() : 0;
        if (count == 0 || trackPosition < 0) return -1;
        // The track's ends map to the first and last items; with 101 items a fraction of 0.5 gives
        // position 50.
        return Math.round(trackPosition * (count - 1));
    }
}
