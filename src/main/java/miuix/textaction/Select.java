/*
 * Adds a select item that selects the word at the cursor, but only when the view supports the
 * select feature and the menu does not already hold the item.
 */
package miuix.textaction;

import android.view.Menu;
import android.view.MenuItem;

public class Select extends TextAction {

    private static final int MENU_ITEM_SELECT = 0;

    @Override
    protected void onInvalidated() {
        super.onInvalidated();
        Menu menu = getMenu();
        boolean hasMenuItem = menu.findItem(miuix.select.R.id.select) != null;

        boolean isFeatureSupport = getActionView().isSupportFeature("select");

        if (isFeatureSupport && !hasMenuItem) {
            mMenuItem = menu.add(Menu.NONE, miuix.select.R.id.select, MENU_ITEM_SELECT, miuix.select.R.string.select)
                    .setAlphabeticShortcut('s')
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The listener returns the result of selectCurrentWord, so the menu
                            // treats the click as handled only when that call returns true.
                            return getActionView().selectCurrentWord();
                        }
                    });
            mMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }
}
