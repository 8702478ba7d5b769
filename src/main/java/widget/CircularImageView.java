/*
 * Clips the image view, including the foreground drawn by its parent class, to a rounded shape.
 * The whole view is first rendered into an offscreen ARGB bitmap of the view's size, and that
 * bitmap then serves as a shader that fills a round rectangle inside the padding. onSizeChanged
 * builds the bitmap, shader, bounds and radius that draw relies on, so nothing is drawn until a
 * non-zero size has been laid out.
 */
package widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

public final class CircularImageView extends ForegroundImageView {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private BitmapShader shader;
    private Bitmap bitmap;
    private RectF bounds = new RectF();
    private Canvas canvas = new Canvas();
    private float radius;

    public CircularImageView(Context context) {
        this(context, null);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void draw(final Canvas canvas) {
        // The bitmap is cleared each frame so earlier content does not show through transparent
        // areas. It exists only after onSizeChanged has run with a non-zero size.
        if (bitmap == null) return;
        bitmap.eraseColor(Color.TRANSPARENT);
        // Drawing into the private canvas sends all content to the bitmap that the paint's shader
        // samples, not to the screen.
        super.draw(this.canvas);
        // The radius is half the shorter padded side, so a square area becomes a circle; e.g.
        // bounds of 100x60 give radius 30 and a pill shape.
        canvas.drawRoundRect(bounds, radius, radius, paint);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // The old bitmap is recycled before it is replaced, since its size no longer matches the
        // view.
        if (bitmap != null) bitmap.recycle();
        if (w == 0 || h == 0) {
            bitmap = null;
            return;
        }
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setDensity(getResources().getDisplayMetrics().densityDpi);
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Bounds are inset by the padding, so the padding stays transparent around the shape.
        bounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        radius = Math.min(bounds.width(), bounds.height()) * 0.5f;
        canvas.setBitmap(bitmap);
        paint.setShader(shader);
    }
}
