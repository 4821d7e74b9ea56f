/*
 * Robolectric tests drive a FloatingToolbar shown for a real EditText in a floating action mode,
 * then read the toolbar's popup view tree back to check which menu items appear, in what order,
 * where and at what size. Each test builds items in a MenuBuilder, calls show with a content
 * rectangle, and idles the main looper so posted layout and animations run before asserting. The
 * toolbar, its menu binding and the captured popup are created once per test and reused across
 * later dismiss, hide and show calls. Item ids are read from the MenuItem tags on main panel
 * buttons and from the overflow list's adapter.
 */
package miuix.toolbar.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import miuix.toolbar.R;
import miuix.toolbar.internal.menu.MenuBuilder;

@RunWith(RobolectricTestRunner.class)
public class FloatingToolbarTest {
    private static final int ALWAYS = MenuItem.SHOW_AS_ACTION_ALWAYS;
    private static final int IF_ROOM = MenuItem.SHOW_AS_ACTION_IF_ROOM;
    private static final int NEVER = MenuItem.SHOW_AS_ACTION_NEVER;

    private Activity mActivity;
    private EditText mEditText;
    private ActionMode mActionMode;
    /**
     * Set only by onDestroyActionMode, so it turns true once the action mode finishes, for example
     * after a touch outside the toolbar.
     */
    private boolean mModeFinished;
    private MenuBuilder mMenu;
    private FloatingToolbar mToolbar;
    /**
     * Captured on the first show and never replaced, so later assertions rely on the toolbar
     * reusing one popup window across hide, dismiss and show.
     */
    private PopupWindow mPopup;
    /**
     * Every item the toolbar reports through its click callback, in tap order; index 0 is the
     * first tap.
     */
    private final List<MenuItem> mClicked = new ArrayList<>();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mEditText = new EditText(mActivity);
        mEditText.setText("hello world");
        mActivity.setContentView(mEditText);
        // Runs pending main looper work so the EditText is attached to the window before the
        // action mode starts on it.
        idle();
        mActionMode = mEditText.startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                mModeFinished = true;
            }
        }, ActionMode.TYPE_FLOATING);
        // Marks the device as provisioned for every test; one test sets this to 0 to see which
        // items the toolbar then leaves out.
        Settings.Secure.putInt(mActivity.getContentResolver(), "device_provisioned", 1);
        mMenu = new MenuBuilder(mActivity);
    }

    @Test
    public void showsMainPanelAndOverflowAndRunsTappedItems() {
        boolean[] ownListenerRan = new boolean[1];
        add(1, 1, "One", IF_ROOM).setOnMenuItemClickListener(item -> ownListenerRan[0] = true);
        add(2, 2, "Two", IF_ROOM);
        // Order 9 would put Three last, but ALWAYS ranks ahead of IF_ROOM, so the main panel
        // expects 3, 1, 2; the NEVER items 4 to 8 go to the overflow.
        add(3, 9, "Three", ALWAYS);
        for (int id = 4; id <= 8; id++) {
            add(id, id, "Item " + id, NEVER);
        }
        show(new Rect(40, 300, 280, 330));

        assertTrue(popup().isShowing());
        assertEquals(List.of(3, 1, 2), mainPanelIds());
        assertEquals(List.of(4, 5, 6, 7, 8), overflowIds());
        // The overflow button must end within the panel's width, so it is not pushed off the edge
        // by the three action buttons.
        assertTrue(overflowButton().getX() + overflowButton().getWidth() <= panel().getWidth());

        // Child 1 is item 1; the test callback records it and performIdentifierAction also runs
        // the item's own listener, so both effects are checked.
        mainPanel().getChildAt(1).performClick();
        assertEquals(1, mClicked.get(0).getItemId());
        assertTrue(ownListenerRan[0]);

        ListView overflow = overflowList();
        overflowButton().performClick();
        // One second lets the overflow open transition finish before visibilities are checked.
        idle(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, overflow.getVisibility());
        assertEquals(View.INVISIBLE, mainPanel().getVisibility());
        // Position 1 of NEVER items 4 to 8 is item 5, which lands second in mClicked.
        overflow.performItemClick(overflow.getChildAt(1), 1, 1);
        assertEquals(5, mClicked.get(1).getItemId());
        overflowButton().performClick();
        idle(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, mainPanel().getVisibility());
        assertEquals(View.INVISIBLE, overflow.getVisibility());
    }

    @Test
    public void hideAndDismissClosePopupAndShowBringsItBack() {
        add(1, 1, "One", ALWAYS);
        show(new Rect(40, 300, 280, 330));
        PopupWindow popup = popup();

        // Both hide and dismiss must close the same popup, and show must reopen it with the menu
        // unchanged.
        mToolbar.hide();
        idle(Duration.ofSeconds(1));
        assertFalse(popup.isShowing());
        mToolbar.show();
        idle();
        assertTrue(popup.isShowing());

        mToolbar.dismiss();
        idle(Duration.ofSeconds(1));
        assertFalse(popup.isShowing());
        mToolbar.show();
        idle();
        assertTrue(popup.isShowing());
        assertEquals(List.of(1), mainPanelIds());
    }

    @Test
    public void touchOutsideToolbarFinishesActionMode() {
        add(1, 1, "One", ALWAYS);
        show(new Rect(40, 300, 280, 330));
        View container = (View) panel().getParent();
        // Two pixels inside the container's top-left corner counts as a touch on the toolbar and
        // leaves the mode running; (1, 1) lies outside it and finishes the mode.
        touch(popup(), container.getX() + 2, container.getY() + 2);
        assertFalse(mModeFinished);

        touch(popup(), 1, 1);
        assertTrue(mModeFinished);
    }

    @Test
    public void relaysOutEachTimeRootViewBoundsChange() {
        add(1, 1, "One", ALWAYS);
        show(new Rect(40, 300, 280, 330));
        View root = mEditText.getRootView();
        // Runs for widths 300 and 280; each new root width must make the toolbar lay out again and
        // build new buttons, so the first child is a different view.
        for (int width = 300; width >= 280; width -= 20) {
            View button = mainPanel().getChildAt(0);
            root.layout(0, 0, width, root.getHeight());
            idle();
            assertNotSame(button, mainPanel().getChildAt(0));
        }
    }

    @Test
    public void passwordFieldAndUnprovisionedDeviceDropMiuixItems() {
        add(R.id.query, 1, "Search", ALWAYS);
        add(R.id.frequent_phrases, 2, "Phrases", ALWAYS);
        add(R.id.ai_recognition, 3, "AI", ALWAYS);
        add(7, 4, "Copy", ALWAYS);
        mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        show(new Rect(40, 300, 280, 330));
        // With a password transformation, Search, Phrases and AI are all left out and only Copy
        // (id 7) remains.
        assertEquals(List.of(7), mainPanelIds());

        mToolbar.dismiss();
        mEditText.setTransformationMethod(null);
        add(R.id.classify, 5, "Classify", ALWAYS);
        add(R.id.translate, 6, "Translate", ALWAYS);
        Settings.Secure.putInt(mActivity.getContentResolver(), "device_provisioned", 0);
        show(new Rect(40, 300, 280, 330));
        // Unprovisioned and no longer a password field: Search, AI, Classify and Translate are
        // left out, while Phrases and Copy stay, in order 2 then 4.
        assertEquals(List.of(R.id.frequent_phrases, 7), mainPanelIds());
    }

    @Test
    public void comparatorRanksAiAssistSelectAllActionButtonsThenOrder() {
        add(10, 0, "Never", NEVER);
        add(11, 1, "IfRoom", IF_ROOM);
        add(12, 9, "Always", ALWAYS);
        add(android.R.id.selectAll, 8, "Select all", IF_ROOM);
        add(android.R.id.textAssist, 7, "Assist", IF_ROOM);
        add(R.id.ai_recognition, 6, "AI", ALWAYS);
        show(new Rect(40, 300, 280, 330));

        List<Integer> shown = mainPanelIds();
        shown.addAll(overflowIds());
        // AI, text assist and select all rank first in that order whatever their order values (6,
        // 7, 8); the rest follow ALWAYS, IF_ROOM, NEVER, despite orders 9, 1, 0.
        assertEquals(List.of(R.id.ai_recognition, android.R.id.textAssist, android.R.id.selectAll,
                12, 11, 10), shown);
    }

    @Test
    public void beforeSortGivesShareIconAndLetsEmailOrDialClassifyReplaceSearch() {
        MenuItem share = add(android.R.id.shareText, 1, "Share", ALWAYS);
        MenuItem copy = add(7, 2, "Copy", ALWAYS).setIcon(new ColorDrawable());
        add(R.id.query, 3, "Search", ALWAYS);
        mMenu.add(R.id.miuix_email, R.id.classify, 4, "Email").setShowAsAction(ALWAYS);
        show(new Rect(40, 300, 280, 330));
        // Share is given an icon and Copy's icon is cleared, so only share text keeps one.
        assertTrue(share.getIcon() != null);
        assertNull(copy.getIcon());
        // The email classify item takes the slot after Copy and Search is absent from the panel.
        assertEquals(List.of(android.R.id.shareText, 7, R.id.classify), mainPanelIds());

        mToolbar.dismiss();
        mMenu.removeItem(R.id.classify);
        mMenu.add(R.id.miuix_dial, R.id.classify, 4, "Dial").setShowAsAction(ALWAYS);
        setVoiceCapable(false);
        show(new Rect(40, 300, 280, 330));
        // Without voice capability the dial classify item is left out as well, leaving only Share
        // and Copy.
        assertEquals(List.of(android.R.id.shareText, 7), mainPanelIds());
    }

    @Test
    public void afterSortReworksItemsAroundTextAssist() {
        // A translate assist with a classify item: classify takes the first slot alone.
        add(android.R.id.textAssist, 1, "Translate", ALWAYS);
        add(R.id.classify, 2, "Classify", ALWAYS);
        add(7, 3, "Copy", ALWAYS);
        show(new Rect(40, 300, 280, 330));
        // The assist itself does not appear, and Classify goes before Copy although its order is
        // 2.
        assertEquals(List.of(R.id.classify, 7), mainPanelIds());

        // Another assist takes the classify item's title.
        mToolbar.dismiss();
        mMenu.findItem(android.R.id.textAssist).setTitle("Open");
        show(new Rect(40, 300, 280, 330));
        assertEquals(List.of(android.R.id.textAssist, 7), mainPanelIds());
        // The assist is shown instead of Classify and takes over its title, and the Classify item
        // is not shown.
        assertEquals("Classify", mMenu.findItem(android.R.id.textAssist).getTitle());

        // A translate assist with a translate item: translate follows AI, the assist goes last.
        mToolbar.dismiss();
        mMenu.clear();
        add(android.R.id.textAssist, 1, "Translate", ALWAYS);
        add(R.id.translate, 2, "Translate it", ALWAYS);
        add(R.id.ai_recognition, 3, "AI", ALWAYS);
        add(7, 4, "Copy", ALWAYS);
        show(new Rect(40, 300, 280, 330));
        List<Integer> shown = mainPanelIds();
        shown.addAll(overflowIds());
        // Main panel and overflow together: AI, then Translate, then Copy, with the assist last.
        assertEquals(List.of(R.id.ai_recognition, R.id.translate, 7, android.R.id.textAssist), shown);

        // An assist with its own icon replaces AI; a call assist is dropped without voice.
        mToolbar.dismiss();
        mMenu.removeItem(R.id.translate);
        mMenu.findItem(android.R.id.textAssist).setTitle("Open").setIcon(new ColorDrawable());
        show(new Rect(40, 300, 280, 330));
        assertEquals(List.of(android.R.id.textAssist, 7), mainPanelIds());

        mToolbar.dismiss();
        mMenu.findItem(android.R.id.textAssist).setTitle("Call");
        setVoiceCapable(false);
        show(new Rect(40, 300, 280, 330));
        assertEquals(List.of(R.id.ai_recognition, 7), mainPanelIds());
    }

    @Test
    public void placesToolbarAboveContentWhenItFitsElseBelow() {
        add(1, 1, "One", ALWAYS);
        // Without overflow: 48 px high plus 8 px margins above and below.
        show(new Rect(40, 300, 280, 330));
        assertEquals(300 - 64, popupY());
        // Content top 30 leaves less than the 64 px the toolbar needs above it, so it is placed
        // below, at the content bottom 60.
        mToolbar.setContentRect(new Rect(40, 30, 280, 60));
        idle();
        assertEquals(60, popupY());

        mToolbar.dismiss();
        for (int id = 2; id <= 7; id++) {
            add(id, id, "Item " + id, NEVER);
        }
        // With overflow: above, opening upwards, the popup ends at the content top.
        show(new Rect(40, 300, 280, 330));
        // With an overflow the popup is taller than the 64 px case, and above the content its
        // bottom lines up with the content top 300.
        assertEquals(300 - popup().getHeight(), popupY());
        mToolbar.setContentRect(new Rect(40, 30, 280, 60));
        idle();
        assertEquals(60, popupY());
    }

    @Test
    public void overflowHeightShowsAtMostFourRowsAndHalfARowWhenScrolling() {
        add(1, 1, "One", ALWAYS);
        add(2, 2, "Two", ALWAYS);
        add(3, 3, "Three", ALWAYS);
        // Two overflow rows, plus the button row, the last line and the margins.
        add(4, 4, "Four", NEVER);
        add(5, 5, "Five", NEVER);
        show(new Rect(40, 300, 280, 330));
        assertEquals(List.of(4, 5), overflowIds());
        assertEquals(2 * 48 + 48 + 8 + 16, popup().getHeight());

        mToolbar.dismiss();
        for (int id = 6; id <= 9; id++) {
            add(id, id, "Item " + id, NEVER);
        }
        show(new Rect(40, 300, 280, 330));
        // Six overflow rows are cut to four, plus 24 px, half a 48 px row, as a scroll hint: 4 *
        // 48 + 48 + 24 + 8 + 16 = 288.
        assertEquals(4 * 48 + 48 + 24 + 8 + 16, popup().getHeight());
    }

    /**
     * Adds an item with no group and returns it so callers can chain icon or listener calls.
     */
    private MenuItem add(int id, int order, String title, int showAsAction) {
        MenuItem item = mMenu.add(Menu.NONE, id, order, title);
        item.setShowAsAction(showAsAction);
        return item;
    }

    /**
     * Creates and binds the toolbar only on the first call, so later calls reuse the same toolbar
     * and menu with a new content rectangle.
     */
    private void show(Rect contentRect) {
        if (mToolbar == null) {
            mToolbar = new FloatingToolbar(mActivity, mActionMode, mEditText);
            mToolbar.setMenu(mMenu, item -> {
                mClicked.add(item);
                // Running the item through the menu makes its own click listener fire after the
                // tap is recorded.
                return mMenu.performIdentifierAction(item.getItemId(), 0);
            });
        }
        mToolbar.setContentRect(contentRect);
        mToolbar.show();
        idle();
        // Taken once as the latest popup the application has opened; later shows are expected to
        // reuse this window.
        if (mPopup == null) {
            mPopup = shadowOf(mActivity.getApplication()).getLatestPopupWindow();
        }
    }

    private void setVoiceCapable(boolean capable) {
        shadowOf((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE))
                .setVoiceCapable(capable);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private PopupWindow popup() {
        return mPopup;
    }

    /**
     * Reads the y offset from the window layout params of the popup's root view, which is where
     * the popup is placed on screen.
     */
    private int popupY() {
        return ((WindowManager.LayoutParams) popup().getContentView().getRootView().getLayoutParams()).y;
    }

    private void touch(PopupWindow popup, float x, float y) {
        // Only an ACTION_DOWN is sent, at coordinates relative to the popup's root view.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        popup.getContentView().getRootView().dispatchTouchEvent(down);
        down.recycle();
    }

    private ViewGroup panel() {
        return popup().getContentView().findViewById(R.id.panel);
    }

    /**
     * The main panel is the first panel child that is neither the overflow ListView nor an
     * ImageView; an AssertionError fails the test if there is none.
     */
    private ViewGroup mainPanel() {
        for (int i = 0; i < panel().getChildCount(); i++) {
            View child = panel().getChildAt(i);
            if (!(child instanceof ListView) && !(child instanceof ImageView)) {
                return (ViewGroup) child;
            }
        }
        throw new AssertionError("no main panel");
    }

    private ListView overflowList() {
        // Relies on the overflow list being the panel's first child.
        return (ListView) panel().getChildAt(0);
    }

    private View overflowButton() {
        // Relies on the overflow button being the panel's last child.
        return panel().getChildAt(panel().getChildCount() - 1);
    }

    private List<Integer> mainPanelIds() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < mainPanel().getChildCount(); i++) {
            // Each main panel button carries its MenuItem as its tag, which gives its id.
            ids.add(((MenuItem) mainPanel().getChildAt(i).getTag()).getItemId());
        }
        return ids;
    }

    private List<Integer> overflowIds() {
        List<Integer> ids = new ArrayList<>();
        // Returns an empty list when the panel's first child is not a ListView, meaning there is
        // no overflow.
        if (panel().getChildAt(0) instanceof ListView) {
            for (int i = 0; i < overflowList().getAdapter().getCount(); i++) {
                ids.add(((MenuItem) overflowList().getAdapter().getItem(i)).getItemId());
            }
        }
        return ids;
    }
}
