/*
 * Keeps every item in one list sorted by order. add finds the insertion point by scanning back
 * from the end, so items of equal order stay in the order they were added. Group calls walk the
 * list and change each item whose group id matches, and removals drop every match.
 * performIdentifierAction links a click to the item's own listener through MenuItemImpl.invoke.
 * Sub menus and intent options throw UnsupportedOperationException, and shortcuts never match.
 */
package miuix.toolbar.internal.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/**
 * A menu of {@link MenuItemImpl}s, kept sorted by order; items of equal order keep the order in
 * which they were added.
 */
public class MenuBuilder implements Menu {
    /**
     * Resolves title resources for add, and through getContext also for MenuItemImpl's resource
     * titles and icons.
     */
    private final Context mContext;
    private final ArrayList<MenuItemImpl> mItems = new ArrayList<>();

    public MenuBuilder(Context context) {
        mContext = context;
    }

    Context getContext() {
        return mContext;
    }

    @Override
    public MenuItem add(CharSequence title) {
        // NONE is 0, so these items share group 0, id 0 and order 0, and each new one lands after
        // every item of order 0 and before any item of higher order.
        return add(NONE, NONE, NONE, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        return add(NONE, NONE, NONE, titleRes);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        MenuItemImpl item = new MenuItemImpl(this, groupId, itemId, order, title);
        // Steps back past each item of greater order. Example: with orders [0, 1, 1, 3], adding
        // order 1 starts at index 4, moves to 3 past the 3, stops at the 1 and gives [0, 1, 1,
        // new, 3]. Adding in rising order never moves the index.
        int index = mItems.size();
        while (index > 0 && mItems.get(index - 1).getOrder() > order) {
            index--;
        }
        mItems.add(index, item);
        return item;
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return add(groupId, itemId, order, mContext.getText(titleRes));
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        throw new UnsupportedOperationException("sub menus are not supported");
    }

    /**
     * The resource is resolved before the call throws, so a bad id fails first with the resource
     * lookup's own exception.
     */
    @Override
    public SubMenu addSubMenu(int titleRes) {
        return addSubMenu(mContext.getText(titleRes));
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        return addSubMenu(title);
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return addSubMenu(titleRes);
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller,
                                Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
        throw new UnsupportedOperationException("intent options are not supported");
    }

    @Override
    public void removeItem(int id) {
        // Ids need not be unique, so every item with this id goes, not just the first.
        mItems.removeIf(item -> item.getItemId() == id);
    }

    @Override
    public void removeGroup(int groupId) {
        mItems.removeIf(item -> item.getGroupId() == groupId);
    }

    @Override
    public void clear() {
        mItems.clear();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        for (MenuItemImpl item : mItems) {
            if (item.getGroupId() == group) {
                item.setCheckable(checkable);
            }
        }
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        for (MenuItemImpl item : mItems) {
            if (item.getGroupId() == group) {
                item.setVisible(visible);
            }
        }
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        for (MenuItemImpl item : mItems) {
            if (item.getGroupId() == group) {
                item.setEnabled(enabled);
            }
        }
    }

    /**
     * False for an empty menu; returns at the first visible item.
     */
    @Override
    public boolean hasVisibleItems() {
        for (MenuItemImpl item : mItems) {
            if (item.isVisible()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the first match in sorted order. Items added by title alone all have id 0, so
     * findItem(0) gives the lowest-order one.
     */
    @Override
    public MenuItem findItem(int id) {
        for (MenuItemImpl item : mItems) {
            if (item.getItemId() == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int size() {
        return mItems.size();
    }

    /**
     * Indexes the sorted list, not the order of the add calls; an index out of range throws
     * IndexOutOfBoundsException.
     */
    @Override
    public MenuItem getItem(int index) {
        return mItems.get(index);
    }

    @Override
    public void close() {
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        return false;
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Runs the click listener of the item with this id. False when there is no such item, or its
     * listener is missing or declines.
     */
    @Override
    public boolean performIdentifierAction(int id, int flags) {
        MenuItem item = findItem(id);
        // The cast holds because add is the only way items enter mItems, and it creates
        // MenuItemImpl. flags is not read.
        return item != null && ((MenuItemImpl) item).invoke();
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
    }
}
