/*
 * Shows a caller-supplied sub-panel inside an inflated card, hosted in a PopupWindow placed next
 * to a content rectangle. Calling show adds the panel, sizes the card, and then picks a spot
 * below, above or over that rectangle. It opens the window and fades it in. The window is larger
 * than the card by a margin on each side, and a touch interceptor reports presses that land
 * outside the card to an optional listener. Calling dismiss fades the card out, and the underlying
 * window closes only when that animation ends. Calls to update take effect only while the window
 * is showing, so show must come first.
 */
package miuix.floatingwindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import miuix.view.animation.SineEaseOutInterpolator;

public class FloatingWindow {
    /**
     * Space kept around the card inside the popup, on both left and right and on both top and
     * bottom, so each popup dimension is the card size plus twice the margin.
     */
    private final int mMarginHorizontal;
    private final int mMarginVertical;

    private final AnimDismissPopupWindow mPopupWindow;
    private final AnimatorSet mPopupWindowShowAnimation;
    private final AnimatorSet mPopupWindowDismissAnimation;

    private View.OnClickListener mOnUnTouchableClickListener;

    /**
     * Compared directly with the window's visible display frame in show, so it must use the same
     * coordinate space as that frame.
     */
    private Rect mContentRect;
    private final Rect mWindowVisibleRectOnScreen = new Rect();

    /**
     * The card's bounds in popup coordinates, checked by the touch interceptor to tell card
     * presses from margin presses.
     */
    private final Region mTouchableRegion = new Region();

    private final ViewGroup mCardView;
    private final ViewGroup mContentContainer;

    private static final int TYPE_APPLICATION_ABOVE_SUB_PANEL = 1005;
    private static final Interpolator SINE_EASE_OUT_INTERPOLATOR = new SineEaseOutInterpolator();

    public FloatingWindow(Context context, Rect rect) {
        mMarginHorizontal = context.getResources()
                .getDimensionPixelOffset(R.dimen.horizontal_margin);
        mMarginVertical = context.getResources()
                .getDimensionPixelOffset(R.dimen.vertical_margin);

        mCardView = createContentContainer(context);
        mContentContainer = mCardView.findViewById(R.id.panel);
        mPopupWindow = createPopupWindow(mCardView);
        mPopupWindowShowAnimation = createEnterAnimation(mCardView);
        // The exit fade waits 150 ms and then runs for 300 ms; registering it on the popup makes
        // every dismissal of the window, including outside-touch ones, go through this fade.
        mPopupWindowDismissAnimation = createExitAnimation(mCardView, 150);
        mPopupWindow.setDismissAnimation(mPopupWindowDismissAnimation);

        mContentRect = rect;
    }

    public void setOnUnTouchableClickListener(View.OnClickListener onUnTouchableClickListener) {
        mOnUnTouchableClickListener = onUnTouchableClickListener;
    }

    private static AnimatorSet createEnterAnimation(View popupContentContainer) {
        AnimatorSet enterAnimation = new AnimatorSet();
        enterAnimation.playTogether(
                ObjectAnimator.ofFloat(popupContentContainer,
                        View.ALPHA,
                        0.0F,
                        1.0F).setDuration(300)
        );
        enterAnimation.setInterpolator(SINE_EASE_OUT_INTERPOLATOR);
        return enterAnimation;
    }

    private static AnimatorSet createExitAnimation(View popupContentContainer,
                                                  int startDelay) {
        AnimatorSet exitAnimation = new AnimatorSet();
        exitAnimation.playTogether(
                ObjectAnimator.ofFloat(popupContentContainer,
                        View.ALPHA,
                        1.0F,
                        0.0F).setDuration(300)
        );
        exitAnimation.setInterpolator(SINE_EASE_OUT_INTERPOLATOR);
        exitAnimation.setStartDelay(startDelay);
        return exitAnimation;
    }

