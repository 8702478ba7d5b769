/*
 * Blends two packed ARGB colors for Android animations by interpolating each 8-bit channel
 * separately, and hands out one lazily created shared instance from getInstance.
 */
package app.graphics;

import android.animation.TypeEvaluator;

public final class ColorEvaluator implements TypeEvaluator<Integer> {

    // Singleton instance
    private static ColorEvaluator instance;

    private ColorEvaluator() {}

    public static ColorEvaluator getInstance() {
        if (instance == null) instance = new ColorEvaluator();
        return instance;
    }

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        int startInt = startValue;
        int startA = (startInt >> 24) & 0xff;
        int startR = (startInt >> 16) & 0xff;
        int startG = (startInt >> 8) & 0xff;
        int startB = startInt & 0xff;

        int endInt = endValue;
        int endA = (endInt >> 24) & 0xff;
        int endR = (endInt >> 16) & 0xff;
        int endG = (endInt >> 8) & 0xff;
        int endB = endInt & 0xff;

        // Each channel becomes start + fraction × (end − start), truncated by the int cast; e.g.
        // red 0x00 to 0xFF at fraction 0.5 gives 0 + (int) 127.5 = 127, then shifts back into its
        // byte.
        return  (startA + (int) (fraction * (endA - startA))) << 24 |
                (startR + (int) (fraction * (endR - startR))) << 16 |
                (startG + (int) (fraction * (endG - startG))) << 8 |
                (startB + (int) (fraction * (endB - startB)));
    }
}
