/*
 * An image view that draws an extra foreground drawable over its content, placed by a gravity
 * inside the view's full size, without applying padding. Placement is computed lazily: size
 * changes and drawable swaps set boundsChanged, and the next draw applies the gravity to the
 * drawable's intrinsic size and stores the result as its bounds. Drawable state, the touch
 * hotspot, state jumps and the verifyDrawable check are forwarded to the foreground, so its
 * pressed effects and animations update. The drawable and gravity come from styled attributes,
 * with FILL as the default gravity.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.TintTypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.Gravity;

import com.mayer.esale2.R;

public class ForegroundImageView extends AppCompatImageView {
    private Rect containerBounds, overlayBounds;
    private Drawable foreground;
    private int foregroundGravity;
    private boolean boundsChanged;

    public ForegroundImageView(Context context) {
        this(context, null);
    }

    public ForegroundImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForegroundImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle, 0);
    }

    /**
     * The gravity is read before the drawable is set because setForegroundDrawable consults it;
     * attribute index 0 is the drawable and index 1 the gravity.
     */
    private void initAttributes(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        containerBounds = new Rect();
        overlayBounds = new Rect();
        final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.ForegroundImageView, defStyle, defStyleRes);
        try {
            foregroundGravity = a.getInt(1, Gravity.FILL);
            setForegroundDrawable(a.getDrawable(0));
        } finally {
            a.recycle();
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final Drawable foreground = this.foreground;
        if (foreground != null) {
            if (boundsChanged) {
                boundsChanged = false;
                // With FILL the drawable covers the whole view; other gravities place it at its
                // intrinsic size, e.g. a 24x24 drawable with CENTER in a 100x100 view gets bounds
                // 38,38 to 62,62.
                Gravity.apply(foregroundGravity, foreground.getIntrinsicWidth(), foreground.getIntrinsicHeight(),
                        containerBounds, overlayBounds);
                foreground.setBounds(overlayBounds);
            }
            foreground.draw(canvas);
        }
    }

    @Override
    public void drawableHotspotChanged(final float x, final float y) {
        super.drawableHotspotChanged(x, y);
        final Drawable foreground = this.foreground;
        if (foreground != null) {
            foreground.setHotspot(x, y);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        final Drawable foreground = this.foreground;
        if (foreground != null && foreground.isStateful()) {
            foreground.setState(getDrawableState());
        }
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        final Drawable foreground = this.foreground;
        if (foreground != null) {
            foreground.jumpToCurrentState();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        containerBounds.set(0, 0, w, h);
        boundsChanged = true;
    }

    @Override
    protected boolean verifyDrawable(final Drawable who) {
        // Accepting the foreground here lets its animations and invalidations redraw this view.
        return super.verifyDrawable(who) || who == foreground;
    }

    /**
     * Setting the same instance does nothing. The old drawable's callback is cleared and its
     * scheduled frames are cancelled before it is replaced, so it stops invalidating this view;
     * the new one gets this view as its callback and the current drawable state.
     */
    public void setForegroundDrawable(final Drawable foreground) {
        if (this.foreground == foreground) {
            return;
        }
        if (this.foreground != null) {
            this.foreground.setCallback(null);
            unscheduleDrawable(this.foreground);
        }
        this.foreground = foreground;
        boundsChanged = true;
        if (foreground != null) {
            foreground.setCallback(this);
            if (foreground.isStateful()) {
                foreground.setState(getDrawableState());
            }
            if (foregroundGravity == Gravity.FILL) {
                Rect padding = new Rect();
                foreground.getPadding(padding);
            }
        }
        requestLayout();
        invalidate();
    }

    public void setForegroundResource(int resId) {
        setForegroundDrawable(android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), resId, null));
    }
}
