package miuix.toolbar.internal;

import android.graphics.Rect;
import android.view.Menu;
import android.view.MenuItem;

/**
 * A toolbar that shows a menu next to a content rect.
 */
public interface Toolbar {

    void setMenu(Menu menu, MenuItem.OnMenuItemClickListener onMenuItemClickListener);

    void setContentRect(Rect rect);

    void show();

    void hide();

    void dismiss();
}
