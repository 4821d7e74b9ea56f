/*
 * Adds a query menu item that sends the selected text to a web search activity. The item is added
 * once, and only when the view supports the query feature, the menu has no ai_recognition item,
 * and some activity handles ACTION_WEB_SEARCH. A click dismisses the action mode and starts the
 * search from the host context.
 */
package miuix.textaction;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuItem;

import miuix.smartaction.SmartAction;

public class Query extends TextAction {

    private static final int MENU_ITEM_QUERY = 0;

    @Override
    protected void onInvalidated() {
        final SmartAction textView = getActionView();
        Menu menu = getMenu();

        boolean isFeatureSupport = textView.isSupportFeature("query");
        boolean hasMenuItem = menu.findItem(miuix.query.R.id.query) != null;

        boolean aiRecognition = menu.findItem(miuix.query.R.id.ai_recognition) != null;
        // Because && short-circuits, the package lookup runs only when the other checks pass.
        if (!aiRecognition && isFeatureSupport && !hasMenuItem && hasResolveActivity()) {
            mMenuItem = menu.add(Menu.NONE, miuix.query.R.id.query, MENU_ITEM_QUERY, miuix.query.R.string.query)
                    .setIcon(miuix.query.R.drawable.text_mode_icon_search)
                    .setAlphabeticShortcut('q')
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            getActionMode().dismiss();
                            String queryContent = textView.getSelectData();
                            startActivityFromContext(getHostContext(), obtainIntent(queryContent));
                            return true;
                        }
                    });
            mMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    private boolean hasResolveActivity() {
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        PackageManager packageManager = getHostContext().getPackageManager();
        return intent.resolveActivity(packageManager) != null;
    }

    private Intent obtainIntent(String queryContent) {
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        // The selected text travels as the SearchManager.QUERY extra.
        intent.putExtra(SearchManager.QUERY, queryContent);
        return intent;
    }

    private void startActivityFromContext(Context context, Intent intent) {
        // Starting an activity from a context that is not an Activity requires NEW_TASK; an
        // Activity context starts it in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
