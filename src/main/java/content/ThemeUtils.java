package content;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Getting values from the current theme.
 */
public final class ThemeUtils {
	/**
	 * Returns the color a theme attribute points to.
	 *
	 * @param context context whose theme is read.
	 * @param attr an identifier of the color attribute.
	 * @param defaultColor color returned when the theme doesn't define the attribute.
	 *
	 * @return the resolved color.
	 */
	public static int resolveColor(Context context, int attr, int defaultColor) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getColor(0, defaultColor);
		} finally {
			values.recycle();
		}
	}
}
