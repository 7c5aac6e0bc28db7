/*
 * Eases animation progress with square-root curves that rush toward 0.5, linger near the midpoint,
 * then rush to 1; e.g. an input of 0.125 gives 0.25.
 */
package co.belretor.m2m.utils.ui.spot_progress;

import android.view.animation.Interpolator;

class HesitateInterpolator implements Interpolator {
    private static double POW = 0.5;

    @Override
    public float getInterpolation(float input) {
        if (input < 0.5) {
            return (float)Math.pow(input * 2, POW) * 0.5f;
        } else {
            return 1 + -0.5f * (float)Math.pow((1 - input) * 2, POW);
        }
    }
}
