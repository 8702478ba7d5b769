/*
 * Maps a time onto a piecewise linear curve through equally spaced table samples, clamped to 0 and
 * 1 outside the range 0 to 1.
 */
package android.support.v4.view.l1;

import android.view.animation.Interpolator;

abstract class d_2 implements Interpolator {

    private final float[] a;
    private final float b;

    public d_2(float[] values) {

        this.a = values;
        b = 1.0f / (this.a.length - 1);
    }

    @Override
    public float getInterpolation(float time) {

        if (time >= 1.0f)
            return 1.0f;

        if (time <= 0.0f)
            return 0.0f;

        // Linear interpolation between the two neighbouring table values
        int index = Math.min((int)(time * (a.length - 1)), a.length - 2);
        // Example with {0, 0.5, 1}: b is 0.5, and time 0.75 gives index 1, so the result is 0.5 +
        // 0.5 * 0.5 = 0.75.
        return a[index] + ((time - index * b) / b) * (a[index + 1] - a[index]);
    }
}
