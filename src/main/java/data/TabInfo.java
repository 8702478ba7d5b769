package data;

import android.os.Bundle;

/**
 * A tab of a pager: the fragment it shows, its arguments, icon, title and navigation id.
 */
public final class TabInfo {

	public final Class<?> fragmentClass;
	public final int imageResId;
	public final int titleResId;
	public final int navigationId;
	public final Bundle arguments;

	public TabInfo(Class<?> fragmentClass, int imageResId, int titleResId, int navigationId, Bundle arguments) {
		this.fragmentClass = fragmentClass;
		this.imageResId = imageResId;
		this.titleResId = titleResId;
		this.navigationId = navigationId;
		this.arguments = arguments;
	}
}
