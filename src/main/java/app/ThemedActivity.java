/*
 * Base activity whose action mode start and finish animate the window's status bar colour between
 * theme attributes and fade an optional app bar overlay in or out. Key events go first to
 * fragments that implement KeyEvent.Callback, and the activity keeps the active mode so callers
 * can close it.
 */
package app;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import android.support.v7.view.ActionMode;

import com.mayer.esale2.R;

import content.ThemeUtils;

import app.graphics.ColorEvaluator;

import java.util.List;

/**
 * Tracks the current ActionMode and tints the status bar while one is shown.
 */
public abstract class ThemedActivity extends AppCompatActivity {

    /**
     * Set when a mode starts and cleared when it finishes; null means no mode is shown.
     */
    private ActionMode currentActionMode;

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {

        super.onSupportActionModeFinished(mode);

        currentActionMode = null;

        // Animate status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // With a single target value the animator starts from the window's current status bar
            // colour, blending through ColorEvaluator over 150 ms, shorter than the 200 ms used on
            // start.
            ObjectAnimator animator = ObjectAnimator.ofObject(getWindow(),
                    "statusBarColor",
                    ColorEvaluator.getInstance(),
                    ThemeUtils.resolveColor(this,
                            R.attr.colorPrimaryDark, Color.BLACK));
            animator.setDuration(150);
            animator.start();
        }

        // Animate toolbar overlay alpha
        View activitiesOverlay = findViewById(R.id.appbar_overlay);
        // Layouts without an appbar_overlay view skip the fade.
        if (activitiesOverlay != null)
            activitiesOverlay.animate().alpha(0);
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {

        super.onSupportActionModeStarted(mode);

        currentActionMode = mode;

        // Animate status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            ObjectAnimator animator = ObjectAnimator.ofObject(getWindow(),
                    "statusBarColor",
                    ColorEvaluator.getInstance(),
                    ThemeUtils.resolveColor(this,
                            R.attr.actionModeStatusBarColor, Color.BLACK));
            animator.setDuration(200);
            animator.start();
        }

        // Animate toolbar overlay alpha
        View activitiesOverlay = findViewById(R.id.appbar_overlay);
        if (activitiesOverlay != null)
            activitiesOverlay.animate().alpha(1);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Try to dispatch to fragments
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {

            for (Fragment f : fragments) {

                if (f instanceof KeyEvent.Callback && event.dispatch((KeyEvent.Callback)f, null, null))
                    return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns false when no mode is active; otherwise finishing leads AppCompat to call
     * onSupportActionModeFinished, which clears the field.
     */
    public boolean finishCurrentActionMode() {

        if (currentActionMode == null)
            return false;

        currentActionMode.finish();
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // An IllegalStateException from the default back handling is swallowed, leaving the
        // activity as it was.
        try { super.onBackPressed(); }
        catch (IllegalStateException ignore) {}
    }
}
