package widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;

/**
 * Text settings of one MultiTextView row style, filled from defaults, a text appearance and the
 * view's own attributes, in that order.
 */
final class TextStyle {

	/**
	 * The text appearance attributes read by loadFont, sorted by id as obtainStyledAttributes
	 * needs them.
	 */
	private static final int[] APPEARANCE_ATTRS = {
			android.R.attr.textSize,
			android.R.attr.typeface,
			android.R.attr.textStyle,
			android.R.attr.textColor,
			android.R.attr.textColorHint,
			android.R.attr.shadowColor,
			android.R.attr.shadowDx,
			android.R.attr.shadowDy,
			android.R.attr.shadowRadius,
			android.R.attr.fontFamily,
			android.R.attr.elegantTextHeight,
			android.R.attr.letterSpacing,
			android.R.attr.fontFeatureSettings
	};

	public ColorStateList textColor;
	public ColorStateList hintColor;
	public int textSize;
	public int textStyle;
	public int typeface;
	public String fontFamily;
	public String fontFeatureSettings;
	public int shadowColor;
	public float shadowRadius;
	public float shadowDx;
	public float shadowDy;
	public boolean elegantTextHeight;
	public float letterSpacing;

	/**
	 * Takes the values a text appearance style defines; the others keep their current values.
	 * 
	 * @param context
	 *            The view context.
	 * @param appearance
	 *            The text appearance style resource.
	 */
	public void loadFont(Context context, int appearance) {
		TypedArray a = context.obtainStyledAttributes(appearance, APPEARANCE_ATTRS);
		try {
			textSize = a.getDimensionPixelSize(0, textSize);
			typeface = a.getInt(1, typeface);
			textStyle = a.getInt(2, textStyle);
			if (a.hasValue(3))
				textColor = a.getColorStateList(3);
			if (a.hasValue(4))
				hintColor = a.getColorStateList(4);
			shadowColor = a.getInt(5, shadowColor);
			shadowDx = a.getFloat(6, shadowDx);
			shadowDy = a.getFloat(7, shadowDy);
			shadowRadius = a.getFloat(8, shadowRadius);
			if (a.hasValue(9))
				fontFamily = a.getString(9);
			elegantTextHeight = a.getBoolean(10, elegantTextHeight);
			letterSpacing = a.getFloat(11, letterSpacing);
			if (a.hasValue(12))
				fontFeatureSettings = a.getString(12);
		} finally {
			a.recycle();
		}
	}
}
