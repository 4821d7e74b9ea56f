/*
 * Base for actions that each add one item to a text selection menu. attach supplies the contexts,
 * action mode, view and menu, and must be called before invalidate, whose onInvalidated hook is
 * where subclasses add their item. finish clears the action mode before calling onFinish.
 * updateContentRect copies the selection rects and then calls onContentRectChange.
 */
package miuix.textaction;

import android.content.Context;
import android.graphics.Rect;
import android.view.Menu;
import android.view.MenuItem;

import miuix.smartaction.SmartAction;

public abstract class TextAction {
    private Context mContext;
    private Context mHostContext;
    private TextActionMode mActionMode;
    private SmartAction mSmartActionView;
    private Menu mMenu;
    protected MenuItem mMenuItem;
    /**
     * These rects are owned here: updateContentRect copies values into them, so later changes to
     * the caller's rects have no effect, and the getters return these same instances.
     */
    private Rect mContentRect = new Rect();
    private Rect mContentRectOnScreen = new Rect();


    public final void attach(Context context, Context hostContext, TextActionMode mode, SmartAction view, Menu menu) {
        mContext = context;
        mHostContext = hostContext;
        mActionMode = mode;
        mSmartActionView = view;
        mMenu = menu;
    }

    protected final TextActionMode getActionMode() {
        return mActionMode;
    }

    protected final SmartAction getActionView() {
        return mSmartActionView;
    }

    protected final Menu getMenu() {
        return mMenu;
    }

    public void invalidate() {
        onInvalidated();
    }

    public MenuItem getMenuItem() {
        return mMenuItem;
    }

    protected void onInvalidated() {}

    public final void finish() {
        // The mode is cleared before onFinish runs, so safeFinishActionMode does nothing from then
        // on.
        mActionMode = null;
        onFinish();
    }

    protected void safeFinishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    protected Context getContext() {
        return mContext;
    }

    protected Context getHostContext() {
        return mHostContext;
    }

    protected void onFinish() {}

    public final void updateContentRect(Rect rawContentRect, Rect contentRectOnScreen) {
        mContentRect.set(rawContentRect);
        mContentRectOnScreen.set(contentRectOnScreen);
        onContentRectChange(rawContentRect);
    }

    protected void onContentRectChange(Rect rawContentRect) {

    }

    protected final Rect getContentRect() {
        return mContentRect;
    }

    public Rect getContentRectOnScreen() {
        return mContentRectOnScreen;
    }
}
