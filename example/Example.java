// One short example of the library used as a caller uses it, with Robolectric as its host:
// mvn -q -Pexample test
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.Selection;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import miuix.floatingtoolbar.CommonSmartActionView;
import miuix.textaction.AiRecognition;
import miuix.textaction.Phrases;
import miuix.textaction.Query;
import miuix.textaction.Select;
import miuix.textaction.TextAction;
import miuix.textaction.TextActionMode;
import miuix.toolbar.internal.FloatingToolbar;
import miuix.toolbar.internal.menu.MenuBuilder;

/**
 * Runs on the JVM under Robolectric, which simulates the activity, the package manager, popup
 * windows and the main looper. shadowOf exposes those for setup and inspection.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** The caller's edit view, exposed as a SmartAction. */
    static class EditorSmartAction extends CommonSmartActionView {
        /**
         * The only source of text and selection. Every override below reads or writes it live, so
         * the smart action always reflects the editor's current state.
         */
        private final EditText mEditText;

        EditorSmartAction(EditText editText) {
            // mEditText is assigned only after super returns. An override called from within the
            // superclass constructor would see it as null.
            super(editText, "{\"query\":1,\"select\":1,\"phrase\":1}");
            mEditText = editText;
        }

        /**
         * Example: after setSelection(9, 17) on the sample text this gives "toolbars". With a
         * collapsed caret, start equals end and the result is empty.
         */
        public String getSelectData() {
            return mEditText.getText().subSequence(mEditText.getSelectionStart(), mEditText.getSelectionEnd()).toString();
        }

        public String getContextData() {
            return mEditText.getText().toString();
        }

        /**
         * Replaces the selected text. With a collapsed caret it inserts at the caret.
         */
        public void insertContentToView(String text) {
            mEditText.getText().replace(mEditText.getSelectionStart(), mEditText.getSelectionEnd(), text);
        }

        public boolean selectAllText() {
            mEditText.selectAll();
            return true;
        }

        public boolean isPasswordInputType() {
            return false;
        }

        /**
         * Grows outward from the selection start over letters only, so digits, spaces and
         * punctuation stop it. Example: caret at 20 in the sample moves start back to 18 and end
         * forward to 24, selecting "follow". On a non-letter, start equals end and the selection
         * collapses, yet it still returns true.
         */
        public boolean selectCurrentWord() {
            CharSequence text = mEditText.getText();
            int start = mEditText.getSelectionStart();
            int end = start;
            while (start > 0 && Character.isLetter(text.charAt(start - 1))) start--;
            while (end < text.length() && Character.isLetter(text.charAt(end))) end++;
            Selection.setSelection(mEditText.getText(), start, end);
            return true;
        }

        /**
         * These three overrides do nothing; the example keeps no extra state to update or clear.
         */
        public void isSmartAction() {
        }

        public void update() {
        }

        public void clearState() {
        }
    }

    @Test
    public void run() {
        // setup() takes the activity through create, start and resume, so it can host views and
        // popups.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered before any action is attached, so package and intent lookups made from then
        // on can find these entries.
        registerHosts(activity);
        EditText editText = new EditText(activity);
        editText.setText("Floating toolbars follow the selection");
        // Selects "toolbars", characters 9 to 17 of the sample text.
        editText.setSelection(9, 17);
        activity.setContentView(editText);
        idle();

        // The platform action mode only supplies finish(). Its callback accepts every step, and
        // the items shown come from the library's own MenuBuilder below.
        ActionMode actionMode = editText.startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) { }
        }, ActionMode.TYPE_FLOATING);
        MenuBuilder menu = new MenuBuilder(activity);
        FloatingToolbar toolbar = new FloatingToolbar(activity, actionMode, editText);
        // finish ends the platform mode and dismiss hides the library toolbar. Both lambdas
        // capture locals, so actionMode and toolbar must exist before this.
        TextActionMode textActionMode = new TextActionMode() {
            public void finish() { actionMode.finish(); }
            public void dismiss() { toolbar.dismiss(); }
        };
        EditorSmartAction smartAction = new EditorSmartAction(editText);
        // Every action gets the same activity, mode, smart action and menu, so they all add to one
        // menu. invalidate runs right after each attach.
        for (TextAction action : new TextAction[] {new Query(), new Select(), new Phrases(), new AiRecognition()}) {
            action.attach(activity, activity, textActionMode, smartAction, menu);
            action.invalidate();
        }
        // Routes a toolbar click to the item's own listener through MenuBuilder, so an item
        // without a listener does nothing.
        toolbar.setMenu(menu, item -> menu.performIdentifierAction(item.getItemId(), 0));
        // A fixed rect stands in for the measured selection bounds that the toolbar places itself
        // beside.
        toolbar.setContentRect(new Rect(60, 200, 180, 230));
        toolbar.show();
        idle();

        // The toolbar's popup is the latest one the shadow application recorded.
        View popup = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        List<View> buttons = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        collect(popup, buttons, titles);
        System.out.println("Toolbar shows: " + String.join(", ", titles));

        tap(buttons, miuix.query.R.id.query);
        // Reads the intent the tap started; its action and SearchManager.QUERY extra are printed.
        Intent search = shadowOf(activity).getNextStartedActivity();
        System.out.println("Search tapped: started " + search.getAction()
                + " for \"" + search.getStringExtra(SearchManager.QUERY) + "\"");

        // Collapses the selection to a caret inside "follow". The toolbar is then shown again and
        // the looper drained before the buttons are collected again.
        editText.setSelection(20);
        toolbar.show();
        idle();
        buttons.clear();
        // Searches the popup view found earlier, so it relies on the toolbar reusing that view
        // across show() calls.
        collect(popup, buttons, new ArrayList<>());
        tap(buttons, miuix.select.R.id.select);
        // Prints whatever getSelectData returns after the tap.
        System.out.println("Select tapped: selection is now \"" + smartAction.getSelectData() + "\"");
    }

    /** The hosts the actions look for: a web-search activity and the notes app. */
    private static void registerHosts(Activity activity) {
        // A resolvable activity for ACTION_WEB_SEARCH, so the search intent finds a target.
        ResolveInfo search = new ResolveInfo();
        search.activityInfo = new ActivityInfo();
        search.activityInfo.packageName = "com.example.search";
        search.activityInfo.name = "com.example.search.SearchActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_WEB_SEARCH), search);

        // Installs a package with version code 1100 and an int metadata entry that refers to a
        // platform array resource.
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.miui.notes";
        notes.setLongVersionCode(1100);
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.metaData = new Bundle();
        notes.applicationInfo.metaData.putInt("ai_text_widget_device_blacklist", android.R.array.phoneTypes);
        shadowOf(activity.getPackageManager()).installPackage(notes);
        // Maps that package to the activity's resources, so resource lookups against the package
        // resolve here.
        ShadowPackageManager.resources.put(notes.packageName, activity.getResources());
        // Marks the device as provisioned in Settings.Secure.
        Settings.Secure.putInt(activity.getContentResolver(), "device_provisioned", 1);
    }

    /** Main-panel buttons carry their item as tag; overflow rows are the list's items. */
    private static void collect(View view, List<View> buttons, List<String> titles) {
        // Tagged views are taken as buttons and not descended into. ListView is tested before
        // ViewGroup because it is one; its rows only add titles, so overflow items cannot be
        // tapped.
        if (view.getTag() instanceof MenuItem) {
            buttons.add(view);
            titles.add(((MenuItem) view.getTag()).getTitle().toString());
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle() + " (overflow)");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), buttons, titles);
            }
        }
    }

    /**
     * Clicks every collected button whose item id matches; with no match nothing happens. The cast
     * holds because collect adds only views tagged with a MenuItem.
     */
    private static void tap(List<View> buttons, int itemId) {
        for (View button : buttons) {
            if (((MenuItem) button.getTag()).getItemId() == itemId) {
                button.performClick();
            }
        }
    }

    /**
     * Runs the tasks already queued on the main looper, so work posted by the previous step
     * finishes before the next one.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
