package miuix.toolbar.compat;

import android.view.MenuItem;

import miuix.toolbar.internal.menu.MenuItemImpl;

/**
 * Reads an item's show-as-action flags. Items that are not a MenuItemImpl have no flags to read.
 */
public class MenuItemCompat {

    /**
     * True when the item must always be shown as a button.
     */
    public static boolean requiresActionButton(MenuItem menuItem) {
        return (getShowAsAction(menuItem) & MenuItem.SHOW_AS_ACTION_ALWAYS)
                == MenuItem.SHOW_AS_ACTION_ALWAYS;
    }

    /**
     * True when the item asks for neither a permanent button nor a button when there is room.
     */
    public static boolean requiresOverflow(MenuItem menuItem) {
        return (getShowAsAction(menuItem)
                & (MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_IF_ROOM)) == 0;
    }

    private static int getShowAsAction(MenuItem menuItem) {
        return menuItem instanceof MenuItemImpl ? ((MenuItemImpl) menuItem).getShowAsAction() : 0;
    }
}
