package miuix.view.animation;

import android.view.animation.Interpolator;

/**
 * Sine ease-out: fast at the start, slowing to a stop.
 */
public class SineEaseOutInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float t) {
        return (float) Math.sin(t * Math.PI / 2);
    }
}
