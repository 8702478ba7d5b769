package widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.mayer.esale2.R;

import content.ThemeUtils;
import app.graphics.IndeterminateDrawable;

/**
 * A subclass of the standard {@link ProgressBar} that shows an indeterminate
 * spinner on a circular background with a shadow (drawn by hand on
 * pre-Lollipop devices).
 * 
 * <p>The spinner view is composed of the {@link IndeterminateDrawable}
 * and an internal {@link ShapeDrawable}.
 */
public final class ProgressCircleView extends ProgressBar {
    /** The drawable for the indeterminate (spinner) animation. */
    private IndeterminateDrawable spinner;

    /** The internal dimension of the shadow, in pixels. */
    private int shadowRadius;

    public ProgressCircleView(Context context) {
        this(context, null);
    }

    public ProgressCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initCircle(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProgressCircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initCircle(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initCircle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Scale shadow for the current display's density
        final float density = getContext().getResources().getDisplayMetrics().density;

        final int vOffset, hOffset, shadowColor;
        // Sizes are in dp, scaled to pixels and truncated. At density 2.0 the radius is 7 px and
        // the vertical offset is 3 px (3.5 truncated).
        shadowRadius = (int) (3.5f * density);
        vOffset = (int) (1.75f * density);
        hOffset = (int) (0 * density);
        // This is black with alpha 0x1e.
        shadowColor = Color.argb(0x1e, 0x00, 0x00, 0x00);

        ShapeDrawable circleDrawable;
        // Only below Lollipop does the view draw its own shadow and add padding. onMeasure grows
        // the size under the same check, so the two must stay in step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop-only drawing code
            circleDrawable = new ShapeDrawable(new OvalShape());

            ViewCompat.setElevation(this, 4.0f * density);
        } else {
            // Pre-Lollipop drawing code
            OvalShape ovalShape = new ShadowOval(shadowRadius);

            // The padding below reserves shadowRadius on every side, matching the 2 × shadowRadius
            // that onMeasure adds to each dimension. A 7 px radius adds 14 px.
            circleDrawable = new ShapeDrawable(ovalShape);

            // Render with a software layer so the paint's shadow layer is drawn.
            ViewCompat.setLayerType(this, View.LAYER_TYPE_SOFTWARE, circleDrawable.getPaint());

            // Draw the shadow
            circleDrawable.getPaint().setShadowLayer(shadowRadius, hOffset, vOffset, shadowColor);

            // Draw more pixels for the shadow
            setPadding(shadowRadius, shadowRadius, shadowRadius, shadowRadius);
        }

        // Background color
        circleDrawable.getPaint().setColor(ThemeUtils.resolveColor(context, R.attr.colorBackgroundFloating, -1));

        ViewCompat.setBackground(this, circleDrawable);

        // Set up the spinner and its Drawable
        spinner = new IndeterminateDrawable(context, this);
        spinner.setAlpha(0xff);

        setIndeterminateDrawable(spinner);
        setIndeterminate(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Adjust the measured dimensions to accommodate the shadow on older devices
            setMeasuredDimension(getMeasuredWidth() + shadowRadius * 2,
                    getMeasuredHeight() + shadowRadius * 2);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // Only the ShapeDrawable background set at construction is recoloured. Any other
        // background is left as it is.
        if (getBackground() instanceof ShapeDrawable) {
            ((ShapeDrawable) getBackground()).getPaint().setColor(color);
        }
    }

    /**
     * An {@link OvalShape} that draws a radial gradient shadow around the
     * circle, used on pre-Lollipop devices.
     */
    private static class ShadowOval extends OvalShape {
        private Paint shadowPaint;
        private RadialGradient gradient;
        private int radius;

        public ShadowOval(int radius) {
            super();

            shadowPaint = new Paint();

            this.radius = radius;
            // Before the first resize the rect has zero width, so the gradient starts centred at
            // the origin until onResize rebuilds it.
            updateGradient((int) rect().width());
        }

        /**
         * The gradient is centred at (d/2, d/2) and fades over the shadow radius, clamped beyond
         * that. For d = 48 the centre is (24, 24). It is rebuilt on resize because the centre
         * depends on the width.
         */
        private void updateGradient(int d) {
            final int r = d / 2;
            final int[] colors = new int[] { 0x3d000000, Color.TRANSPARENT };

            this.gradient = new RadialGradient(r, r, radius, colors, null, Shader.TileMode.CLAMP);
            this.shadowPaint.setShader(gradient);
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            // The outer circle is half the canvas width, and the filled circle is inset by the
            // radius. With a 62 px canvas and a radius of 7, that gives radii of 31 and 24. The
            // halves use integer division before the conversion to float.
            final int viewWidth = canvas.getWidth();
            final int viewHeight = canvas.getHeight();
            final float cx = viewWidth / 2;
            final float cy = viewHeight / 2;
            final float outerRadius = viewWidth / 2;

            canvas.drawCircle(cx, cy, outerRadius, shadowPaint);
            canvas.drawCircle(cx, cy, viewWidth / 2 - radius, paint);
        }

        @Override
        protected void onResize(float w, float h) {
            super.onResize(w, h);
            updateGradient((int) w);
        }
    }
}
