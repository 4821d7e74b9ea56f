/*
 * Holds one item's state. Most setters store their value and return this for chaining, and the
 * getters hand it back; nothing tells the owning menu about a change. The menu reference is used
 * only to reach its context for resource titles and icons. invoke lets
 * MenuBuilder.performIdentifierAction run the click listener. The show-as-action flags are read by
 * MenuItemCompat, and the show-only-icon flag is kept apart from them. Sub menus and action-view
 * expansion are not supported: those methods return false or null.
 */
package miuix.toolbar.internal.menu;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * An item of a {@link MenuBuilder}. Besides the MenuItem state it keeps whether the floating
 * toolbar shows it as an icon alone.
 */
public class MenuItemImpl implements MenuItem {
    /**
     * Used only through getContext, to resolve resource titles and icons.
     */
    private final MenuBuilder mMenu;
    private final int mGroup;
    private final int mId;
    /**
     * Final, because MenuBuilder places the item by this value once, at add time, and never sorts
     * again.
     */
    private final int mOrder;
    private CharSequence mTitle;
    private CharSequence mTitleCondensed;
    private Drawable mIcon;
    private Intent mIntent;
    private char mNumericShortcut;
    private char mAlphabeticShortcut;
    private boolean mCheckable;
    private boolean mChecked;
    /**
     * Items start visible and enabled; every other flag starts false, zero or null.
     */
    private boolean mVisible = true;
    private boolean mEnabled = true;
    /**
     * A bit set of MenuItem.SHOW_AS_ACTION_* values. The default 0 makes
     * MenuItemCompat.requiresOverflow true and requiresActionButton false.
     */
    private int mShowAsAction;
    private boolean mShowOnlyIcon;
    private View mActionView;
    private ActionProvider mActionProvider;
    private OnMenuItemClickListener mClickListener;

    MenuItemImpl(MenuBuilder menu, int group, int id, int order, CharSequence title) {
        mMenu = menu;
        mGroup = group;
        mId = id;
        mOrder = order;
        mTitle = title;
    }

    /**
     * Runs the item's own click listener. False when it has none or the listener declines.
     */
    boolean invoke() {
        // Runs only the listener set on this item. The menu-wide listener given to the toolbar
        // reaches it through MenuBuilder.performIdentifierAction.
        return mClickListener != null && mClickListener.onMenuItemClick(this);
    }

    public void setShowOnlyIcon(boolean showOnlyIcon) {
        mShowOnlyIcon = showOnlyIcon;
    }

    public boolean isShowOnlyIcon() {
        return mShowOnlyIcon;
    }

    public int getShowAsAction() {
        return mShowAsAction;
    }

    @Override
    public int getItemId() {
        return mId;
    }

    @Override
    public int getGroupId() {
        return mGroup;
    }

    @Override
    public int getOrder() {
        return mOrder;
    }

    @Override
    public MenuItem setTitle(CharSequence title) {
        mTitle = title;
        return this;
    }

    @Override
    public MenuItem setTitle(int title) {
        // The id is resolved at once through the menu's context, so a missing resource throws
        // here, not when the title is shown.
        return setTitle(mMenu.getContext().getText(title));
    }

    @Override
    public CharSequence getTitle() {
        return mTitle;
    }

    @Override
    public MenuItem setTitleCondensed(CharSequence title) {
        mTitleCondensed = title;
        return this;
    }

    @Override
    public CharSequence getTitleCondensed() {
        // Falls back to the full title. Example: with title "Search" and no condensed title set,
        // this returns "Search".
        return mTitleCondensed != null ? mTitleCondensed : mTitle;
    }

    @Override
    public MenuItem setIcon(Drawable icon) {
        mIcon = icon;
        return this;
    }

    @Override
    public MenuItem setIcon(int iconRes) {
        // Id 0 clears the icon instead of looking up a resource.
        return setIcon(iconRes == 0 ? null : mMenu.getContext().getDrawable(iconRes));
    }

    @Override
    public Drawable getIcon() {
        return mIcon;
    }

    @Override
    public MenuItem setIntent(Intent intent) {
        mIntent = intent;
        return this;
    }

    @Override
    public Intent getIntent() {
        return mIntent;
    }

    /**
     * The characters are only stored. MenuBuilder's performShortcut and isShortcutKey always
     * return false, so they never fire an item.
     */
    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar) {
        mNumericShortcut = numericChar;
        mAlphabeticShortcut = alphaChar;
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar) {
        mNumericShortcut = numericChar;
        return this;
    }

    @Override
    public char getNumericShortcut() {
        return mNumericShortcut;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar) {
        mAlphabeticShortcut = alphaChar;
        return this;
    }

    @Override
    public char getAlphabeticShortcut() {
        return mAlphabeticShortcut;
    }

    @Override
    public MenuItem setCheckable(boolean checkable) {
        mCheckable = checkable;
        return this;
    }

    @Override
    public boolean isCheckable() {
        return mCheckable;
    }

    /**
     * Does not look at mCheckable, and nothing unchecks other items of the group.
     */
    @Override
    public MenuItem setChecked(boolean checked) {
        mChecked = checked;
        return this;
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    /**
     * Does not reorder or remove the item. MenuBuilder.hasVisibleItems reads this flag.
     */
    @Override
    public MenuItem setVisible(boolean visible) {
        mVisible = visible;
        return this;
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public MenuItem setEnabled(boolean enabled) {
        mEnabled = enabled;
        return this;
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public boolean hasSubMenu() {
        return false;
    }

    @Override
    public SubMenu getSubMenu() {
        return null;
    }

    @Override
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
        mClickListener = menuItemClickListener;
        return this;
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo() {
        return null;
    }

    /**
     * Stores the raw value unchecked; setShowAsActionFlags stores the same value and returns this.
     */
    @Override
    public void setShowAsAction(int actionEnum) {
        mShowAsAction = actionEnum;
    }

    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        setShowAsAction(actionEnum);
        return this;
    }

    @Override
    public MenuItem setActionView(View view) {
        mActionView = view;
        return this;
    }

    /**
     * The resource id is ignored and mActionView keeps its value.
     */
    @Override
    public MenuItem setActionView(int resId) {
        return this;
    }

    @Override
    public View getActionView() {
        return mActionView;
    }

    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
        mActionProvider = actionProvider;
        return this;
    }

    @Override
    public ActionProvider getActionProvider() {
        return mActionProvider;
    }

    /**
     * Expansion is never carried out. collapseActionView and isActionViewExpanded likewise always
     * return false.
     */
    @Override
    public boolean expandActionView() {
        return false;
    }

    @Override
    public boolean collapseActionView() {
        return false;
    }

    @Override
    public boolean isActionViewExpanded() {
        return false;
    }

    /**
     * The listener is not stored, so it is never called.
     */
    @Override
    public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
        return this;
    }
}
