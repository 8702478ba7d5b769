package widget;

import android.content.Context;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mayer.esale2.R;

/**
 * Wraps a view to make it act as a dropdown button. When the {@link
 * PopupLayout} is tapped, or Enter or the D-pad center key is pressed, a
 * drop-down list with the items of the {@link ListAdapter} provided to {@link
 * #setAdapter(android.widget.ListAdapter)} is shown.
 */
public final class PopupLayout extends FrameLayout {
    /**
     * Handles item clicks and long clicks in the pop-up list and passes them
     * on to {@link #handleItemClick}.
     */
    protected final class ItemListener implements AdapterView.OnItemClickListener,
            AdapterView.OnItemLongClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            handleItemClick(parent, view, position, id, false);
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position,
                long id) {
            return handleItemClick(parent, view, position, id, true);
        }
    }

    /**
     * User-provided callbacks, notified by {@link #itemListener}.
     */
    private AdapterView.OnItemClickListener clickListener;
    /**
     * Either listener may be null, and handleItemClick then reports the click as unhandled.
     */
    private AdapterView.OnItemLongClickListener longClickListener;

    /**
     * Listens for item clicks and long clicks and notifies the user via the
     * callbacks provided in {@link #setOnItemClickListener(AdapterView.OnItemClickListener)}
     * and {@link #setOnItemLongClickListener(AdapterView.OnItemLongClickListener)}.
     */
    private ItemListener itemListener;

    /**
     * The menu that shows up when the {@link PopupLayout} is clicked. Does the
     * dirty work of hiding and showing the pop-up menu for us.
     */
    private ListPopupWindow popupWindow;

    /**
     * The drop-down menu matches the width of the {@link PopupLayout} unless
     * its contents are wider. To reduce the work we do every time the pop-up
     * is shown, we cache this value; a negative value means not yet measured.
     */
    private int popupWidth = -1;

    /**
     * This stays null until setAdapter is called, and showPopup does nothing while it is null.
     */
    private ListAdapter adapter;
    private Context themedContext;

    public PopupLayout(Context context) {
        this(context, null);
    }

    public PopupLayout(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.popupLayoutStyle);
    }

    public PopupLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr, 0);
    }

    public PopupLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.PopupLayout, defStyleAttr, defStyleRes);
        try {
            // Optional theme for the pop-up
            int popupTheme = a.getResourceId(2, 0);
            // Zero means no popup theme was given, so the popup shares this layout's context.
            if (popupTheme != 0) {
                themedContext = new ContextThemeWrapper(context, popupTheme);
            } else {
                themedContext = context;
            }

            // The listener is created before the popup because it is handed to it.
            itemListener = new ItemListener();
            popupWindow = new ListPopupWindow(themedContext, attrs, defStyleAttr);
            popupWindow.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
            popupWindow.setOnItemClickListener(itemListener);
            popupWindow.setAnchorView(this);

            popupWindow.setModal(true);
        } finally {
            a.recycle();
        }
    }

    private void showPopup() {
        // Nothing opens without an adapter. A disabled layout does nothing either, but the key or
        // touch event is still dispatched to the children afterwards.
        if (adapter != null && !popupWindow.isShowing()) {
            if (!isEnabled()) {
                return;
            }

            // The width is measured once per adapter and cached until setAdapter resets it to -1.
            // It is the larger of this layout's measured width and the widest item, so a 200 px
            // layout with a 260 px widest item gives 260.
            if (popupWidth < 0) {
                popupWidth = Math.max(getMeasuredWidth(), measureContentWidth());
                popupWindow.setContentWidth(popupWidth);
            }
            popupWindow.show();

            // This can be null. When it is not, it takes this layout's id on every opening, so
            // listeners can tell the source from parent.getId(). The long-click listener is
            // attached here rather than in initAttributes.
            ListView popupList = popupWindow.getListView();
            if (popupList != null) {
                popupList.setId(getId());
                popupList.setOnItemLongClickListener(itemListener);
            }
        }
    }

    /**
     * The popup is dismissed before any callback runs. A plain click counts as handled whenever a
     * click listener is set. A long click counts as handled only if its listener returns true, and
     * false lets the list treat it as unhandled.
     */
    protected boolean handleItemClick(AdapterView<?> parent, View view,
            int position, long id, boolean longClick) {
        popupWindow.dismiss();
        if (!longClick) {
            if (clickListener == null) {
                return false;
            }
            clickListener.onItemClick(parent, view, position, id);
            return true;
        } else {
            if (longClickListener == null ||
                    !longClickListener.onItemLongClick(parent, view, position, id)) {
                return false;
            }
            return true;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // This fires for both down and up events with these codes, and the event is still passed
        // on normally.
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            showPopup();
            break;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the release of a touch opens the popup, and the event still reaches the children.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            showPopup();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Returns 0 when there is no adapter or no items.
     */
    private int measureContentWidth() {
        int result = 0;

        if (adapter != null && adapter.getCount() != 0) {
            final int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            final int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

            View itemView = null;
            final int count = adapter.getCount();
            int oldView = 0;
            for (int i = 0; i < count; i++) {
                // Views are reused only while consecutive positions share a view type. A change of
                // type drops the reused view, so getView never receives a view of another type.
                final int positionType = adapter.getItemViewType(i);
                if (positionType != oldView) {
                    oldView = positionType;
                    itemView = null;
                }

                itemView = adapter.getView(i, itemView, this);
                // Items with no layout params get WRAP_CONTENT so that measure has params to read.
                if (itemView.getLayoutParams() == null) {
                    itemView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                itemView.measure(widthMeasureSpec, heightMeasureSpec);
                result = Math.max(result, itemView.getMeasuredWidth());
            }
        }

        return result;
    }

    /**
     * Sets the adapter that provides the data and the views to represent the
     * data in this widget.
     * 
     * @param adapter The adapter to use to create this view's content.
     */
    public void setAdapter(ListAdapter adapter) {
        // Setting the same adapter again keeps the cached width. A new adapter, including null,
        // clears it.
        if (this.adapter == adapter) {
            return;
        }
        this.adapter = adapter;
        popupWidth = -1;
        popupWindow.setAdapter(adapter);
    }

    /**
     * Register a callback to be invoked when an item in this view has been
     * clicked.
     * 
     * @param listener The callback that will be invoked.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        longClickListener = listener;
    }
}