    private ViewGroup createContentContainer(Context context) {
        // Inflating with a null parent leaves the root without layout params from the XML, so
        // wrap_content params are set explicitly.
        ViewGroup contentContainer = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.floating_popup_container, null);
        contentContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Clips children to the card background's outline so content follows its shape.
        contentContainer.setClipToOutline(true);
        return contentContainer;
    }

    private AnimDismissPopupWindow createPopupWindow(ViewGroup content) {
        // The card is wrapped in a LinearLayout holder so its margins take effect, leaving the
        // margin area around the card inside the window.
        ViewGroup popupContentHolder = new LinearLayout(content.getContext());
        AnimDismissPopupWindow popupWindow = new AnimDismissPopupWindow(popupContentHolder);

        // Clipping is off so the window may extend past screen edges, and the window animation
        // style is 0 so only the alpha animators play.
        popupWindow.setClippingEnabled(false);
        popupWindow.setWindowLayoutType(TYPE_APPLICATION_ABOVE_SUB_PANEL);
        popupWindow.setAnimationStyle(0);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(
                mMarginHorizontal, mMarginVertical, mMarginHorizontal, mMarginVertical);
        content.setLayoutParams(layoutParams);

        popupContentHolder.addView(content);
        return popupWindow;
    }

    public void show(View parent, View subPanel, int width, int height) {
        // The sub-panel must not already have a parent, since ViewGroup.addView throws in that
        // case.
        mContentContainer.addView(subPanel);

        // update the mCardView's size
        setSize(mCardView, width, height);

        parent.getRootView().getWindowVisibleDisplayFrame(mWindowVisibleRectOnScreen);

        // Calculate the available height above and below the content rect.
        final int heightUp = mContentRect.top - mWindowVisibleRectOnScreen.top;
        final int heightDown = mWindowVisibleRectOnScreen.bottom - mContentRect.bottom;

        // popup window's width and height include the shadow margins defined
        // by R.dimen.horizontal_margin and R.dimen.vertical_margin
        final int popWindowWidth = width + mMarginHorizontal * 2;
        final int popWindowHeight = height + mMarginVertical * 2;

        // Horizontal placement is left entirely to the gravity chosen below; the offset stays 0.
        int x = 0;
        int y;
        // Example: visible frame 0..2000, content rect 800..1000, height 300, vertical margin 20
        // gives a window height of 340, and heightDown 1000 fits, so y is 1000; with the rect at
        // 1600..1800, heightDown is 200 and heightUp 1600 fits, so y is 1600-340=1260; if neither
        // fits, the window overlaps the rect from its top.
        if (heightDown >= popWindowHeight) {
            // Fit below
            y = mContentRect.bottom;
        } else if (heightUp >= popWindowHeight) {
            // Fit above
            y = mContentRect.top - popWindowHeight;
        } else {
            // Floating mode
            y = mContentRect.top;
        }

        // root view's position on screen
        final int[] temp = new int[2];
        parent.getRootView().getLocationOnScreen(temp);
        final int screenLeft = temp[0];
        final int screenTop = temp[1];

        // root view's position in its window, used to get the window's offset on screen
        parent.getRootView().getLocationInWindow(temp);
        final int rootLeftInWindow = temp[0];
        final int rootTopInWindow = temp[1];
        // The window's screen origin is the root's screen position minus its position in the
        // window; e.g. root at screen y 100 and window y 0 gives 100, so y 1000 becomes 900,
        // clamped at 0.
        final int windowLeftPosition = screenLeft - rootLeftInWindow;
        final int windowTopPosition = screenTop - rootTopInWindow;

        // adjust the origin of popup window correspondingly
        int popWindowPositionX = Math.max(0, x - windowLeftPosition);
        int popWindowPositionY = Math.max(0, y - windowTopPosition);

        mPopupWindow.setWidth(popWindowWidth);
        mPopupWindow.setHeight(popWindowHeight);

        // update pop window's direction according to the content rect's position on screen
        int gravity = mContentRect.centerX() > mWindowVisibleRectOnScreen.centerX() ?
                Gravity.TOP | Gravity.END : Gravity.NO_GRAVITY;
        mPopupWindow.showAtLocation(parent, gravity, popWindowPositionX, popWindowPositionY);
        // The fade-in animates the card's alpha from 0 to 1 over 300 ms.
        mPopupWindowShowAnimation.start();
        updateTouchableRegion(width, height);
    }

    public void dismiss() {
        // Skips a restart while waiting or fading out, which would replay the fade and the
        // end-of-animation dismiss.
        if (!mPopupWindowDismissAnimation.isStarted()) {
            mPopupWindowDismissAnimation.start();
        }
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }

    /**
     * Updates the view's minimum size and layout width and height.
     */
    private static void setSize(View view, int width, int height) {
        view.setMinimumWidth(width);
        view.setMinimumHeight(height);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view with no params gets fresh ones, so the size always applies.
        params = params == null ? new ViewGroup.LayoutParams(0, 0) : params;
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    public void update(int width, int height) {
        if (!isShowing()) {
            return;
        }
        // Determine target size of the popup window.
        int targetPopupWidth = width;
        int targetPopupHeight = height;
        // A non-positive size keeps the current popup size and derives the card size by removing
        // the margins; e.g. an old width of 400 with a margin of 16 gives a card width of 368.
        if (targetPopupWidth <= 0)  {
            final int oldPopupWidth = mPopupWindow.getWidth();
            targetPopupWidth = oldPopupWidth;
            width = oldPopupWidth - mMarginHorizontal * 2;
        } else {
            targetPopupWidth += mMarginHorizontal * 2;
        }

        if (targetPopupHeight <= 0)  {
            final int oldPopupHeight = mPopupWindow.getHeight();
            targetPopupHeight = oldPopupHeight;
            height = oldPopupHeight - mMarginVertical * 2;
        } else {
            targetPopupHeight += mMarginVertical * 2;
        }

        setSize(mCardView, width, height);
        mPopupWindow.update(targetPopupWidth, targetPopupHeight);
        updateTouchableRegion(width, height);
    }

    private void updateTouchableRegion(int width, int height) {
        // The card sits offset by the margins inside the holder, so its touchable box starts at
        // the margin and spans the card size.
        mTouchableRegion.set(mMarginHorizontal, mMarginVertical,
                mMarginHorizontal + width, mMarginVertical + height);

        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only down events are checked, so each press fires the listener at most once, and
                // a press in the margin area around the card counts as outside the card.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                        || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                    int touchX = (int) event.getX();
                    int touchY = (int) event.getY();

                    if (!mTouchableRegion.contains(touchX, touchY)
                            && mOnUnTouchableClickListener != null) {
                        mOnUnTouchableClickListener.onClick(v);
                    }
                }
                // Returning false lets the popup handle every touch normally, so the listener only
                // observes.
                return false;
            }
        });
    }

    /**
     * A subclass of PopupWindow that supports dismissing with an exit animation.
     */
    private static class AnimDismissPopupWindow extends PopupWindow {
        private AnimatorSet mDismissAnimation;

        public AnimDismissPopupWindow(View contentView) {
            super(contentView);
        }

        public void setDismissAnimation(AnimatorSet dismissAnimation) {
            mDismissAnimation = dismissAnimation;
            // The listener is added on each call, and it calls the superclass dismiss to close the
            // window without going back through the overridden dismiss, which would only restart
            // the animation.
            mDismissAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    AnimDismissPopupWindow.super.dismiss();
                }
            });
        }

        @Override
        public void dismiss() {
            // With an animation set, closing is deferred until the animation ends.
            if (mDismissAnimation != null) {
                mDismissAnimation.start();
            } else {
                super.dismiss();
            }
        }
    }
}
