/*
 * Shows a menu's visible, enabled items in a popup window placed above or below a content
 * rectangle, moving items that do not fit in one row into a scrollable overflow list opened by a
 * button. The host calls setMenu and setContentRect, then show(); doShow flattens and filters the
 * menu, sorts it with mMenuItemComparator, lays out the main panel and overflow, and then shows or
 * moves the popup. refreshCoordinatesAndOverflowDirection picks the window position and whether
 * the overflow opens upwards, and setPanelsStatesAtRestingPosition places the panels for the
 * current mToolbarState. Opening and closing the overflow animate the container's width, height
 * and button together, while listeners update mToolbarState and re-place the panels when done.
 * Touches outside mTouchableRegion finish the action mode, and a root-view layout listener re-lays
 * out the toolbar while it is showing.
 */
package miuix.toolbar.internal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import miuix.animation.Folme;
import miuix.os.Build;
import miuix.textaction.GoogleTextAssistAction;
import miuix.textaction.GoogleTextClassifierHelper;
import miuix.textaction.MiuixMenusHelper;
import miuix.toolbar.R;
import miuix.toolbar.compat.MenuItemCompat;
import miuix.toolbar.internal.menu.MenuItemImpl;
import miuix.toolbar.util.ReflectionUtils;
import miuix.view.animation.QuarticEaseInOutInterpolator;
import miuix.view.animation.SineEaseOutInterpolator;

/**
 * A floating toolbar for showing action mode items in a popup window overlaid on the app content.
 */
public class FloatingToolbar implements Toolbar {

