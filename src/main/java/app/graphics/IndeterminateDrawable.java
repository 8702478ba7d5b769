package app.graphics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.widget.CircularProgressDrawable;
import android.view.View;

import com.mayer.esale2.R;

/**
 * The Material spinner shown by indeterminate progress views, drawn in the theme's accent colour.
 * The progress view that shows it starts and stops the animation.
 */
public final class IndeterminateDrawable extends CircularProgressDrawable {

    public IndeterminateDrawable(Context context, View parent) {
        super(context);
        setStyle(CircularProgressDrawable.DEFAULT);
        TypedArray array = context.obtainStyledAttributes(new int[] {R.attr.colorAccent});
        setColorSchemeColors(array.getColor(0, Color.BLACK));
        array.recycle();
    }
}
