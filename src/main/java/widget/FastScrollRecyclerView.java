/*
 * A RecyclerView that positions and draws a fast-scroll thumb through a FastScroller helper. Each
 * draw pass and each scroll callback recompute the thumb position from the first visible child,
 * whose adapter position, decorated top and height stand for every row, so the estimate assumes
 * rows of equal height. The view registers itself as its own item touch listener and passes touch
 * and hover events to the FastScroller, whose return value decides interception. Whenever no
 * position can be computed, the scroller is given (-1, -1).
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mayer.esale2.R;

import content.ConfigUtils;

public final class FastScrollRecyclerView extends RecyclerView implements RecyclerView.OnItemTouchListener {
    private FastScroller fastScroller;
    private ScrollInfo scrollInfo;
    private boolean rtl;

    public FastScrollRecyclerView(final Context context) {
        this(context, null);
    }

    public FastScrollRecyclerView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScrollRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle, 0);
    }

    /**
     * The FastScroller must exist before the styled attributes are applied, because both setters
     * forward to it. Attribute index 0 turns fast scroll on (default true) and index 1 keeps it
     * always visible (default false).
     */
    private void initView(final Context context, final AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        scrollInfo = new ScrollInfo();
        fastScroller = new FastScroller(this);
        rtl = ConfigUtils.isRtl(getResources().getConfiguration());
        final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.FastScrollRecyclerView, defStyleAttr, defStyleRes);
        try {
            setFastScrollEnabled(a.getBoolean(0, true));
            setFastScrollAlwaysVisible(a.getBoolean(1, false));
        } finally {
            a.recycle();
        }
        this.addOnScrollListener(new ScrollListener());
        addOnItemTouchListener(this);
    }

    protected void updateFastScroller() {
        final Adapter adapter = getAdapter();
        final int itemCount = (adapter != null) ? adapter.getItemCount() : 0;
        if (itemCount == 0) {
            fastScroller.setPosition(-1, -1);
            return;
        }
        updateScrollInfo(itemCount);
        if (scrollInfo.firstPosition < 0) {
            fastScroller.setPosition(-1, -1);
            return;
        }
        updateScrollerPosition(itemCount);
    }

    /**
     * The fields are reset to NO_POSITION first, so stale values never survive a pass with no
     * child or no layout manager; a negative firstPosition then makes updateFastScroller hide the
     * thumb.
     */
    private void updateScrollInfo(final int itemCount) {
        scrollInfo.firstPosition = RecyclerView.NO_POSITION;
        scrollInfo.decoratedTop = RecyclerView.NO_POSITION;
        scrollInfo.itemHeight = RecyclerView.NO_POSITION;
        if (itemCount == 0) return;
        final View child = this.getChildAt(0);
        final LayoutManager layoutManager = getLayoutManager();
        if ((child != null) && (layoutManager != null)) {
            scrollInfo.firstPosition = getChildAdapterPosition(child);
            scrollInfo.decoratedTop = layoutManager.getDecoratedTop(child);
            scrollInfo.itemHeight = child.getHeight();
        }
    }

    /**
     * Content height is estimated as itemCount times itemHeight, and the thumb is hidden when that
     * is under three viewport heights or leaves nothing to scroll. Otherwise the thumb top is the
     * free track (height minus padding and thumb) scaled by scrolled distance over scroll range.
     * E.g. 100 rows of 50 px, a 1000 px view, no padding and a 100 px thumb give range 5000 - 1000
     * = 4000; first row 20 with top -10 gives 1010 scrolled; y = 900 * 1010 / 4000 = 227.
     */
    private void updateScrollerPosition(final int itemCount) {
        final int scrollerHeight = fastScroller.getHeight();
        final int scrollerWidth = fastScroller.getWidth();
        final int height = getHeight();
        int offset = itemCount * scrollInfo.itemHeight;
        if (offset < height * 3) {
            fastScroller.setPosition(-1, -1);
            return;
        }
        offset += (getPaddingTop() + getPaddingBottom()) - height;
        if (offset <= 0) {
            fastScroller.setPosition(-1, -1);
            return;
        }
        offset = (int) ((height - getPaddingTop() - getPaddingBottom() - scrollerHeight) * ((float) (getPaddingTop() + (scrollInfo.firstPosition * scrollInfo.itemHeight) - scrollInfo.decoratedTop) / offset));
        int x = 0;
        // In right-to-left layouts the thumb stays at x = 0; otherwise it is placed against the
        // right edge.
        if (!rtl) x = getWidth() - scrollerWidth;
        fastScroller.setPosition(x, offset);
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // The thumb is updated and drawn after the children, so it appears above them.
        super.dispatchDraw(canvas);
        updateFastScroller();
        fastScroller.draw(canvas);
    }

    @Override
    public boolean onInterceptHoverEvent(final MotionEvent e) {
        // The result comes only from the FastScroller; the RecyclerView's own hover interception
        // is not consulted.
        return fastScroller.handleHoverEvent(e);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return fastScroller.handleTouchEvent(e);
    }

    /**
     * Left empty, so this listener ignores a child's request to disallow interception.
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(final boolean b) {
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        fastScroller.handleTouchEvent(e);
    }

    /// Public API
    public void setFastScrollEnabled(final boolean enabled) {
        fastScroller.setEnabled(enabled);
    }

    public void setFastScrollAlwaysVisible(final boolean alwaysVisible) {
        fastScroller.setAlwaysVisible(alwaysVisible);
    }

    protected FastScroller getFastScroller() {
        return fastScroller;
    }

    private static final class ScrollInfo {
        public int firstPosition;
        public int decoratedTop;
        public int itemHeight;
    }

    private final class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, final int dx, final int dy) {
            // Only actual movement makes the thumb visible, but the position is recomputed on
            // every callback, including zero-delta ones.
            if ((dx != 0) || (dy != 0)) {
                getFastScroller().setVisible(true);
            }
            updateFastScroller();
        }
    }
}
