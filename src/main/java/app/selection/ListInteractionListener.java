package app.selection;

/**
 * A screen holding a list, which its host can ask to show the first row again (for example when
 * the module is selected once more).
 */
public interface ListInteractionListener {

	void scrollToTop();
}