    private static final String TAG = "MiuixFloatingToolbar";
    private static final Interpolator SINE_EASE_OUT_INTERPOLATOR = new SineEaseOutInterpolator();
    private static final Interpolator QUARTIC_EASE_IN_OUT_INTERPOLATOR =
        new QuarticEaseInOutInterpolator();
    /**
     * Used when setMenu receives null; it handles nothing and returns false, so
     * mMenuItemClickListener is never null.
     */
    private static final MenuItem.OnMenuItemClickListener NO_OP_MENUITEM_CLICK_LISTENER =
        new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return false;
            }
        };

    /**
     * Tag of the text view inside each inflated menu button, read from resources by every
     * constructor; it is static because the static createMenuItemButton and updateMenuItemButton
     * look the text view up with it, so all instances use the value from the latest constructor.
     */
    private static String sPopupMenuItemTextTag;

    /**
     * Bounds on visible overflow rows: calculateOverflowHeight clamps the row count to 2..4, and
     * layoutMainPanelItems only pushes requiresOverflow items to the end when there are more than
     * 4 items in all.
     */
    private static final int MAX_OVERFLOW_SIZE = 4;
    private static final int MIN_OVERFLOW_SIZE = 2;
    private enum State {
        START_ENTER_OVERFLOW_PANEL,     // overflow opening animation started
        FINISH_ENTER_OVERFLOW_PANEL,    // overflow panel fully shown
        START_RETURN_MAIN_PANEL,        // overflow closing animation started
        FINISH_RETURN_MAIN_PANEL,       // overflow panel fully closed
        MAIN_PANEL                      // main panel shown, overflow closed
    }

    private static final int MENU_ITEM_ORDER_PROCESS_TEXT_INTENT_ACTIONS_START = 100;
    /**
     * Threshold for text-assist group items with id 0: those whose order is below this plus 2,
     * that is below 52, stay in the main panel as icon-only, always-shown buttons.
     */
    private static final int MENU_ITEM_ORDER_SECONDARY_ASSIST_ACTIONS_START = 50;

    private final Context mContext;
    private final View mParent;
    private final PopupWindow mPopupWindow;
    private final ViewGroup mContentContainer;
    /**
     * Fixed at construction as the smaller of the dimension resource and the maximum window width,
     * so later size changes do not alter it.
     */
    private final int mMaxToolbarContainerWidth;
    private final int mMinMarginHorizontal;
    private final int mViewElevation;
    private ActionMode mActionMode;
    private Menu mMenu;

    private final ViewGroup mPanelContainer;
    private Rect mContentRectOnScreen;  // content rect in screen coordinates
    private final Rect mWindowVisibleRectOnScreen = new Rect();  // parent visible bounds in screen coordinates
    private final Point mPopupLocationInWindow = new Point();

    /**
     * Area of the popup that accepts touches, in the holder's coordinates; set from the container
     * bounds whenever the panels come to rest and emptied on hide and dismiss.
     */
    private final Region mTouchableRegion = new Region();
    private final OnComputeInternalInsetsListener mInsetsComputer =
        new OnComputeInternalInsetsListener();
    private final int mMarginVertical;
    // Margins around the overflow button.
    private final int mOverflowBtnMargin;
    /**
     * mOverflowBtnMargin is the button's gap from the container edge while the main panel shows,
     * mOverflowBtnMarginOnOpen its gap while the overflow is open; both enter the button's
     * animated target x.
     */
    private final int mOverflowBtnMarginOnOpen;
    // Height of the main panel and of each overflow item.
    private final int mOverflowMenuItemHeight;

    private final int mHorizontalMainPanelMenuPadding;
    /**
     * Extra height added to every calculated overflow panel height for the line drawn under the
     * last overflow row.
     */
    private final int mOverflowListviewLastLine;
    private ImageView mOverflowButton;
    /**
     * Measured once in the constructor while the button has no parent; used for main panel
     * fitting, end padding and vertical centring of the button.
     */
    private Size mOverflowButtonSize;
    private final Drawable mArrow;
    private final Drawable mThreePoints;
    private final AnimatedVectorDrawable mToArrow;
    private final AnimatedVectorDrawable mToThreePoints;
    private final ViewGroup mMainPanel;  // Holds menu items that are initially displayed.
    private final OverflowListView mOverflowListView;  // Holds overflow menu items.
    /**
     * Listener from setMenu; layoutMenuItems copies it into mOnMenuItemClickListener, which the
     * main panel buttons and overflow rows actually call.
     */
    private MenuItem.OnMenuItemClickListener mMenuItemClickListener =
        NO_OP_MENUITEM_CLICK_LISTENER;
    // Tracks the state while the overflow panel closes.
    private final Animation.AnimationListener mCloseOverflowAnimationListener =
        new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mToolbarState = State.START_RETURN_MAIN_PANEL;
                mOverflowButton.setEnabled(false);  // disallow clicks until the animation ends
                // Ensure both panels have visibility turned on when the animation starts.
                mMainPanel.setVisibility(View.VISIBLE);
                mOverflowListView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Any state other than FINISH_ENTER_OVERFLOW_PANEL makes the resting layout and
                // the touchable region use the main panel size.
                mToolbarState = State.FINISH_RETURN_MAIN_PANEL;
                // The actual visibility/x/y positioning will be set by setPanelsStatesAtRestingPosition
                // after it has been closed properly.
                mContentContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        setPanelsStatesAtRestingPosition();
                        setContentAreaAsTouchableSurface();
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Do nothing.
            }
        };
    // Tracks the state while the overflow panel opens.
    private final Animation.AnimationListener mOpenOverflowAnimationListener =
        new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mToolbarState = State.START_ENTER_OVERFLOW_PANEL;
                mOverflowButton.setEnabled(false);  // disallow clicks until the animation ends
                // Ensure both panels have visibility turned on when the animation starts.
                mMainPanel.setVisibility(View.VISIBLE);
                mOverflowListView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // This is the only state in which the resting layout, the touchable region and the
                // overflow button click treat the overflow as open.
                mToolbarState = State.FINISH_ENTER_OVERFLOW_PANEL;
                // The actual visibility/x/y positioning will be set by setPanelsStatesAtRestingPosition
                // after the overflow has been opened properly.
                mContentContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        setPanelsStatesAtRestingPosition();
                        setContentAreaAsTouchableSurface();
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Do nothing.
            }
        };
    // Orders the menu items for display.
    private final Comparator<MenuItem> mMenuItemComparator = new Comparator<MenuItem>() {
        @Override
        public int compare(MenuItem menuItem1, MenuItem menuItem2) {
            // The ai_recognition item sorts first, checked before every other rule.
            if (menuItem1.getItemId() == R.id.ai_recognition) {
                return -1;
            } else if (menuItem2.getItemId() == R.id.ai_recognition) {
                return 1;
            }

            // The item whose id is textAssist comes next; two such items compare equal.
            if (menuItem1.getItemId() == android.R.id.textAssist) {
                return menuItem2.getItemId() == android.R.id.textAssist ? 0 : -1;
            } else if (menuItem2.getItemId() == android.R.id.textAssist) {
                return 1;
            }

            // Next, a text-assist group item with id 0 in first place goes ahead of any item that
            // is not one; two of them fall through to the later rules.
            if (menuItem1.getItemId() == 0 && menuItem1.getGroupId() == android.R.id.textAssist) {
                if (menuItem2.getItemId() == 0 && menuItem2.getGroupId() == android.R.id.textAssist) {
                    // nothing to do
                } else {
                    return -1;
                }
            }

            // selectAll sorts after text-assist group, classify, query and ai_recognition items
            // and ahead of all others. Example: selectAll against copy returns -1, so selectAll
            // comes first.
            if (menuItem1.getItemId() == android.R.id.selectAll) {
                if (menuItem2.getGroupId() == android.R.id.textAssist
                    || menuItem2.getItemId() == R.id.classify
                    || menuItem2.getItemId() == R.id.query
                    || menuItem2.getItemId() == R.id.ai_recognition) {
                    return 1;
                } else {
                    return -1;
                }
            } else if (menuItem2.getItemId() == android.R.id.selectAll) {
                // Reuses the branch above with the arguments swapped and negates the result, so
                // both argument orders give opposite answers.
                return -compare(menuItem2, menuItem1);
            }

            // A text-assist group item in second place sorts ahead of a first item outside the
            // group; two group members compare equal.
            if (menuItem2.getGroupId() == android.R.id.textAssist) {
                return menuItem1.getGroupId() == android.R.id.textAssist ? 0 : 1;
            }
            // Items that require an action button go ahead of those that do not; two such items
            // compare equal.
            if (MenuItemCompat.requiresActionButton(menuItem1)) {
                return MenuItemCompat.requiresActionButton(menuItem2) ? 0 : -1;
            } else if (MenuItemCompat.requiresActionButton(menuItem2)) {
                return 1;
            }

            // Items that require the overflow go after those that do not; two such items compare
            // equal.
            if (MenuItemCompat.requiresOverflow(menuItem1)) {
                return !MenuItemCompat.requiresOverflow(menuItem2) ? 1 : 0;
            } else if (MenuItemCompat.requiresOverflow(menuItem2)) {
                return -1;
            }
            // Falls back to menu order. Example: orders 3 and 7 give -4, so the item with order 3
            // comes first.
            return menuItem1.getOrder() - menuItem2.getOrder();
        }
    };
    // Positions the panels once the RTL layout has been done, then reveals the content.
    private final Runnable mPreparePopupContentRTLHelper = new Runnable() {
        @Override
        public void run() {
            // Run after layout so that RTL positions based on laid-out sizes hold;
            // preparePopupContent set the alpha to 0 and this restores it.
            setPanelsStatesAtRestingPosition();
            setContentAreaAsTouchableSurface();
            mContentContainer.setAlpha(1F);
        }
    };
    /**
     * Reused for every open and close: openOverflow and closeOverflow clear their child animations
     * and add fresh ones each time, and isOverflowAnimating reads their started and ended flags.
     */
    private final AnimationSet mOpenOverflowAnimation;
    private final AnimationSet mCloseOverflowAnimation;
    /**
     * Fades of the content container: show fades in; dismiss fades out after a 150 ms delay, then
     * closes the window and empties the panel container; hide fades out at once and only closes
     * the window.
     */
    private final AnimatorSet mPopupWindowShowAnimation;
    private final AnimatorSet mPopupWindowDismissAnimation;
    private final AnimatorSet mPopupWindowHideAnimation;
    private final int mContentContainerPaddingStart;
    private final int mContentContainerPaddingEnd;

    /**
     * Gravity.LEFT or Gravity.RIGHT, chosen at rest from which popup edge is nearer the content
     * rect's left; openOverflow combines it with the width change to set
     * mShouldMoveContentContainerOnAnim.
     */
    private int mContentContainerLayoutGravity;
    /**
     * Set by openOverflow and also read by closeOverflow and the resting layout, so a close
     * anchors the same edge as the open before it.
     */
    private boolean mShouldMoveContentContainerOnAnim = false;


    private boolean mDismissed = true;  // tracks whether this popup is dismissed or dismissing.
    private boolean mHidden;  // tracks whether this popup is hidden or hiding.

    // Item click listener for the mainPanel and the mOverflowListView.
    private MenuItem.OnMenuItemClickListener mOnMenuItemClickListener;

    // The size the popup window will take up.
    private Size mPopupWindowSize;
    // The size of the overflow panel, or null if there is no overflow.
    private Size mOverflowPanelSize;
    // The measured size of the main panel.
    private Size mMainPanelSize;

    /**
     * Written by the overflow button click, the two overflow animation listeners and clearPanels,
     * which resets it to MAIN_PANEL on every re-layout.
     */
    private State mToolbarState = State.MAIN_PANEL;

    // The content rect set by the host and the one last shown.
    private final Rect mContentRect = new Rect();
    /**
     * mContentRect holds the latest host rect; doShow copies it here at its end so the next call
     * only moves the popup when the rect changed.
     */
    private final Rect mPreviousContentRect = new Rect();

    /**
     * Items last laid out, compared by isCurrentlyShowing to skip an unneeded re-layout; dismiss
     * empties it so the next doShow lays out again.
     */
    private List<MenuItem> mShowingMenuItems = new ArrayList<>();

    /**
     * Starts true so the first doShow lays out even when the item list matches; the root layout
     * listener sets it again and doShow clears it.
     */
    private boolean mWidthChanged = true;

    // Re-lays out the toolbar when the bounds of the root view change.
    private final View.OnLayoutChangeListener mLayoutChangeListener =
        new View.OnLayoutChangeListener() {

            private final Rect mNewRect = new Rect();
            private final Rect mOldRect = new Rect();

            @Override
            public void onLayoutChange(
                View v,
                int newLeft,
                int newTop,
                int newRight,
                int newBottom,
                int oldLeft,
                int oldTop,
                int oldRight,
                int oldBottom) {
                // Bounds go into reused rects so the comparison allocates nothing; a layout pass
                // that leaves the bounds unchanged does nothing.
                mNewRect.set(newLeft, newTop, newRight, newBottom);
                mOldRect.set(oldLeft, oldTop, oldRight, oldBottom);
                if (isShowing() &&
                    !mNewRect.equals(mOldRect)) {
                    // Forces doShow to re-lay out even when the same items are shown, since the
                    // available width may have changed.
                    mWidthChanged = true;
                    updateLayout();
                }
            }
        };

    private final View.OnClickListener mMenuItemButtonOnClickListener =
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Main panel buttons carry their MenuItem as tag through
                // setButtonTagAndClickListener; views without one are ignored.
                if (v.getTag() instanceof MenuItem) {
                    if (mOnMenuItemClickListener != null) {
                        mOnMenuItemClickListener.onMenuItemClick((MenuItem) v.getTag());
                    }
                }
            }
        };

    private boolean mOpenOverflowUpwards;  // Whether the overflow opens upwards or downwards.

    /**
     * Starts at the dimension resource and is lowered by layoutMainPanelItems when the main panel
     * leaves space; nothing after the constructor raises it again.
     */
    private int mMarginHorizontal;

    /**
     * Initializes a floating toolbar.
     */
    public FloatingToolbar(Context context, ActionMode actionMode, View parent) {
        mContext = context;
        mActionMode = actionMode;
        mParent = parent;
        // Stored in a static field, so every instance shares the value from the latest
        // constructor.
        sPopupMenuItemTextTag = context.getResources().getString(R.string.floating_toolbar_menu_item_text_tag);
        mContentContainer = createContentContainer(context);
        mPanelContainer = mContentContainer.findViewById(R.id.panel);
        mPopupWindow = createPopupWindow(mContentContainer);
        final int defaultMaxToolbarContainerWidth = context.getResources().getDimensionPixelSize(R.dimen.floating_toolbar_max_container_width);
        final int[] screenSize = getScreenSize(context);
        // Example: a 1200 px dimension on a window at most 1080 px wide gives 1080.
        mMaxToolbarContainerWidth = Math.min(defaultMaxToolbarContainerWidth, screenSize[0]);
        mMarginHorizontal = context.getResources().getDimensionPixelSize(R.dimen.floating_toolbar_horizontal_margin);
        mMinMarginHorizontal = context.getResources().getDimensionPixelSize(R.dimen.floating_toolbar_min_horizontal_margin);
        mViewElevation = context.getResources().getDimensionPixelSize(R.dimen.card_elevation);
        mMarginVertical = context.getResources().getDimensionPixelSize(R.dimen.floating_toolbar_vertical_margin);
        mOverflowBtnMargin = context.getResources().getDimensionPixelSize(R.dimen.floating_toolbar_overflow_margin);
        mOverflowBtnMarginOnOpen = context.getResources().getDimensionPixelSize(R.dimen.floating_toolbar_overflow_margin_on_open);
        mOverflowMenuItemHeight = context.getResources().getDimensionPixelSize(R.dimen.floating_toolbar_height);
        mHorizontalMainPanelMenuPadding = context.getResources().getDimensionPixelSize(R.dimen.floating_toolbar_icon_text_spacing);
        mOverflowListviewLastLine = context.getResources().getDimensionPixelSize(R.dimen.floating_toolbar_overflow_listview_last_line);
        // The drawables are loaded before createOverflowButton, which sets mThreePoints on the new
        // button.
        mArrow = mContext.getDrawable(R.drawable.arrow_to_points);
        mThreePoints = mContext.getDrawable(R.drawable.points_to_arrow);
        mToArrow = (AnimatedVectorDrawable) mContext.getDrawable(R.drawable.points_to_arrow);
        mToThreePoints = (AnimatedVectorDrawable) mContext.getDrawable(R.drawable.arrow_to_points);
        mOverflowButton = createOverflowButton();
        // Measured while the button has no parent; measure throws otherwise.
        mOverflowButtonSize = measure(mOverflowButton);
        mMainPanel = createMainPanel();
        // Created before the overflow panel because that panel's adapter and getOverflowWidth go
        // through it.
        mOverflowPanelViewHelper = new OverflowPanelViewHelper(mContext, mHorizontalMainPanelMenuPadding);
        mOverflowListView = createOverflowPanel();
        mOverflowListView.setVerticalScrollbarThumbDrawable(mContext.getResources().getDrawable(R.drawable.overflow_listview_scrollbar));

        mOpenOverflowAnimation = new AnimationSet(true);
        // The listeners drive mToolbarState and the resting re-layout; the sets themselves are
        // refilled by each open or close.
        mOpenOverflowAnimation.setAnimationListener(mOpenOverflowAnimationListener);
        mCloseOverflowAnimation = new AnimationSet(true);
        mCloseOverflowAnimation.setAnimationListener(mCloseOverflowAnimationListener);
        mPopupWindowShowAnimation = createEnterAnimation(mContentContainer);
        // The 150 ms start delay applies to dismiss only; its end listener also empties the panel
        // container, while hide keeps the panels for the next show.
        mPopupWindowDismissAnimation = createExitAnimation(
            mContentContainer,
            150,  // startDelay
            new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mPopupWindow.dismiss();
                    mPanelContainer.removeAllViews();
                }
            }
        );
        mPopupWindowHideAnimation = createExitAnimation(
            mContentContainer,
            0,  // startDelay
            new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mPopupWindow.dismiss();
                }
            }
        );
        mContentContainerPaddingStart = context.getResources().getDimensionPixelSize(
            R.dimen.floating_toolbar_content_padding_start);
        mContentContainerPaddingEnd = context.getResources().getDimensionPixelSize(
            R.dimen.floating_toolbar_content_padding_end);
    }

    private static ViewGroup createContentContainer(Context context) {
        // Inflated without a parent, so layout params are set here; createPopupWindow later
        // replaces them with LinearLayout params.
        ViewGroup contentContainer = (ViewGroup) LayoutInflater.from(context)
            .inflate(R.layout.floating_popup_container, null);
        contentContainer.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        CtsCaseAdapter.adaptCtsTextClassifierTestCases(contentContainer);
        CtsCaseAdapter.adaptCtsTextClassifierTestCasesForU(contentContainer);
        // Clips the container and its panels to its outline while the width and height animate.
        contentContainer.setClipToOutline(true);
        return contentContainer;
    }

    private static PopupWindow createPopupWindow(ViewGroup content) {
        ViewGroup popupContentHolder = new LinearLayout(content.getContext());
        PopupWindow popupWindow = new PopupWindow(popupContentHolder);
        // Clipping is disabled so the window may be placed partly outside the screen; animation
        // style 0 leaves all fading to the animators built in the constructor.
        popupWindow.setClippingEnabled(false);
        popupWindow.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_ABOVE_SUB_PANEL);
        popupWindow.setAnimationStyle(0);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        content.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The content sits in a LinearLayout holder that is the popup's content view, so the
        // container can be resized and moved inside a window of fixed size.
        popupContentHolder.addView(content);
        return popupWindow;
    }

    /**
     * Creates an "appear" animation for the specified view.
     *
     * @param view The view to animate
     */
    private static AnimatorSet createEnterAnimation(View view) {
        AnimatorSet animation = new AnimatorSet();
        // A 300 ms alpha fade from 0 to 1 with a sine ease-out, started on every show.
        animation.playTogether(
            ObjectAnimator.ofFloat(view, View.ALPHA, 0, 1).setDuration(300
            )
        );
        animation.setInterpolator(SINE_EASE_OUT_INTERPOLATOR);
        return animation;
    }

    /**
     * Creates a "disappear" animation for the specified view.
     *
     * @param view The view to animate
     * @param startDelay The start delay of the animation
     * @param listener The animation listener
     */
    private static AnimatorSet createExitAnimation(
        View view,
        int startDelay,
        Animator.AnimatorListener listener) {
        AnimatorSet animation = new AnimatorSet();
        animation.playTogether(
            ObjectAnimator.ofFloat(view, View.ALPHA, 1, 0).setDuration(300)
        );
        animation.setInterpolator(SINE_EASE_OUT_INTERPOLATOR);
        // The listener is added once here, so it runs each time the set ends, including ends
        // caused by cancel.
        animation.setStartDelay(startDelay);
        animation.addListener(listener);
        return animation;
    }

    /**
     * Lays out buttons for the specified menu items.
     */
    private void layoutMenuItems(
        List<MenuItem> menuItems,
        MenuItem.OnMenuItemClickListener menuItemClickListener) {
        // Stored before layout so main panel buttons and overflow rows use the latest listener.
        mOnMenuItemClickListener = menuItemClickListener;

        // Animations stop and panels are cleared first, which also resets the sizes to null and
        // the state to MAIN_PANEL, so the main panel is measured empty and without a parent.
        cancelOverflowAnimations();
        clearPanels();

        // layoutMainPanelItems returns the items that did not fit; only then is an overflow size
        // created, so hasOverflow is false when everything fits.
        menuItems = layoutMainPanelItems(menuItems, obtainMaxToolbarWidth());
        if (!menuItems.isEmpty()) {
            // Add remaining items to the overflow.
            layoutOverflowPanelItems(menuItems);
        }
        // The popup size is the larger of the main and overflow sizes plus margins, so it must
        // follow both layouts.
        updatePopupSize();
    }

    /**
     * Shows this toolbar popup.
     * The specified content rectangle is used to determine the most appropriate position for
     * the popup.
     *
     * @param contentRectOnScreen The absolute rectangle on the screen where this popup should
     *        be positioned
     */
    public void show(Rect contentRectOnScreen) {
        // The reference is kept even when already showing, so a later call sees the newest rect.
        if (contentRectOnScreen != mContentRectOnScreen) {
            mContentRectOnScreen = contentRectOnScreen;
        }

        // A showing popup is not re-shown here; moving it goes through updateCoordinates.
        if (isShowing()) {
            return;
        }

        // Cancelling a running dismiss or hide animation still fires its end listener, which
        // closes the window and, for dismiss, empties the panel container; this must happen before
        // preparePopupContent refills it and the window is opened again.
        mPopupWindowDismissAnimation.cancel();
        mPopupWindowHideAnimation.cancel();
        cancelOverflowAnimations();

        // Positioning needs the popup size from layoutMenuItems and sets mOpenOverflowUpwards,
        // which preparePopupContent reads when placing the panels.
        refreshCoordinatesAndOverflowDirection(mContentRectOnScreen);
        preparePopupContent();
        mPopupWindow.showAtLocation(mParent, Gravity.NO_GRAVITY,
            mPopupLocationInWindow.x,
            mPopupLocationInWindow.y
        );
        // The touch region set by preparePopupContent is handed to the insets computer once the
        // window exists.
        setTouchableSurfaceInsetsComputer();
        // Added on every show: dismiss(), also that of a re-layout in doShow, removes it.
        addLayoutChangeListener();
        // Fades the container in from alpha 0 over 300 ms.
        mPopupWindowShowAnimation.start();

        mHidden = false;
        mDismissed = false;

        // Accessibility focus events are sent 500 ms later, after the 300 ms fade-in has finished.
        mContentContainer.postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    mContentContainer.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    mContentContainer.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                }
            },
            500);
    }

    /*
     * Gets the recommended maximum width for the floating toolbar container.
     */
    private int obtainMaxToolbarWidth() {
        refreshViewPort();
        // Example: width 720, minimum margin 16 and elevation 4 give 720 - 32 - 8 = 680.
        // refreshViewPort only updates mWindowVisibleRectOnScreen; the returned width does not
        // depend on it.
        return mMaxToolbarContainerWidth
                - mMinMarginHorizontal * 2
                - mViewElevation * 2;
    }

    /**
     * Dismisses this toolbar popup.
     */
    @Override
    public void dismiss() {
        // The listener is removed even when already dismissed; show(Rect) adds it back.
        removeLayoutChangeListener();
        // Already dismissed or dismissing: the listener is gone and nothing else changes.
        if (mDismissed) {
            return;
        }

        mHidden = false;
        mDismissed = true;
        mPopupWindowHideAnimation.cancel();
        // The window closes when the fade-out ends, 150 ms of delay plus 300 ms later; the touch
        // region is emptied at once so no touches land during the fade.
        mPopupWindowDismissAnimation.start();
        setZeroTouchableSurface();

        // Empties the list that isCurrentlyShowing compares against, forcing the next doShow to
        // lay the items out again.
        mShowingMenuItems.clear();
    }

    /**
     * Hides this toolbar popup.
     * The toolbar popup will be hidden until show() is called. Calling dismiss() will work as
     * normal. Calling hide() while the popup is dismissed or hidden will have no effect.
     */
    @Override
    public void hide() {
        // A hidden or dismissed toolbar is left as it is.
        if (!isShowing()) {
            return;
        }

        // mDismissed stays false, so a later dismiss still runs fully, and the panel views stay in
        // the container for the next show.
        mHidden = true;
        mPopupWindowHideAnimation.start();
        setZeroTouchableSurface();
    }

    @Override
    public void show() {
        doShow();
    }

    private void doShow() {
        // Order matters: filtering and password handling run before sorting, and
        // optimizeMiuiItemsAfterSort moves items by list index, so it must run on the sorted list.
        List<MenuItem> menuItems = getVisibleAndEnabledMenuItems(mMenu);
        adaptPasswordInputType(menuItems);
        optimizeMiuiItemsBeforeSort(menuItems);
        menuItems.sort(mMenuItemComparator);
        optimizeMiuiItemsAfterSort(menuItems);
        // Re-layout only when the items differ from mShowingMenuItems or the root layout changed;
        // otherwise the existing panels are reused.
        if (!isCurrentlyShowing(menuItems) || mWidthChanged) {
            // clearPanels inside layoutMenuItems resets the state to MAIN_PANEL, so an open
            // overflow's button image is put back before that happens.
            if (mToolbarState == State.FINISH_ENTER_OVERFLOW_PANEL) {
                mOverflowButton.setImageDrawable(mThreePoints);
            }
            // dismiss empties the old list and starts the fade-out; show below cancels that fade,
            // whose end listener closes the window before it is reopened.
            dismiss();
            layoutMenuItems(menuItems, mMenuItemClickListener);
            mShowingMenuItems = menuItems;
        }
        // Not showing here covers both the dismiss just above and a hidden toolbar; a showing
        // toolbar whose content rect changed is only moved.
        if (!isShowing()) {
            show(mContentRect);
        } else if (!mPreviousContentRect.equals(mContentRect)) {
            updateCoordinates(mContentRect);
        }
        // Cleared only after layout and positioning, and the rect is recorded so the next change
        // can be detected.
        mWidthChanged = false;
        mPreviousContentRect.set(mContentRect);
    }

    private void adaptPasswordInputType(List<MenuItem> menuItems) {
        // Only when the parent is an EditText using a password transformation are items that
        // MiuixMenusHelper reports as added by this library removed.
        if (this.mParent instanceof EditText) {
            if (isInvisiblePasswordInputType((EditText)this.mParent)) {
                for (int i = 0; i < menuItems.size(); i++) {
                    MenuItem menuItem = menuItems.get(i);
                    if (MiuixMenusHelper.isMiuixAddedMenu(menuItem.getItemId())) {
                        menuItems.remove(menuItem);
                        // Steps back so the element shifted into the removed slot is not skipped.
                        i--;
                    }
                }
            }
        }
    }

    // Clears the icons of plain items and drops MIUI items that should not be shown.
    private void optimizeMiuiItemsBeforeSort(List<MenuItem> menuItems) {
        MenuItem miuiTextClassifyItem = null;
        MenuItem searchItem = null;
        MenuItem translationItem = null;
        MenuItem miuiAiRecognitionItem = null;
        // Share text gets a fixed icon; classify, query, translate and ai_recognition items are
        // remembered; text-assist items keep their icons; every other item loses its icon and so
        // becomes a text button.
        for (MenuItem menuItem : menuItems) {
            if (menuItem.getItemId() == android.R.id.shareText) {
                Drawable d = mContext.getResources().getDrawable(R.drawable.text_mode_icon_share);
                menuItem.setIcon(d);
            } else if (menuItem.getItemId() == R.id.classify) {
                miuiTextClassifyItem = menuItem;
            } else if (menuItem.getItemId() == R.id.query) {
                searchItem = menuItem;
            } else if (menuItem.getItemId() == R.id.translate) {
                translationItem = menuItem;
            } else if (menuItem.getItemId() == R.id.ai_recognition) {
                miuiAiRecognitionItem = menuItem;
            } else if (menuItem.getItemId() == R.id.translate
                       || menuItem.getItemId() == R.id.ai_recognition
                       || menuItem.getGroupId() == android.R.id.textAssist
                       || menuItem.getItemId() == android.R.id.textAssist) {
                // do nothing
            } else {
                menuItem.setIcon(null);
            }
        }
        // Before device setup is complete the four remembered items are removed; when one was
        // absent the null argument matches nothing in the list.
        if (!isDeviceProvisioned()) {
            menuItems.remove(miuiTextClassifyItem);
            menuItems.remove(searchItem);
            menuItems.remove(translationItem);
            menuItems.remove(miuiAiRecognitionItem);
        } else {
            if (miuiTextClassifyItem != null) {
                // Email and dial results replace the search item.
                if (miuiTextClassifyItem.getGroupId() == R.id.miuix_email
                    || miuiTextClassifyItem.getGroupId() == R.id.miuix_dial) {
                    menuItems.remove(searchItem);
                }
                // Hide dial results on devices that cannot make calls.
                if (miuiTextClassifyItem.getGroupId() == R.id.miuix_dial && !isVoiceCapable()) {
                    menuItems.remove(miuiTextClassifyItem);
                }
            }
        }
    }

    private final FloatingToolbar.OverflowPanelViewHelper mOverflowPanelViewHelper;
    private void optimizeMiuiItemsAfterSort(List<MenuItem> menuItems) {
        MenuItem textAssistItem = null;
        MenuItem googleTranslationItem = null;
        MenuItem miuiTextClassifyItem = null;
        MenuItem miuiAiRecognitionItem = null;
        // Title used to recognise an id-0 entry matching R.string.google_translate, which is only
        // changed when an item with id translate also exists; the first loop finds that item so
        // the second can check it regardless of position.
        String googleTranslationTitle = mContext.getString(R.string.google_translate);
        for (MenuItem menuItem : menuItems) {
            if (menuItem.getItemId() == R.id.translate) {
                googleTranslationItem = menuItem;
            }
        }
        for (MenuItem menuItem : menuItems) {
            if (menuItem.getItemId() == android.R.id.textAssist) {
                textAssistItem = menuItem;
            } else if (menuItem.getItemId() == android.R.id.shareText) {
                Drawable d = mContext.getResources().getDrawable(R.drawable.text_mode_icon_share);
                menuItem.setIcon(d);
            } else if (menuItem.getItemId() == R.id.classify) {
                miuiTextClassifyItem = menuItem;
            } else if (menuItem.getItemId() == R.id.ai_recognition) {
                miuiAiRecognitionItem = menuItem;
            } else if (menuItem.getItemId() == 0
                && !TextUtils.isEmpty(menuItem.getTitle())
                && googleTranslationTitle.equals(menuItem.getTitle())) {
                // SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW is set as the only flag, replacing any
                // earlier show-as-action flags.
                if (googleTranslationItem != null) {
                    menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                }
            }
        }
        if (textAssistItem != null) {
            // The category decides the branches below; isTitleValid is false for an empty title
            // and for the two literal titles it lists.
            int textAssistCategory = GoogleTextClassifierHelper.checkTextAssistCategory(mContext, textAssistItem);
            boolean isTitleValid = !TextUtils.isEmpty(textAssistItem.getTitle())
                && !"Test".contentEquals(textAssistItem.getTitle())
                && !"TB@#%!".contentEquals(textAssistItem.getTitle());
            // Phone-number assist items are dropped on devices that cannot make calls, and the
            // rest of the pass is skipped.
            if (!isVoiceCapable() && textAssistCategory == GoogleTextAssistAction.PHONE_NUMBER) {
                menuItems.remove(textAssistItem);
                return;
            } else {
                // An assist item with its own icon replaces the ai recognition item.
                if (textAssistItem.getIcon() != null) {
                    // An assist item with an icon removes the ai recognition item unless it is a
                    // translation.
                    if (textAssistCategory != GoogleTextAssistAction.TRANSLATE) {
                        // Also cleared locally so the translate branch later inserts at index 0
                        // instead of 1.
                        menuItems.remove(miuiAiRecognitionItem);
                        miuiAiRecognitionItem = null;
                    }
                }
                // With a classify item present the assist item becomes icon-only, and the classify
                // item never remains as a separate entry.
                if (miuiTextClassifyItem != null) {
                    ((MenuItemImpl)textAssistItem).setShowOnlyIcon(true);
                    // With a valid title and a translation, the assist item is removed and the
                    // classify item moves to the front in its place.
                    if (isTitleValid
                        && textAssistCategory == GoogleTextAssistAction.TRANSLATE) {
                        // Example: [ai_recognition, textAssist, classify, copy] becomes [classify,
                        // ai_recognition, copy].
                        menuItems.remove(textAssistItem);
                        menuItems.remove(miuiTextClassifyItem);
                        menuItems.add(0, miuiTextClassifyItem);
                        return;
                    }
                    // The classify item is dropped before the build check, so on international
                    // builds the assist item keeps its own title, icon and intent.
                    menuItems.remove(miuiTextClassifyItem);
                    // do not change android item in international build
                    if (Build.IS_INTERNATIONAL_BUILD) return;
                    // Copy the classification result onto the assist item.
                    if (miuiTextClassifyItem.getTitle() != null && isTitleValid) {
                        textAssistItem.setTitle(miuiTextClassifyItem.getTitle());
                    }
                    if (miuiTextClassifyItem.getIcon() != null && isTitleValid) {
                        textAssistItem.setIcon(miuiTextClassifyItem.getIcon());
                    }
                    if (miuiTextClassifyItem.getIntent() != null && isTitleValid) {
                        textAssistItem.setIntent(miuiTextClassifyItem.getIntent());
                    }
                } else {
                    // With a valid title, a translation and a translate item, translate takes the
                    // first slot after ai_recognition and the assist item moves to the end.
                    if (isTitleValid
                        && googleTranslationItem != null
                        && textAssistCategory == GoogleTextAssistAction.TRANSLATE) {
                        // Example: [ai_recognition, textAssist, translate, copy] becomes
                        // [ai_recognition, translate, copy, textAssist].
                        menuItems.remove(textAssistItem);
                        menuItems.remove(googleTranslationItem);
                        if (miuiAiRecognitionItem != null) {
                            menuItems.add(1, googleTranslationItem);
                        } else {
                            menuItems.add(0, googleTranslationItem);
                        }
                        menuItems.add(textAssistItem);
                        textAssistItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                    }
                    Log.d(TAG, "android added item " + textAssistItem.getTitle());
                }
            }
        }
    }

    private boolean isCurrentlyShowing(List<MenuItem> menuItems) {
        // Null counts as a mismatch; equal sizes are then compared position by position, so a
        // reordering also counts as a change.
        if (mShowingMenuItems == null || menuItems.size() != mShowingMenuItems.size()) {
            return false;
        }
        final int count = menuItems.size();
        for (int i = 0; i < count; i++) {
            MenuItem menuItem = menuItems.get(i);
            MenuItem showingItem = mShowingMenuItems.get(i);
            // Items match on id, title, group and icon; icons are compared with Objects.equals.
            if (menuItem.getItemId() != showingItem.getItemId()
                || !TextUtils.equals(menuItem.getTitle(), showingItem.getTitle())
                || !Objects.equals(menuItem.getIcon(), showingItem.getIcon())
                || menuItem.getGroupId() != showingItem.getGroupId()) {
                return false;
            }
        }
        return true;
    }

    private List<MenuItem> getVisibleAndEnabledMenuItems(Menu menu) {
        List<MenuItem> menuItems = new ArrayList<>();
        // A null menu yields an empty list. Hidden or disabled items are skipped together with
        // their submenus; a submenu item is replaced by its own items, flattened recursively.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem.isVisible() && menuItem.isEnabled()) {
                Menu subMenu = menuItem.getSubMenu();
                if (subMenu != null) {
                    menuItems.addAll(getVisibleAndEnabledMenuItems(subMenu));
                } else {
                    menuItems.add(menuItem);
                }
            }
        }
        return menuItems;
    }

    private void addLayoutChangeListener() {
        // Removing first keeps a single registration when show runs again without a dismiss in
        // between.
        removeLayoutChangeListener();
        mParent.getRootView().addOnLayoutChangeListener(mLayoutChangeListener);
    }

    private void removeLayoutChangeListener() {
        mParent.getRootView().removeOnLayoutChangeListener(mLayoutChangeListener);
    }

    /**
     * Sets the menu to be shown in this floating toolbar.
     * The listener handles clicks on the menu items; null means clicks are ignored.
     */
    @Override
    public void setMenu(Menu menu, MenuItem.OnMenuItemClickListener onMenuItemClickListener) {
        mMenu = menu;
        if (onMenuItemClickListener != null) {
            mMenuItemClickListener = onMenuItemClickListener;
        } else {
            mMenuItemClickListener = NO_OP_MENUITEM_CLICK_LISTENER;
        }
    }

    /**
     * Sets the content rectangle. This is the region of the host application window that
     * may be obscured by the floating toolbar popup. This is used to determine the most
     * appropriate position for the popup.
     */
    @Override
    public void setContentRect(Rect rect) {
        // Copied so later changes to the caller's rect do not move the toolbar; only a showing
        // toolbar re-runs doShow, so the first appearance still needs show().
        mContentRect.set(rect);
        updateLayout();
    }

    private void updateLayout() {
        if (isShowing()) {
            doShow();
        }
    }

    private boolean isShowing() {
        return !mDismissed && !mHidden;
    }

    private void updateCoordinates(Rect contentRect) {
        // Does nothing unless the toolbar counts as showing and its window is open.
        if (!isShowing() || !mPopupWindow.isShowing()) {
            return;
        }

        // Running animations stop and the panels are placed at rest for the new direction and
        // position before only the window origin changes.
        cancelOverflowAnimations();
        refreshCoordinatesAndOverflowDirection(contentRect);
        preparePopupContent();
        // Update x, y coordinates directly (see PopupWindow.update()) since there's no need to
        // update width and height.
        mPopupWindow.update(
            mPopupLocationInWindow.x, mPopupLocationInWindow.y,
            mPopupWindow.getWidth(), mPopupWindow.getHeight());
    }

    private void refreshCoordinatesAndOverflowDirection(Rect contentRect) {
        refreshViewPort();

        // Centres the popup on the content rect, limited so its right edge stays inside the
        // visible rect. Example: centre 500, popup width 400 and visible right 1080 give min(300,
        // 680) = 300.
        int x = Math.min(contentRect.centerX() - mPopupWindow.getWidth() / 2,
            mWindowVisibleRectOnScreen.right - mPopupWindow.getWidth());

        // Update mOpenOverflowUpwards.
        int y;
        // Space above and below the content rect within the visible window; either is negative
        // when the rect extends past it.
        int availableHeightAboveContent = contentRect.top - mWindowVisibleRectOnScreen.top;
        int availableHeightBelowContent = mWindowVisibleRectOnScreen.bottom - contentRect.bottom;
        final int margin = 2 * mMarginVertical;
        // One row plus the vertical margin on both sides. Example: row 48 and margin 8 give 64.
        final int toolbarHeightWithVerticalMargin = mOverflowMenuItemHeight + margin;

        if (!hasOverflow()) {
            // Example with no overflow: content top 200 and visible top 80 leave 120 above, at
            // least 64, so y = 200 - 64 = 136.
            if (availableHeightAboveContent >= toolbarHeightWithVerticalMargin) {
                // There is enough space at the top of the content.
                y = contentRect.top - toolbarHeightWithVerticalMargin;
            } else if (availableHeightBelowContent >= toolbarHeightWithVerticalMargin) {
                // There is enough space at the bottom of the content.
                y = contentRect.bottom;
            } else if (availableHeightBelowContent >= mOverflowMenuItemHeight) {
                // Just enough space to fit the main panel
                y = contentRect.bottom - mMarginVertical;
            } else {
                // Not enough space. Prefer to position as high as possible.
                y = Math.max(
                    mWindowVisibleRectOnScreen.top,
                    contentRect.top - toolbarHeightWithVerticalMargin
                );
            }
        } else {
            // Smallest acceptable overflow: two rows plus the button row, the last line and both
            // margins, from calculateOverflowHeight(2).
            final int minimumOverflowHeightWithMargin = calculateOverflowHeight(MIN_OVERFLOW_SIZE) + margin;
            // Heights from the content's top down to the visible bottom and from its bottom up to
            // the visible top, each plus one toolbar row, for a toolbar on one side whose overflow
            // extends across the content.
            final int availableHeightThroughContentDown = mWindowVisibleRectOnScreen.bottom - contentRect.top + toolbarHeightWithVerticalMargin;
            final int availableHeightThroughContentUp = contentRect.bottom - mWindowVisibleRectOnScreen.top + toolbarHeightWithVerticalMargin;

            // Cases are tried in order: above opening up, above opening down, below opening down,
            // below opening up, then pinned to the visible top. Each first resizes the overflow,
            // which also resizes the window, so y is computed afterwards from the new height.
            if (availableHeightAboveContent >= minimumOverflowHeightWithMargin) {
                // There is enough space at the top of the content rect for the overflow.
                // Position above and open upwards.
                updateOverflowHeight(availableHeightAboveContent - margin);
                // The window's bottom edge meets the content's top.
                y = contentRect.top - mPopupWindow.getHeight();
                mOpenOverflowUpwards = true;
            } else if (availableHeightAboveContent >= toolbarHeightWithVerticalMargin
                && availableHeightThroughContentDown >= minimumOverflowHeightWithMargin) {
                // There is enough space at the top of the content rect for the main panel
                // but not the overflow.
                // Position above but open downwards.
                updateOverflowHeight(availableHeightThroughContentDown - margin);
                // The main panel row sits just above the content and the window, sized for the
                // overflow, extends down over it.
                y = contentRect.top - toolbarHeightWithVerticalMargin;
                mOpenOverflowUpwards = false;
            } else if (availableHeightBelowContent >= minimumOverflowHeightWithMargin) {
                // There is enough space at the bottom of the content rect for the overflow.
                // Position below and open downwards.
                updateOverflowHeight(availableHeightBelowContent - margin);
                // The window starts at the content's bottom and extends downward.
                y = contentRect.bottom;
                mOpenOverflowUpwards = false;
            } else if (availableHeightBelowContent >= toolbarHeightWithVerticalMargin
                && mWindowVisibleRectOnScreen.height() >= minimumOverflowHeightWithMargin) {
                // There is enough space at the bottom of the content rect for the main panel
                // but not the overflow.
                // Position below but open upwards.
                updateOverflowHeight(availableHeightThroughContentUp - margin);
                // The window's bottom lies one toolbar row below the content's bottom, so the main
                // panel sits below the content and the overflow grows upward over it.
                y = contentRect.bottom + toolbarHeightWithVerticalMargin -
                    mPopupWindow.getHeight();
                mOpenOverflowUpwards = true;
            } else {
                // Not enough space.
                // Position at the top of the view port and open downwards.
                updateOverflowHeight(mWindowVisibleRectOnScreen.height() - margin);
                // Pinned to the visible top with the overflow sized to the full visible height
                // less margins.
                y = mWindowVisibleRectOnScreen.top;
                mOpenOverflowUpwards = false;
            }
        }


        // The root view's offsets on screen and in its window give the window's own screen origin,
        // which converts the screen-based x and y to window coordinates for showAtLocation.
        int[] tmpLocation = new int[2];
        mParent.getRootView().getLocationOnScreen(tmpLocation);
        int parentLeftOnScreen = tmpLocation[0];
        int parentTopOnScreen = tmpLocation[1];

        mParent.getRootView().getLocationInWindow(tmpLocation);
        int parentLeftInWindow = tmpLocation[0];
        int parentTopInWindow = tmpLocation[1];

        // The popup location is relative to the window, so compensate for the offset
        // between the window and the screen.
        int windowLeftOnScreen = parentLeftOnScreen - parentLeftInWindow;
        int windowTopOnScreen = parentTopOnScreen - parentTopInWindow;
        // x is clamped at 0, y is not. Example: root at (0, 100) on screen and (0, 0) in its
        // window give origin (0, 100), so screen y 136 becomes 36.
        mPopupLocationInWindow.set(Math.max(0, x - windowLeftOnScreen),
            y - windowTopOnScreen);
    }

    private void cancelOverflowAnimations() {
        // Stops the panel container's view animation, both panel fades and both button icon
        // animations before any re-layout or move.
        mPanelContainer.clearAnimation();
        mMainPanel.animate().cancel();
        mOverflowListView.animate().cancel();
        mToArrow.stop();
        mToThreePoints.stop();
    }

    /**
     * Opens the overflow panel.
     */
    private void openOverflow() {
        // Start values come from the container's current bounds and targets from the measured
        // overflow panel; each frame below interpolates between them.
        final int targetWidth = mOverflowPanelSize.getWidth();
        final int targetHeight = mOverflowPanelSize.getHeight();
        final int startWidth = mContentContainer.getWidth();
        final int startHeight = mContentContainer.getHeight();
        final float startY = mContentContainer.getY();
        final float left = mContentContainer.getX();
        final float right = left + mContentContainer.getWidth();
        // In LTR the container is repositioned while animating when it is left-aligned and
        // shrinking or right-aligned and growing; in RTL the opposite pairs apply. closeOverflow
        // reuses this flag.
        mShouldMoveContentContainerOnAnim = false;

        if (!isInRTLMode()) {
            if (mContentContainerLayoutGravity == Gravity.LEFT && startWidth > targetWidth) {
                mShouldMoveContentContainerOnAnim = true;
            } else if (mContentContainerLayoutGravity == Gravity.RIGHT && startWidth < targetWidth) {
                mShouldMoveContentContainerOnAnim = true;
            }
        } else {
            if (mContentContainerLayoutGravity == Gravity.LEFT && startWidth < targetWidth) {
                mShouldMoveContentContainerOnAnim = true;
            } else if (mContentContainerLayoutGravity == Gravity.RIGHT && startWidth > targetWidth) {
                mShouldMoveContentContainerOnAnim = true;
            }
        }

        Animation widthAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Example: start 400 and target 300 at interpolated time 0.5 give 400 + (int)(-100
                // * 0.5) = 350.
                int deltaWidth = (int)((targetWidth - startWidth) * interpolatedTime);
                setWidth(mContentContainer, startWidth + deltaWidth);
                if (isInRTLMode()) {
                    if (mShouldMoveContentContainerOnAnim) {
                        // Keep the panel at a constant position.
                        mContentContainer.setX(left);
                    }
                    mMainPanel.setX(0);
                    mOverflowListView.setX(0);
                } else {
                    if (mShouldMoveContentContainerOnAnim) {
                        // Keep the panel to the right.
                        mContentContainer.setX(right - mContentContainer.getWidth());
                    }
                    // In LTR the main panel shifts by the width change so it stays aligned to the
                    // container's right edge, and the list is placed so its right edge matches
                    // that edge too.
                    mMainPanel.setX(mContentContainer.getWidth() - startWidth);
                    mOverflowListView.setX(mContentContainer.getWidth() - targetWidth);
                }
            }
        };
        Animation heightAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                int deltaHeight = (int)((targetHeight - startHeight) * interpolatedTime);
                setHeight(mContentContainer, startHeight + deltaHeight);
                // Opening upwards moves the container up by the height gained so its bottom, where
                // the main panel is, stays in place.
                if (mOpenOverflowUpwards) {
                    mContentContainer.setY(
                        startY - (mContentContainer.getHeight() - startHeight));
                    positionContentYCoordinatesIfOpeningOverflowUpwards();
                }
            }
        };
        float overflowButtonStartX = mOverflowButton.getX();
        float overflowButtonTargetX;
        if (isInRTLMode()) {
            overflowButtonTargetX = targetWidth + overflowButtonStartX -
                (mOverflowButton.getWidth() + mOverflowBtnMargin + mOverflowBtnMarginOnOpen);
        } else {
            // LTR example: button at x 352 in a 400-wide container, button width 40, margins 8 and
            // 8, target 300: 352 - 300 + 56 = 108; adding the final width change of -100 in the
            // frame below gives 8, the resting x of mOverflowBtnMarginOnOpen.
            overflowButtonTargetX = overflowButtonStartX - targetWidth +
                (mOverflowButton.getWidth() + mOverflowBtnMargin + mOverflowBtnMarginOnOpen);
        }
        Animation overflowButtonAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                final float overflowButtonX =
                    overflowButtonStartX + (overflowButtonTargetX - overflowButtonStartX) * interpolatedTime;
                // In LTR the button's x also includes the container's width change so far; in RTL
                // no correction is added.
                final float deltaContainerWidth = isInRTLMode() ? 0 : mContentContainer.getWidth() - startWidth;
                mOverflowButton.setX(overflowButtonX + deltaContainerWidth);
            }
        };
        widthAnimation.setInterpolator(QUARTIC_EASE_IN_OUT_INTERPOLATOR);
        widthAnimation.setDuration(300);
        heightAnimation.setInterpolator(QUARTIC_EASE_IN_OUT_INTERPOLATOR);
        heightAnimation.setDuration(300);
        overflowButtonAnimation.setInterpolator(QUARTIC_EASE_IN_OUT_INTERPOLATOR);
        overflowButtonAnimation.setDuration(300);
        // The shared set is emptied and refilled, so each open uses start values read when the
        // button was clicked.
        mOpenOverflowAnimation.getAnimations().clear();
        mOpenOverflowAnimation.addAnimation(widthAnimation);
        mOpenOverflowAnimation.addAnimation(heightAnimation);
        mOpenOverflowAnimation.addAnimation(overflowButtonAnimation);
        mContentContainer.startAnimation(mOpenOverflowAnimation);
        // The main panel fades out within 100 ms while the list fades in over 300 ms after a 100
        // ms delay.
        mMainPanel.animate()
            .alpha(0).withLayer().setInterpolator(QUARTIC_EASE_IN_OUT_INTERPOLATOR).setDuration(100).start();
        mOverflowListView.animate()
            .alpha(1).withLayer().setInterpolator(QUARTIC_EASE_IN_OUT_INTERPOLATOR).setDuration(300)
            .setStartDelay(100).start();
    }

    /**
     * Closes the overflow panel.
     */
    private void closeOverflow() {
        // Reverses openOverflow toward the main panel size, reading start values from the
        // container's current bounds.
        final int targetWidth = mMainPanelSize.getWidth();
        final int startWidth = mContentContainer.getWidth();
        final float left = mContentContainer.getX();
        final float right = left + mContentContainer.getWidth();

        Animation widthAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                int deltaWidth = (int)((targetWidth - startWidth) * interpolatedTime);
                setWidth(mContentContainer, startWidth + deltaWidth);
                if (isInRTLMode()) {
                    if (mShouldMoveContentContainerOnAnim) {
                        // Keep mOverflowButton and the panel at constant positions.
                        mContentContainer.setX(left);
                    }
                    mMainPanel.setX(0);
                    mOverflowListView.setX(0);
                } else {
                    // Uses the flag from the last openOverflow, so closing anchors the same edge
                    // that opening did.
                    if (mShouldMoveContentContainerOnAnim) {
                        // Keep mOverflowButton and the panel to the right.
                        mContentContainer.setX(right - mContentContainer.getWidth());
                    }
                    mMainPanel.setX(mContentContainer.getWidth() - targetWidth);
                    mOverflowListView.setX(mContentContainer.getWidth() - startWidth);
                }
            }
        };
        final int targetHeight = mMainPanelSize.getHeight();
        final int startHeight = mContentContainer.getHeight();
        // Captured once so that, when the overflow opened upwards, each frame keeps the
        // container's bottom fixed while its height shrinks.
        final float bottom = mContentContainer.getY() + mContentContainer.getHeight();
        Animation heightAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                int deltaHeight = (int)((targetHeight - startHeight) * interpolatedTime);
                setHeight(mContentContainer, startHeight + deltaHeight);
                if (mOpenOverflowUpwards) {
                    mContentContainer.setY(bottom - mContentContainer.getHeight());
                    positionContentYCoordinatesIfOpeningOverflowUpwards();
                }
            }
        };

        float overflowButtonStartX = mOverflowButton.getX();
        float overflowButtonTargetX;
        if (isInRTLMode()) {
            overflowButtonTargetX = overflowButtonStartX - startWidth +
                (mOverflowButton.getWidth() + mOverflowBtnMargin + mOverflowBtnMarginOnOpen);
        } else {
            // LTR example continuing the open case: start x 8 in a 300-wide container gives 300 +
            // 8 - 56 = 252; the final width change of +100 brings it to 352, the button's resting
            // x beside the main panel.
            overflowButtonTargetX = startWidth + overflowButtonStartX -
                (mOverflowButton.getWidth() + mOverflowBtnMargin + mOverflowBtnMarginOnOpen);
        }
        Animation overflowButtonAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                final float overflowButtonX =
                    overflowButtonStartX + (overflowButtonTargetX - overflowButtonStartX) * interpolatedTime;
                final float deltaContainerWidth = isInRTLMode() ? 0 : mContentContainer.getWidth() - startWidth;
                mOverflowButton.setX(overflowButtonX + deltaContainerWidth);
            }
        };
        widthAnimation.setInterpolator(QUARTIC_EASE_IN_OUT_INTERPOLATOR);
        widthAnimation.setDuration(300);
        heightAnimation.setInterpolator(QUARTIC_EASE_IN_OUT_INTERPOLATOR);
        heightAnimation.setDuration(300);
        overflowButtonAnimation.setInterpolator(QUARTIC_EASE_IN_OUT_INTERPOLATOR);
        overflowButtonAnimation.setDuration(300);
        mCloseOverflowAnimation.getAnimations().clear();
        mCloseOverflowAnimation.addAnimation(widthAnimation);
        mCloseOverflowAnimation.addAnimation(heightAnimation);
        mCloseOverflowAnimation.addAnimation(overflowButtonAnimation);
        mContentContainer.startAnimation(mCloseOverflowAnimation);
        // The main panel fades back in after 100 ms while the list fades out over 300 ms.
        mMainPanel.animate()
            .alpha(1).withLayer().setInterpolator(QUARTIC_EASE_IN_OUT_INTERPOLATOR).setDuration(300)
            .setStartDelay(100).start();
        mOverflowListView.animate()
            .alpha(0).withLayer().setInterpolator(QUARTIC_EASE_IN_OUT_INTERPOLATOR).setDuration(300).start();
    }

    /**
     * Defines the position of the floating toolbar popup panels when they are at rest.
     */
    private void setPanelsStatesAtRestingPosition() {
        // Align the content to the side of the popup window closer to the content rect's left edge.
        int popwindowLeft = mPopupLocationInWindow.x;
        int popwindowRight = mPopupLocationInWindow.x + mPopupWindow.getWidth();
        // Example: content left 90 and popup spanning 50 to 450 give distances 40 and 360, so the
        // gravity is LEFT.
        if (Math.abs(mContentRect.left - popwindowLeft) <= Math.abs(mContentRect.left - popwindowRight)) {
            mContentContainerLayoutGravity = Gravity.LEFT;
        } else {
            mContentContainerLayoutGravity = Gravity.RIGHT;
        }

        // Re-enables the button that the animation listeners disabled and briefly shows the list's
        // scrollbars.
        mOverflowButton.setEnabled(true);
        mOverflowListView.awakenScrollBars();
        if (mToolbarState == State.FINISH_ENTER_OVERFLOW_PANEL) {
            // Overflow panel is open: hide the main panel and show the overflow list.
            final Size containerSize = mOverflowPanelSize;
            // The container takes the overflow panel size while open; the window keeps its full
            // size from updatePopupSize.
            setSize(mContentContainer, containerSize);
            mMainPanel.setAlpha(0);
            mMainPanel.setVisibility(View.INVISIBLE);
            mOverflowListView.setAlpha(1);
            mOverflowListView.setVisibility(View.VISIBLE);
            mOverflowButton.setContentDescription(
                mContext.getString(R.string.floating_toolbar_close_overflow_description));
            if (isInRTLMode()) {
                if (mShouldMoveContentContainerOnAnim) {
                    mContentContainer.setX(mMarginHorizontal);
                }
                mMainPanel.setX(0);
                mOverflowButton.setX(containerSize.getWidth() - mOverflowButtonSize.getWidth() - mOverflowBtnMarginOnOpen);
                mOverflowListView.setX(0);
            } else {
                if (mShouldMoveContentContainerOnAnim) {
                    mContentContainer.setX(
                        mPopupWindow.getWidth() - containerSize.getWidth() - mMarginHorizontal);
                }
                mMainPanel.setX(-mContentContainer.getX());
                // In LTR the open overflow's button sits at the container's left edge, in RTL at
                // its right edge.
                mOverflowButton.setX(mOverflowBtnMarginOnOpen);
                mOverflowListView.setX(0);
            }
            // Upwards, the list starts at the top and the button is centred in a main-panel-high
            // strip at the bottom; downwards, the button is centred in the top strip and the list
            // starts one row lower.
            if (mOpenOverflowUpwards) {
                mContentContainer.setY(mMarginVertical);
                mMainPanel.setY(containerSize.getHeight() - mContentContainer.getHeight());
                mOverflowButton.setY(
                    containerSize.getHeight()
                        - mOverflowButtonSize.getHeight()
                        - (mMainPanelSize.getHeight() - mOverflowButtonSize.getHeight()) * 0.5f);
                mOverflowListView.setY(0);
            } else {
                mContentContainer.setY(mMarginVertical);
                mMainPanel.setY(0);
                // Example: a main panel 48 high and a button 40 high give y = 4.
                mOverflowButton.setY((mMainPanelSize.getHeight() - mOverflowButtonSize.getHeight()) * 0.5f);
                mOverflowListView.setY(mOverflowMenuItemHeight);
            }
        } else {  // Main panel is open.
            // Make the panels visible on the screen.
            final Size containerSize = mMainPanelSize;
            setSize(mContentContainer, containerSize);
            mMainPanel.setAlpha(1);
            mMainPanel.setVisibility(View.VISIBLE);
            mOverflowListView.setAlpha(0);
            mOverflowListView.setVisibility(View.INVISIBLE);
            mOverflowButton.setContentDescription(
                mContext.getString(R.string.floating_toolbar_open_overflow_description));

            // With an overflow at rest, the container goes to the side chosen by gravity and the
            // button to the container's end edge.
            if (hasOverflow()) {
                if (mContentContainerLayoutGravity == Gravity.LEFT) {
                    mContentContainer.setX(mMarginHorizontal);
                } else {
                    // Example: window 520, container 400 and margin 16 give 104, leaving the
                    // container's right edge 16 px inside the window.
                    mContentContainer.setX(mPopupWindow.getWidth() - containerSize.getWidth() - mMarginHorizontal);
                }
                if (isInRTLMode()) {
                    mMainPanel.setX(0);
                    // Button starts from Edge
                    mOverflowButton.setX(mOverflowBtnMargin);
                    mOverflowListView.setX(0);
                } else {
                    mMainPanel.setX(0);
                    // Button starts from Edge...
                    mOverflowButton.setX(containerSize.getWidth() - mOverflowButtonSize.getWidth() - mOverflowBtnMargin);
                    // The list is right-aligned with the container so it opens from the button's
                    // side.
                    mOverflowListView.setX(containerSize.getWidth() - mOverflowPanelSize.getWidth());
                }
                if (mOpenOverflowUpwards) {
                    // Upwards, the container is lowered to the bottom of the space reserved for
                    // the overflow. Example: margin 8, overflow 240 and main panel 48 give 8 + 240
                    // - 48 = 200.
                    mContentContainer.setY(mMarginVertical + mOverflowPanelSize.getHeight() - containerSize.getHeight());
                    mMainPanel.setY(0);
                    mOverflowListView.setY(containerSize.getHeight() - mOverflowMenuItemHeight);
                } else {
                    mContentContainer.setY(mMarginVertical);
                    mMainPanel.setY(0);
                    mOverflowListView.setY(mOverflowMenuItemHeight);
                }
                mOverflowButton.setY((containerSize.getHeight() - mOverflowButtonSize.getHeight()) * 0.5f);
            } else {
                // Without an overflow there is no button or list to place; only the container and
                // main panel are reset.
                mContentContainer.setX(mMarginHorizontal);
                mContentContainer.setY(mMarginVertical);
                mMainPanel.setX(0);
                mMainPanel.setY(0);
            }
        }
    }

    /**
     * Updates the width and height of the overflow panel.
     *
     * @param suggestedHeight The suggested height for the popup window.
     */
    private void updateOverflowHeight(int suggestedHeight) {
        if (hasOverflow()) {
            // Rows that fit after reserving the button height. Example: suggested 400, button 48
            // and rows 48 give (400 - 48) / 48 = 7, which calculateOverflowHeight clamps to 4.
            final int maxItemSize = (suggestedHeight - mOverflowButtonSize.getHeight()) /
                mOverflowMenuItemHeight;
            final int newHeight = calculateOverflowHeight(maxItemSize);
            // A new Size is created only when the height changes; the width is kept.
            if (mOverflowPanelSize.getHeight() != newHeight) {
                mOverflowPanelSize = new Size(mOverflowPanelSize.getWidth(), newHeight);
            }
            setSize(mOverflowListView, mOverflowPanelSize);
            // An open overflow keeps the container at the overflow size; otherwise the container
            // returns to the main panel size.
            if (mToolbarState == State.FINISH_ENTER_OVERFLOW_PANEL) {
                setSize(mContentContainer, mOverflowPanelSize);
                if (mOpenOverflowUpwards) {
                    final int deltaHeight = mOverflowPanelSize.getHeight() - newHeight;
                    mContentContainer.setY(mContentContainer.getY() + deltaHeight);
                    mOverflowButton.setY(mOverflowButton.getY() - deltaHeight);
                }
            } else {
                setSize(mContentContainer, mMainPanelSize);
            }
            // The window is resized last so its height matches the new overflow, which
            // refreshCoordinatesAndOverflowDirection then reads to compute y.
            updatePopupSize();
        }
    }

    /**
     * Updates the popup window size to match the heights and widths set on
     * the floating toolbar panels.
     */
    private void updatePopupSize() {
        // Either size may be null after clearPanels or without an overflow, and then adds nothing.
        // Example: main 400x48, overflow 300x240, margins 16 and 8 give 432x256.
        int width = 0;
        int height = 0;
        if (mMainPanelSize != null) {
            width = Math.max(width, mMainPanelSize.getWidth());
            height = Math.max(height, mMainPanelSize.getHeight());
        }
        if (mOverflowPanelSize != null) {
            width = Math.max(width, mOverflowPanelSize.getWidth());
            height = Math.max(height, mOverflowPanelSize.getHeight());
        }
        mPopupWindowSize = new Size(
            width + mMarginHorizontal * 2,
            height + mMarginVertical * 2
        );
        mPopupWindow.setWidth(mPopupWindowSize.getWidth());
        mPopupWindow.setHeight(mPopupWindowSize.getHeight());
    }

    private void refreshViewPort() {
        // Initialize mWindowVisibleRectOnScreen.
        mParent.getWindowVisibleDisplayFrame(mWindowVisibleRectOnScreen);
        // Clamp it to the real display size.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // The real display size, not the app area, bounds the visible rect.
        wm.getDefaultDisplay().getRealMetrics(dm);

        ensureWindowDisplayInScreen(dm);

        // Runs after the screen clamp so the IME limit applies to the already clamped bottom.
        ensureWindowDisplayAboveIme(dm);
    }

    private void ensureWindowDisplayInScreen(DisplayMetrics displayMetrics) {
        if (mWindowVisibleRectOnScreen.top < 0) {
            mWindowVisibleRectOnScreen.top = 0;
        }
        if (mWindowVisibleRectOnScreen.left < 0) {
            mWindowVisibleRectOnScreen.left = 0;
        }
        if (mWindowVisibleRectOnScreen.bottom > displayMetrics.heightPixels) {
            mWindowVisibleRectOnScreen.bottom = displayMetrics.heightPixels;
        }
        if (mWindowVisibleRectOnScreen.right > displayMetrics.widthPixels) {
            mWindowVisibleRectOnScreen.right = displayMetrics.widthPixels;
        }
    }

    /*
     * Keeps the visible rect above the IME while the IME is showing.
     */
    private void ensureWindowDisplayAboveIme(DisplayMetrics displayMetrics) {
        // Insets may be null before the root view is attached, and then no IME limit applies.
        // Example: a 2400 px screen with a 900 px IME caps the bottom at 1500.
        WindowInsets insets = mParent.getRootView().getRootWindowInsets();
        if (insets != null && insets.isVisible(WindowInsets.Type.ime())) {
            final int imeHeight = insets.getInsets(WindowInsets.Type.ime()).bottom;
            mWindowVisibleRectOnScreen.bottom = Math.min(
                mWindowVisibleRectOnScreen.bottom,
                displayMetrics.heightPixels - imeHeight
            );
        }
    }

    private void setZeroTouchableSurface() {
        mTouchableRegion.setEmpty();
    }

    private void setContentAreaAsTouchableSurface() {
        int width;
        int height;
        // The touchable size follows the resting state: the overflow size only when fully open,
        // the main panel size in every other state.
        if (mToolbarState == State.FINISH_ENTER_OVERFLOW_PANEL) {
            width = mOverflowPanelSize.getWidth();
            height = mOverflowPanelSize.getHeight();
        } else {
            width = mMainPanelSize.getWidth();
            height = mMainPanelSize.getHeight();
        }

        mTouchableRegion.set(
            (int) mContentContainer.getX(),
            (int) mContentContainer.getY(),
            (int) mContentContainer.getX() + width,
            (int) mContentContainer.getY() + height
        );
        // Finish the action mode on touches outside the toolbar.
        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On any first or extra pointer down outside the region the action mode finishes;
                // returning false lets the popup handle every event as usual.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN ||
                    event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN){
                    if ( !mTouchableRegion.contains((int)event.getX(), (int)event.getY()) ) {
                        mActionMode.finish();
                    }
                }
                return false;
            }
        });
    }

    private void setTouchableSurfaceInsetsComputer() {
        ViewTreeObserver viewTreeObserver = mPopupWindow.getContentView().getRootView().getViewTreeObserver();
        // ReflectionUtils removes a registration first, then mInsetsComputer's listener is added
        // and given mTouchableRegion.
        ReflectionUtils.removeOnComputeInternalInsetsListener(viewTreeObserver);
        ReflectionUtils.addOnComputeInternalInsetsListener(
            viewTreeObserver, mInsetsComputer.getListener());
        mInsetsComputer.setTouchRegion(mTouchableRegion);
    }

    private boolean isInRTLMode() {
        // Read from the configuration on every call, so a direction change applies at the next
        // layout or animation frame.
        return mContext.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    private boolean hasOverflow() {
        // mOverflowPanelSize is created only by layoutOverflowPanelItems and reset by clearPanels,
        // so it is non-null exactly when some items went to the overflow.
        return mOverflowPanelSize != null;
    }

    /**
     * Fits as many menu items in the main panel and returns a list of the menu items that were not
     * fit in.
     *
     * @return The menu items that are not included in this main panel.
     */
    private List<MenuItem> layoutMainPanelItems(
        List<MenuItem> menuItems,
        final int toolbarWidth) {
        int availableWidth = toolbarWidth;
        // With more than four items, items requiring the overflow are moved behind all others and
        // shown with text; text-assist group items are exempt.
        final boolean isOverflowAllMenuItem = menuItems.size() > MAX_OVERFLOW_SIZE;

        final LinkedList<MenuItem> remainingMenuItems = new LinkedList<>();

        final LinkedList<MenuItem> overflowMenuItems = new LinkedList<>();
        for (MenuItem menuItem : menuItems) {
            if (isOverflowAllMenuItem && menuItem.getGroupId() != android.R.id.textAssist
                && MenuItemCompat.requiresOverflow(menuItem)) {
                ((MenuItemImpl)menuItem).setShowOnlyIcon(false);
                overflowMenuItems.add(menuItem);
            } else {
                // Keep primary text assist items in the main panel as icons.
                if (menuItem.getGroupId() == android.R.id.textAssist && menuItem.getItemId() == 0
                    && menuItem.getOrder() < MENU_ITEM_ORDER_SECONDARY_ASSIST_ACTIONS_START + 2) {
                    ((MenuItemImpl)menuItem).setShowOnlyIcon(true);
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                remainingMenuItems.add(menuItem);
            }
        }
        // Overflow-bound items follow the others, keeping their relative order.
        remainingMenuItems.addAll(overflowMenuItems);

        mMainPanel.removeAllViews();
        // Padding from an earlier layout is cleared so it does not count in this measurement.
        mMainPanel.setPaddingRelative(0, 0, 0, 0);
        boolean isFirstItem = true;
        while (!remainingMenuItems.isEmpty()) {
            final MenuItem menuItem = remainingMenuItems.peek();

            // Items that require the overflow stay out of the main panel, except the first one.
            if (!isFirstItem && MenuItemCompat.requiresOverflow(menuItem) && isOverflowAllMenuItem) {
                // Those items were moved to the end, so reaching one means all remaining items go
                // to the overflow.
                break;
            }

            // Items with icons become icon-only buttons; text-only buttons are centred.
            final boolean showIcon = menuItem.getIcon() != null;
            if (showIcon) {
                ((MenuItemImpl)menuItem).setShowOnlyIcon(true);
            }
            final View menuItemButton = createMenuItemButton(
                mContext, menuItem, mHorizontalMainPanelMenuPadding, showIcon,false
            );
            if (!showIcon && menuItemButton instanceof LinearLayout) {
                ((LinearLayout)menuItemButton).setGravity(Gravity.CENTER);
            }

            // Adding additional start padding for the first button to even out button spacing.
            if (isFirstItem) {
                menuItemButton.setPaddingRelative(
                    menuItemButton.getPaddingStart() + mContentContainerPaddingStart,
                    menuItemButton.getPaddingTop(),
                    menuItemButton.getPaddingEnd(),
                    menuItemButton.getPaddingBottom());
            }

            // Adding additional end padding for the last button to even out button spacing.
            boolean isLastItem = remainingMenuItems.size() == 1;
            if (isLastItem) {
                menuItemButton.setPaddingRelative(
                    menuItemButton.getPaddingStart(), menuItemButton.getPaddingTop(),
                    menuItemButton.getPaddingEnd() + mContentContainerPaddingEnd,
                    menuItemButton.getPaddingBottom());
            }

            // Measured unconstrained, then capped at the toolbar width so one long title cannot
            // exceed it.
            menuItemButton.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            final int menuItemButtonWidth = Math.min(
                menuItemButton.getMeasuredWidth(), toolbarWidth);
            // A button fits if it leaves room for the overflow button; the last item may use that
            // room too. Example: width 600, button 48, items 200, 200, 180: the first two fit
            // leaving 200, the third only as the last item, leaving 20.
            final boolean canFitWithOverflow =
                menuItemButtonWidth <= availableWidth - mOverflowButtonSize.getWidth();
            final boolean canFitNoOverflow =
                isLastItem && menuItemButtonWidth <= availableWidth;
            // Stops at the first item that does not fit; it and all items after it stay in the
            // returned list.
            if (canFitWithOverflow || canFitNoOverflow) {
                // The tag links the button to its item for mMenuItemButtonOnClickListener.
                setButtonTagAndClickListener(menuItemButton, menuItem);
                // Set tooltips for main panel items, but not overflow items.
                menuItemButton.setTooltipText(menuItem.getTooltipText());

                mMainPanel.addView(menuItemButton);
                // Layout params exist only after addView, so the width is fixed after adding.
                final ViewGroup.LayoutParams params = menuItemButton.getLayoutParams();
                params.width = menuItemButtonWidth;
                menuItemButton.setLayoutParams(params);
                availableWidth -= menuItemButtonWidth;
                remainingMenuItems.pop();
            } else {
                break;
            }
            isFirstItem = false;
        }
        // End padding keeps the last button clear of the overflow button drawn on top of the
        // panel.
        if (!remainingMenuItems.isEmpty()) {
            // add padding to avoid menu item tag view overlap the overflow button
            mMainPanel.setPaddingRelative(0, 0, mOverflowButtonSize.getWidth() + mOverflowBtnMargin, 0);
        }
        // Measured without a parent, which clearPanels guarantees, and including the padding just
        // added.
        mMainPanelSize = measure(mMainPanel);
        if (!remainingMenuItems.isEmpty()) {
            // Reserve space for the "open overflow" button.
            availableWidth -= mOverflowButtonSize.getWidth();
        }
        // Example: 20 px left over with a minimum margin of 16 gives 26, which replaces a larger
        // horizontal margin; updatePopupSize then adds twice the new margin.
        if (availableWidth > 0) {
            // Didn't use all the space available. Shrink the horizontal margin if it is larger.
            int margin = availableWidth / 2 + mMinMarginHorizontal;
            if (margin < mMarginHorizontal) {
                mMarginHorizontal = margin;
            }
        }

        // layoutMenuItems passes the returned items to the overflow when the list is not empty.
        return remainingMenuItems;
    }

    private static View createMenuItemButton(
        Context context, MenuItem menuItem, int iconTextSpacing, boolean showIcon, boolean showLastLine) {
        // Inflated without a parent; its text view is found through the shared tag.
        final View menuItemButton = LayoutInflater.from(context)
            .inflate(R.layout.floating_popup_menu_button, null);
        CtsCaseAdapter.adaptAutofillManuallyOneDatasetCasesForMenuItemText(
            menuItemButton.findViewWithTag(sPopupMenuItemTextTag));

        ImageView buttonIcon = menuItemButton
            .findViewById(R.id.floating_toolbar_menu_item_image);
        final int radius = context.getResources().getDimensionPixelSize(R.dimen.floating_toolbar_menu_image_radius);
        // The icon is clipped to a rounded rectangle sized from the view at outline time.
        buttonIcon.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(
                    new Rect(0, 0, view.getWidth(), view.getHeight()),
                    radius
                );
            }
        });
        buttonIcon.setClipToOutline(true);
        // A null item leaves the button unfilled, as for the measuring view of
        // OverflowPanelViewHelper.
        if (menuItem != null) {
            updateMenuItemButton(
                menuItemButton, menuItem, iconTextSpacing, showIcon, showLastLine);
        }
        // Every button gets the Folme touch feedback with scale 1.
        addFolmeAnim(menuItemButton);
        return menuItemButton;
    }

    private static void updateMenuItemButton(
        View menuItemButton, MenuItem menuItem, int iconTextSpacing,
        boolean showIcon, boolean showLastLine) {
        TextView buttonText =
            menuItemButton.findViewWithTag(sPopupMenuItemTextTag);
        // Ellipsizing is turned off, so measured widths cover the full text.
        buttonText.setEllipsize(null);
        final int textExtraPadding = buttonText.getContext().getResources().getDimensionPixelSize(
            R.dimen.floating_toolbar_menu_button_only_text_extra_padding);

        final boolean hasIcon = menuItem.getIcon() != null;
        // Only an item that has an icon and is marked icon-only hides its title; the overflow
        // clears that mark and passes showIcon false, so its rows show text only.
        final boolean showOnlyIcon = hasIcon && ((MenuItemImpl)menuItem).isShowOnlyIcon();
        if (!TextUtils.isEmpty(menuItem.getTitle()) && !showOnlyIcon) {
            buttonText.setVisibility(View.VISIBLE);
            buttonText.setText(menuItem.getTitle());
        } else {
            buttonText.setVisibility(View.GONE);
        }
        ImageView buttonIcon = menuItemButton
            .findViewById(R.id.floating_toolbar_menu_item_image);
        // A recycled row may have been the last one, so the line is also hidden again.
        View lastLine = menuItemButton.findViewById(R.id.floating_toolbar_menu_list_last_line);
        lastLine.setVisibility(showLastLine ? View.VISIBLE : View.GONE);
        // The icon shows only when the item has one and the caller allows it; the text padding
        // changes to match.
        if (hasIcon && showIcon) {
            buttonIcon.setVisibility(View.VISIBLE);
            buttonIcon.setImageDrawable(menuItem.getIcon());
            if (buttonText != null) {
                buttonText.setPaddingRelative(iconTextSpacing, 0, textExtraPadding, 0);
            }
        } else {
            buttonIcon.setVisibility(View.GONE);
            if (buttonText != null) {
                buttonText.setPaddingRelative(textExtraPadding, 0, textExtraPadding, 0);
            }
        }
        // Falls back to the title so icon-only buttons still have a description.
        final CharSequence contentDescription = menuItem.getContentDescription();
        if (TextUtils.isEmpty(contentDescription)) {
            menuItemButton.setContentDescription(menuItem.getTitle());
        } else {
            menuItemButton.setContentDescription(contentDescription);
        }
    }


    private void layoutOverflowPanelItems(List<MenuItem> menuItems) {
        // The adapter built in createOverflowPanel is refilled, and each item is switched back to
        // text display.
        ArrayAdapter<MenuItem> overflowPanelAdapter = (ArrayAdapter<MenuItem>) mOverflowListView.getAdapter();
        overflowPanelAdapter.clear();
        final int size = menuItems.size();
        for (int i = 0; i < size; i++) {
            ((MenuItemImpl)menuItems.get(i)).setShowOnlyIcon(false);
            overflowPanelAdapter.add(menuItems.get(i));
        }
        mOverflowListView.setAdapter(overflowPanelAdapter);

        // Downwards the list starts below the button row, upwards at the top;
        // setPanelsStatesAtRestingPosition sets the final y.
        if (mOpenOverflowUpwards) {
            mOverflowListView.setY(0);
        } else {
            mOverflowListView.setY(mOverflowButtonSize.getHeight());
        }
        // The width is the widest row or the panel minimum, and at least the button plus its open
        // margin.
        final int width = Math.max(
            getOverflowWidth(), mOverflowButtonSize.getWidth() + mOverflowBtnMarginOnOpen);
        // Starts at four rows at most; refreshCoordinatesAndOverflowDirection later shrinks it to
        // the space available.
        final int height = calculateOverflowHeight(MAX_OVERFLOW_SIZE);
        mOverflowPanelSize = new Size(width, height);
        setSize(mOverflowListView, mOverflowPanelSize);
    }

    private void preparePopupContent() {
        // Reset content views and start with the default panels at rest.
        mPanelContainer.removeAllViews();
        // Add views in the specified order to control their drawing order in the popup window.
        if (hasOverflow()) {
            // Order of addView sets drawing order: list first, main panel over it, button on top.
            mPanelContainer.addView(mOverflowListView);
        }

        mPanelContainer.addView(mMainPanel);

        if (hasOverflow()) {
            mPanelContainer.addView(mOverflowButton);
        }
        // Applied immediately so the first shown frame has the right bounds and touch region.
        setPanelsStatesAtRestingPosition();
        setContentAreaAsTouchableSurface();

        // In RTL mode, keep the content hidden until it is positioned again after layout.
        if (isInRTLMode()) {
            // In RTL the resting positions are applied again after layout, and the container stays
            // transparent until then.
            mContentContainer.setAlpha(0);
            mContentContainer.post(mPreparePopupContentRTLHelper);
        }
    }

    /**
     * Clears out the panels and their container. Resets their calculated heights and widths.
     */
    private void clearPanels() {
        // Null sizes make hasOverflow false and updatePopupSize skip them until the next layout.
        mOverflowPanelSize = null;
        mMainPanelSize = null;
        mToolbarState = State.MAIN_PANEL;
        mMainPanel.removeAllViews();
        ArrayAdapter<MenuItem> overflowPanelAdapter = (ArrayAdapter<MenuItem>) mOverflowListView.getAdapter();
        overflowPanelAdapter.clear();
        mOverflowListView.setAdapter(overflowPanelAdapter);
        // Removing the panels from the container lets measure accept the main panel.
        mPanelContainer.removeAllViews();
    }

    private void positionContentYCoordinatesIfOpeningOverflowUpwards() {
        if (mOpenOverflowUpwards) {
            // Runs on each frame while opening or closing upwards: the main panel stays at the
            // bottom, the button is centred in the main-panel-high strip there, and the list stays
            // at the top.
            mMainPanel.setY(mContentContainer.getHeight() - mMainPanelSize.getHeight());
            mOverflowButton.setY((mContentContainer.getHeight() - mOverflowButton.getHeight())
                - (mMainPanelSize.getHeight() - mOverflowButtonSize.getHeight()) * 0.5f);
            mOverflowListView.setY(mContentContainer.getHeight() - mOverflowPanelSize.getHeight());
        }
    }

    private int getOverflowWidth() {
        int overflowWidth = 0;
        final int count = mOverflowListView.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            final MenuItem menuItem = (MenuItem) mOverflowListView.getAdapter().getItem(i);
            overflowWidth =
                Math.max(mOverflowPanelViewHelper.calculateWidth(menuItem), overflowWidth);
        }
        // Example: a widest row of 180 with a 200 px minimum gives 200.
        final int minWidth = mContext.getResources().getDimensionPixelSize(
            R.dimen.floating_toolbar_overflow_panel_min_width);
        return Math.max(minWidth, overflowWidth);
    }

    private int calculateOverflowHeight(int maxItemSize) {
        // Rows shown: maxItemSize clamped to 2..4 and to the item count. Example: 6 items and
        // maxItemSize 3 give 3; since 3 is less than 6 a half row is added to show that more
        // exist.
        final int actualSize = Math.min(MAX_OVERFLOW_SIZE, Math.min(Math.max(MIN_OVERFLOW_SIZE, maxItemSize), mOverflowListView.getCount()));
        int height = 0;
        if (actualSize < mOverflowListView.getCount()) {
            // The overflow will require scrolling to get to all the items.
            // Show half an item at the bottom to indicate this.
            height += (int)(mOverflowMenuItemHeight * 0.5f);
        }
        // Rows, plus one row for the button strip, plus the half row, plus the last line. Example:
        // 48 px rows, 3 rows, 6 items: 144 + 48 + 24 + line.
        return mOverflowMenuItemHeight * actualSize + mOverflowMenuItemHeight + height + mOverflowListviewLastLine;
    }

    private void setButtonTagAndClickListener(View menuItemButton, MenuItem menuItem) {
        menuItemButton.setTag(menuItem);
        menuItemButton.setOnClickListener(mMenuItemButtonOnClickListener);
    }

    private ViewGroup createMainPanel() {
        // A LinearLayout subclass so its measuring and touch interception can depend on the
        // overflow animation.
        return new LinearLayout(mContext) {

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // While animating, the width is fixed to mMainPanelSize so buttons do not reflow
                // as the container width changes.
                if (isOverflowAnimating()) {
                    // Lock the panel size while animating.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                        mMainPanelSize.getWidth(),
                        MeasureSpec.EXACTLY
                    );
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            // Child buttons receive no touches while the overflow opens or closes.
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // Intercept the touch event while animating.
                return isOverflowAnimating();
            }
        };
    }

    private ImageView createOverflowButton() {
        final ImageView overflowButton = (ImageView) LayoutInflater.from(mContext)
            .inflate(R.layout.floating_popup_overflow_button, null);
        CtsCaseAdapter.adaptAutofillManuallyOneDatasetCasesForOverflow(overflowButton);
        // Starts with mThreePoints; each click swaps in an animated drawable and starts it.
        overflowButton.setImageDrawable(mThreePoints);
        overflowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only a fully open overflow closes on click; any other state opens it. The
                // animation listeners disable the button while either animation runs, and
                // setPanelsStatesAtRestingPosition enables it again.
                if (mToolbarState == State.FINISH_ENTER_OVERFLOW_PANEL) {
                    overflowButton.setImageDrawable(mToThreePoints);
                    mToThreePoints.start();
                    mToolbarState = State.START_RETURN_MAIN_PANEL;
                    closeOverflow();
                } else {
                    overflowButton.setImageDrawable(mToArrow);
                    mToArrow.start();
                    mToolbarState = State.START_ENTER_OVERFLOW_PANEL;
                    openOverflow();
                }
            }
        });
        addFolmeAnim(overflowButton);
        Folme.useAt(overflowButton).touch().setTintMode(1);
        return overflowButton;
    }

    private static void addFolmeAnim(View view) {
        Folme.useAt(view).touch()
                .setScale(1f)
                .handleTouchOf(view);
    }

    private OverflowListView createOverflowPanel() {
        final OverflowListView overflowPanel = new OverflowListView(this);
        overflowPanel.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // No dividers between rows; the last row shows its own line instead.
        overflowPanel.setDivider(null);
        overflowPanel.setDividerHeight(0);

        final ArrayAdapter<MenuItem> adapter = new ArrayAdapter<MenuItem>(mContext, 0) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows get the overflow panel width as minimum width and only the final position
                // shows the last line; mOverflowPanelSize is read when rows are built, so it must
                // be set by then.
                return mOverflowPanelViewHelper.getView(getItem(position), mOverflowPanelSize.getWidth(), convertView, position == getCount() - 1);
            }
        };
        overflowPanel.setAdapter(adapter);

        overflowPanel.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(
                AdapterView<?> parent,
                View view,
                int position,
                long id
            ) {
                // Overflow rows carry no tag; the clicked item comes from the adapter position.
                final MenuItem menuItem = (MenuItem) overflowPanel.getAdapter().getItem(position);
                if (mOnMenuItemClickListener != null) {
                    mOnMenuItemClickListener.onMenuItemClick(menuItem);
                }
            }
        });
        return overflowPanel;
    }

    private boolean isOverflowAnimating() {
        // True between a set's start and end, for open or close; used to lock the main panel width
        // and to block touches.
        final boolean overflowOpening =
            mOpenOverflowAnimation.hasStarted()
                && !mOpenOverflowAnimation.hasEnded();
        final boolean overflowClosing =
            mCloseOverflowAnimation.hasStarted()
                && !mCloseOverflowAnimation.hasEnded();
        return overflowOpening || overflowClosing;
    }

    private static Size measure(View view) {
        // Throws IllegalStateException when the view still has a parent.
        checkState(view.getParent() == null);
        // 0 as both specs means UNSPECIFIED with size 0, so the result is the view's natural size.
        view.measure(0, 0);
        return new Size(view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private static void checkState(boolean condition) {
        checkState(condition, null);
    }

    /**
     * Checks that the specified condition is true.
     *
     * @param condition the condition to check for
     * @param message the exception message
     * @throws IllegalStateException if the specified condition is false
     */
    private static void checkState(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    private static void setSize(View view, int width, int height) {
        // Minimum sizes and layout params are both set; a view without params gets new plain
        // ViewGroup.LayoutParams.
        view.setMinimumWidth(width);
        view.setMinimumHeight(height);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params = params == null ? new ViewGroup.LayoutParams(0, 0) : params;
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    private static void setSize(
        View view,
        Size size
    ) {
        setSize(view, size.getWidth(), size.getHeight());
    }

    private static void setWidth(View view, int width) {
        // Keeps the current height, so the view must already have layout params; setHeight
        // likewise keeps the width.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        setSize(view, width, params.height);
    }

    private static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        setSize(view, params.width, height);
    }

    /**
     * Builds and measures overflow rows; rows never show icons and get the side padding.
     */
    private static final class OverflowPanelViewHelper {
        private final int mIconTextSpacing;
        private final int mSidePadding;
        private final Context mContext;
        /**
         * Reusable button created without an item and used only to measure row widths.
         */
        private final View mCalculator;

        public OverflowPanelViewHelper(
            Context context,
            int iconTextSpacing) {
            mContext = context;
            mIconTextSpacing = iconTextSpacing;
            mSidePadding = context.getResources().getDimensionPixelSize(
                R.dimen.floating_toolbar_overflow_side_padding);
            mCalculator = createMenuButton(null, false);
        }

        private View getView(
            MenuItem menuItem,
            int minimumWidth,
            View convertView,
            boolean showLastLine
        ) {
            // A recycled row is refilled in place; otherwise a new one is created with the side
            // padding.
            if (convertView != null) {
                updateMenuItemButton(
                    convertView, menuItem, mIconTextSpacing, false /* showIcon */
                    , showLastLine
                );
            } else {
                convertView = createMenuButton(menuItem, showLastLine);
            }
            // The minimum width stretches short rows to the panel width.
            convertView.setMinimumWidth(minimumWidth);
            return convertView;
        }

        private int calculateWidth(MenuItem menuItem) {
            updateMenuItemButton(
                mCalculator, menuItem, mIconTextSpacing, /* showIcon */ false,
                /* showLastLine */ false
            );
            // Measured unconstrained, so the result is the natural width of the title with its
            // paddings.
            mCalculator.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            return mCalculator.getMeasuredWidth();
        }

        private View createMenuButton(MenuItem menuItem, boolean showLastLine) {
            View button = createMenuItemButton(
                mContext, menuItem, mIconTextSpacing, false /* showIcon */
                , showLastLine
            );
            // Replaces the button's start and end padding with the side padding and sets top and
            // bottom to 0.
            button.setPadding(mSidePadding, 0, mSidePadding, 0);
            return button;
        }
    }

    /**
     * ListView whose height and touch handling depend on the owning toolbar's overflow size and
     * animation.
     */
    private static final class OverflowListView extends ListView {
        private final FloatingToolbar mPopup;

        OverflowListView(FloatingToolbar popup) {
            super(popup.mContext);
            mPopup = popup;
        }

        /**
         * The parent's height spec is ignored; mOverflowPanelSize must be non-null whenever the
         * list is measured, which holds while it is in the panel container.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The list takes the overflow panel height minus one item row.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                mPopup.mOverflowPanelSize.getHeight() - mPopup.mOverflowMenuItemHeight,
                MeasureSpec.EXACTLY
            );
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * Returns true without dispatching while animating, so rows cannot be clicked
         * mid-animation.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Eat the touch event if the overflow is animating.
            return mPopup.isOverflowAnimating() || super.dispatchTouchEvent(ev);
        }

        /**
         * Calls the ListView implementation unchanged; setPanelsStatesAtRestingPosition calls it
         * each time the panels come to rest.
         */
        @Override
        protected boolean awakenScrollBars() {
            return super.awakenScrollBars();
        }
    }

    private boolean isInvisiblePasswordInputType(EditText editText) {
        TransformationMethod transformationMethod = editText.getTransformationMethod();
        // Only a PasswordTransformationMethod counts; another transformation or none returns
        // false.
        return transformationMethod instanceof PasswordTransformationMethod;
    }

    private boolean isDeviceProvisioned() {
        final ContentResolver resolver = mContext.getContentResolver();
        // Reads the secure setting device_provisioned, defaulting to 0 when missing; a false
        // result removes the four remembered items in optimizeMiuiItemsBeforeSort.
        return Settings.Secure.getInt(resolver,
            "device_provisioned", 0) != 0;
    }

    private boolean isVoiceCapable() {
        // No context or no telephony service counts as not voice capable, which removes dial and
        // phone-number items.
        if (mContext == null) return false;
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.isVoiceCapable();
    }

    public static int[] getScreenSize(Context context) {
        int[] screenSize = new int[2];
        // Returns the maximum window bounds as width then height; the constructor uses index 0 to
        // cap the toolbar width.
        WindowMetrics maximumWindowMetrics = context.getSystemService(WindowManager.class)
                .getMaximumWindowMetrics();
        screenSize[0] = maximumWindowMetrics.getBounds().width();
        screenSize[1] = maximumWindowMetrics.getBounds().height();
        return screenSize;
    }
}
