/*
 * A FrameLayout that, when it has a positive aspect ratio (width divided by height), measures
 * itself to an exact size derived from the incoming width, or from the height when the width is
 * zero. The ratio comes from a fraction attribute where -1 means none, and setAspectRatio changes
 * it and requests a new layout. The first measure specs seen while a ratio is active are saved;
 * when a later pass runs with no positive ratio, they are used once in place of the current specs.
 */
package widget;

import android.content.Context;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mayer.esale2.R;

public final class FixedAspectRatioLayout extends FrameLayout {
    private float aspectRatio;
    private boolean hasSavedSpecs;
    private int savedWidthSpec;
    private int savedHeightSpec;

    public FixedAspectRatioLayout(final Context context) {
        this(context, null);
    }

    public FixedAspectRatioLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixedAspectRatioLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle, 0);
    }

    public FixedAspectRatioLayout(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initAttributes(context, attrs, defStyle, defStyleRes);
    }

    private void initAttributes(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.FixedAspectRatioLayout, defStyle, defStyleRes);
        try {
            // A missing attribute yields -1, which leaves the ratio inactive, so onMeasure passes
            // the specs through unchanged.
            aspectRatio = a.getFraction(0, 1, 1, -1f);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0f) {
            if (!hasSavedSpecs) {
                hasSavedSpecs = true;
                // Always keep initial spec values for future change (restore)
                savedWidthSpec = widthMeasureSpec;
                savedHeightSpec = heightMeasureSpec;
            }
            // Only the sizes are read: the spec modes are dropped and both dimensions become
            // EXACTLY. E.g. width 300 with ratio 1.5 gives height 200; width 0 with height 400
            // gives width 600; when both are zero the size stays 0x0.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (width > 0) {
                // Fixed width
                height = (int) (width / aspectRatio);
            } else if (height > 0) {
                // Fixed height
                width = (int) (height * aspectRatio);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else if (hasSavedSpecs) {
            // Restore spec values by the initial state
            widthMeasureSpec = savedWidthSpec;
            heightMeasureSpec = savedHeightSpec;
            hasSavedSpecs = false;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // ==== public API ====

    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(final float aspectRatio) {
        // Zero and negative ratios are rejected, and an unchanged value skips the relayout.
        if (aspectRatio <= 0f) {
            throw new IllegalArgumentException("Aspect ratio must be greater then zero");
        }
        if (this.aspectRatio == aspectRatio) {
            return;
        }
        this.aspectRatio = aspectRatio;
        requestLayout();
    }
}
