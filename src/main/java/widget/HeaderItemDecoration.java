/*
 * Reserves space above the item at adapter position 0 and paints an inflated header view into that
 * space on the list's canvas; the view is never added to the list's hierarchy. getHeaderView
 * inflates and caches the view, and measureHeader measures and lays it out against the list's
 * current width on every offset and draw pass. getItemOffsets and onDraw both use the resulting
 * measured height, so the gap and the drawing stay equal.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Draws a header row, inflated from a layout, above the first item of a list. The first item is
 * pushed down by the header's height, so the header scrolls away with it.
 */
public final class HeaderItemDecoration extends RecyclerView.ItemDecoration {
    private final Context context;
    private int layoutResId;
    private View headerView;

    public HeaderItemDecoration(Context context) {
        this.context = context;
    }

    public HeaderItemDecoration(Context context, int layoutResId) {
        this(context);
        setHeaderLayout(layoutResId);
    }

    public void setHeaderLayout(int layoutResId) {
        this.layoutResId = layoutResId;
        // Dropping the cached view makes the next getHeaderView inflate the new layout; a layout
        // id of 0 turns the header off.
        headerView = null;
    }

    /**
     * Returns the header drawn above the item at position, inflating it on first use. Only the
     * first item has a header; other positions give null.
     */
    public View getHeaderView(int position) {
        if(position != 0 || layoutResId == 0) {
            return null;
        }
        if(headerView == null) {
            // Inflating against a throwaway FrameLayout without attaching gives the root layout
            // params from the XML, which measureHeader reads for a fixed height.
            headerView = LayoutInflater.from(context).inflate(layoutResId,
                new FrameLayout(context), false);
        }
        return headerView;
    }

    private View measureHeader(RecyclerView parent) {
        final View header = getHeaderView(0);
        if(header == null) {
            return null;
        }
        final int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        final ViewGroup.LayoutParams lp = header.getLayoutParams();
        // Only a positive pixel height is honoured exactly; wrap_content and match_parent are
        // negative constants, so they measure unspecified and the view takes its content height.
        final int heightSpec = lp != null && lp.height > 0 ?
            View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY) :
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        header.measure(View.MeasureSpec.makeMeasureSpec(Math.max(width, 0),
            View.MeasureSpec.EXACTLY), heightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return header;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
        RecyclerView.State state) {
        if(parent.getChildAdapterPosition(view) == 0) {
            final View header = measureHeader(parent);
            if(header != null) {
                outRect.top = header.getMeasuredHeight();
                return;
            }
        }
        outRect.setEmpty();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int childCount = parent.getChildCount();
        for(int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if(parent.getChildAdapterPosition(child) == 0) {
                final View header = measureHeader(parent);
                if(header != null) {
                    c.save();
                    // The header is drawn just above the first item's top, including that item's
                    // translationY, so it follows the item while the item animates; when position
                    // 0 isn't attached, nothing is drawn.
                    c.translate(parent.getPaddingLeft(), child.getTop() +
                        child.getTranslationY() - header.getMeasuredHeight());
                    header.draw(c);
                    c.restore();
                }
                break;
            }
        }
    }
}
