/*
 * Static helpers that read the orientation, layout direction, screen size and primary locale from
 * an Android Configuration, and set its locale. Each helper picks the newer or the older platform
 * API according to the running SDK level.
 */
package content;

import android.content.res.Configuration;
import android.os.Build;
import android.view.View;

import java.util.Locale;

/**
 * Reading and changing a configuration.
 */
public final class ConfigUtils {

	public static boolean isLandscape(Configuration configuration) {
		return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isRtl(Configuration configuration) {
		// getLayoutDirection exists only from API 17, so older devices are always treated as
		// left-to-right.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
				&& configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
	}

	/**
	 * Returns true for large and extra large screens.
	 */
	public static boolean isLargeScreen(Configuration configuration) {
		return configuration.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE);
	}

	public static boolean isXLargeScreen(Configuration configuration) {
		return configuration.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}

	/**
	 * Returns the primary locale of the configuration.
	 */
	@SuppressWarnings("deprecation")
	public static Locale getLocale(Configuration configuration) {
		// From API 24 a configuration holds a locale list, and its first entry is the primary
		// locale.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return configuration.getLocales().get(0);
		}
		return configuration.locale;
	}

	@SuppressWarnings("deprecation")
	public static void setLocale(Configuration configuration, Locale locale) {
		// From API 17 setLocale also updates the layout direction; older levels only assign the
		// locale field.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			configuration.setLocale(locale);
		} else {
			configuration.locale = locale;
		}
	}
}
