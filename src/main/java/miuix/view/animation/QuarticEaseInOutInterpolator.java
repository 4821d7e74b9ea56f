package miuix.view.animation;

import android.view.animation.Interpolator;

/**
 * Quartic ease-in-out: slow at both ends, fastest at the middle.
 */
public class QuarticEaseInOutInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float t) {
        if (t < 0.5f) {
            return 8 * t * t * t * t;
        }
        float u = t - 1;
        return 1 - 8 * u * u * u * u;
    }
}
