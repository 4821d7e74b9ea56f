/*
 * Robolectric tests for FloatingWindow: where it places its card relative to a content rect, how
 * update resizes it, how touches on the margin are reported, and that dismiss fades before
 * closing. Each test reads the popup through the application shadow's latest PopupWindow. The
 * expected sizes add 2 * MARGIN to the requested content size.
 */
package miuix.floatingwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {
    // Margins of 12 px around the card; the visible frame is 0..470 high.
    private static final int MARGIN = 12;
    private Activity mActivity;
    private View mParent;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mParent = new View(mActivity);
        mActivity.setContentView(mParent);
    }

    @Test
    public void showsCardBelowContentElseAboveElseOverIt() {
        // Content bottom is 150, and 150 + 100 + 24 = 274 fits in 470, so the card goes below at y
        // = 150.
        assertEquals(150, showAt(new Rect(10, 100, 200, 150)));
        // Below would need 450 + 124 = 574 > 470, so the card goes above: 400 - 100 - 24 = 276.
        assertEquals(400 - 100 - 2 * MARGIN, showAt(new Rect(10, 400, 200, 450)));
        // Below needs 524 > 470 and above would start at 50 - 124 < 0, so the card is placed over
        // the content at its top, y = 50.
        assertEquals(50, showAt(new Rect(10, 50, 200, 400)));
    }

    @Test
    public void updateResizesShowingWindowAndKeepsSizeForNonPositive() {
        FloatingWindow window = new FloatingWindow(mActivity, new Rect(10, 100, 200, 150));
        window.show(mParent, new View(mActivity), 150, 100);
        PopupWindow popup = shadowOf(mActivity.getApplication()).getLatestPopupWindow();
        // Height 0 is not positive, so the window keeps its 100 + 24 height while the width grows
        // to 224.
        window.update(200, 0);
        assertEquals(200 + 2 * MARGIN, popup.getWidth());
        assertEquals(100 + 2 * MARGIN, popup.getHeight());
        // Width -1 likewise keeps 224, while height 80 becomes 104.
        window.update(-1, 80);
        assertEquals(200 + 2 * MARGIN, popup.getWidth());
        assertEquals(80 + 2 * MARGIN, popup.getHeight());
    }

    @Test
    public void touchOnMarginCallsListenerAndDismissFadesThenCloses() {
        FloatingWindow window = new FloatingWindow(mActivity, new Rect(10, 100, 200, 150));
        int[] outsideClicks = new int[1];
        window.setOnUnTouchableClickListener(v -> outsideClicks[0]++);
        window.show(mParent, new View(mActivity), 150, 100);
        View root = shadowOf(mActivity.getApplication()).getLatestPopupWindow().getContentView().getRootView();
        // (17, 17) lies just inside the 12-px margin, on the card itself, so the listener is not
        // called.
        touch(root, MARGIN + 5, MARGIN + 5);
        assertEquals(0, outsideClicks[0]);
        // (2, 2) falls within the transparent margin, which counts as an outside tap.
        touch(root, 2, 2);
        assertEquals(1, outsideClicks[0]);

        window.dismiss();
        // dismiss starts a fade first, so the window still reports showing until the main looper
        // advances.
        assertTrue(window.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(window.isShowing());
    }

    private int showAt(Rect contentRect) {
        new FloatingWindow(mActivity, contentRect).show(mParent, new View(mActivity), 150, 100);
        PopupWindow popup = shadowOf(mActivity.getApplication()).getLatestPopupWindow();
        // The root view's WindowManager.LayoutParams.y is where the popup was actually placed.
        return ((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).y;
    }

    private static void touch(View root, float x, float y) {
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        root.dispatchTouchEvent(down);
        down.recycle();
    }
}
