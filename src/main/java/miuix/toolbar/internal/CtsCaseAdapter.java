package miuix.toolbar.internal;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Marks the toolbar's views the way the platform's own floating toolbar marks them, so that
 * compatibility tests written against the platform toolbar find them.
 */
class CtsCaseAdapter {
    /**
     * The tag the platform toolbar gives its content container.
     */
    static final String FLOATING_TOOLBAR_TAG = "floating_toolbar";

    static void adaptCtsTextClassifierTestCases(ViewGroup contentContainer) {
        contentContainer.setTag(FLOATING_TOOLBAR_TAG);
    }

    /**
     * Newer tests look the container up by the platform's resource name.
     */
    static void adaptCtsTextClassifierTestCasesForU(ViewGroup contentContainer) {
        setPlatformId(contentContainer, "floating_popup_container");
    }

    /**
     * Gives the item text the platform's id; its tag stays, as the toolbar finds it by tag.
     */
    static void adaptAutofillManuallyOneDatasetCasesForMenuItemText(View menuItemText) {
        setPlatformId(menuItemText, "floating_toolbar_menu_item_text");
    }

    static void adaptAutofillManuallyOneDatasetCasesForOverflow(ImageView overflowButton) {
        setPlatformId(overflowButton, "overflow");
    }

    /**
     * Leaves the view as it is when it is null or the platform has no id of that name.
     */
    private static void setPlatformId(View view, String name) {
        if (view == null) {
            return;
        }
        int id = view.getResources().getIdentifier(name, "id", "android");
        if (id != 0) {
            view.setId(id);
        }
    }
}
