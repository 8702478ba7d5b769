/*
 * Watches touches before the list's rows get them and counts taps that land on the same row in
 * quick succession. A tap is an up event within touch slop of its down and within the long-press
 * timeout. It counts as a repeat when its position and item id match the previous tap and it comes
 * within the double-tap timeout. The listener's result is returned from onInterceptTouchEvent,
 * letting the list take that gesture; every other event passes through.
 */
package widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Counts quick repeated taps on the same list row. From the second tap on, each tap is reported
 * with its count; a single tap is left to the row's own click handling.
 */
public final class ItemClickDetector implements RecyclerView.OnItemTouchListener {

    public interface ClickListener {
        /**
         * Returns true when the taps were handled.
         */
        boolean onRepeatedClick(RecyclerView parent, RecyclerView.ViewHolder holder, int clickCount);
    }

    private final ClickListener listener;
    private final int touchSlop;
    private final int tapTimeout;
    private final int multiTapTimeout;
    private float downX, downY;
    private long downTime;
    private long lastTapTime;
    private long lastTapItemId = RecyclerView.NO_ID;
    private int lastTapPosition = RecyclerView.NO_POSITION;
    private int clickCount;

    public ItemClickDetector(Context context, ClickListener listener) {
        this.listener = listener;
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        tapTimeout = ViewConfiguration.getLongPressTimeout();
        multiTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView parent, MotionEvent event) {
        switch(event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            downY = event.getY();
            downTime = event.getEventTime();
            break;
        case MotionEvent.ACTION_UP:
            if(Math.abs(event.getX() - downX) > touchSlop ||
                Math.abs(event.getY() - downY) > touchSlop ||
                event.getEventTime() - downTime > tapTimeout) {
                // Moving or holding too long breaks the run, but the last-tap fields stay, so a
                // quick tap on the same row afterwards counts from 1 again.
                clickCount = 0;
                break;
            }
            final View child = parent.findChildViewUnder(event.getX(), event.getY());
            if(child == null) {
                clickCount = 0;
                break;
            }
            final RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
            final int position = holder.getAdapterPosition();
            // When the adapter has no stable ids, getItemId gives NO_ID for every row, so only the
            // position decides a repeat.
            if(position == lastTapPosition && holder.getItemId() == lastTapItemId &&
                event.getEventTime() - lastTapTime <= multiTapTimeout) {
                clickCount++;
            } else clickCount = 1;
            lastTapPosition = position;
            lastTapItemId = holder.getItemId();
            // The timeout runs from the previous tap, so with a 300 ms limit, taps at 0, 250 and
            // 500 ms count 1, 2 and 3.
            lastTapTime = event.getEventTime();
            if(clickCount > 1 && listener != null) {
                return listener.onRepeatedClick(parent, holder, clickCount);
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            clickCount = 0;
            break;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView parent, MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
