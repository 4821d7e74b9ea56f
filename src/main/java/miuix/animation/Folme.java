package miuix.animation;

import android.view.MotionEvent;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Touch feedback for views: while a view is pressed it is scaled, and with a tint mode set it is
 * dimmed. Each view keeps one style, so later calls on the same view change that style.
 */
public class Folme {
    private static final Map<View, Folme> sFolmes = new WeakHashMap<>();

    private final TouchStyle mTouchStyle = new TouchStyle();

    public static Folme useAt(View view) {
        Folme folme = sFolmes.get(view);
        if (folme == null) {
            folme = new Folme();
            sFolmes.put(view, folme);
        }
        return folme;
    }

    public TouchStyle touch() {
        return mTouchStyle;
    }

    public static class TouchStyle implements View.OnTouchListener {
        private static final float PRESSED_TINT_ALPHA = 0.6f;
        private float mScale = 1f;
        private int mTintMode;

        /**
         * The scale of a pressed view; 1 keeps its size.
         */
        public TouchStyle setScale(float scale) {
            mScale = scale;
            return this;
        }

        /**
         * 0 leaves the colours alone; any other mode dims a pressed view.
         */
        public TouchStyle setTintMode(int tintMode) {
            mTintMode = tintMode;
            return this;
        }

        public void handleTouchOf(View view) {
            view.setOnTouchListener(this);
        }

        /**
         * Never consumes the event, so the view's own click handling goes on.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setScaleX(mScale);
                    v.setScaleY(mScale);
                    v.setAlpha(mTintMode != 0 ? PRESSED_TINT_ALPHA : 1f);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setScaleX(1f);
                    v.setScaleY(1f);
                    v.setAlpha(1f);
                    break;
                default:
                    break;
            }
            return false;
        }
    }
}
