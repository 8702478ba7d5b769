package widget;

import android.view.View;

/**
 * Hides and shows a panel above a list, such as the filter panel during a selection.
 */
public final class PanelVisibility {
    private PanelVisibility() {
    }

    public static void hide(View panel) {
        if(panel != null) {
            panel.setVisibility(View.GONE);
        }
    }

    public static void show(View panel) {
        if(panel != null) {
            panel.setVisibility(View.VISIBLE);
        }
    }
}
