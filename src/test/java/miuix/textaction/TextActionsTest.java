/*
 * Robolectric tests for three text actions: Query, Select and AiRecognition. Each test attaches an
 * action to a fresh MenuBuilder through attach, invalidates it, and checks whether a menu item
 * appears and what performing it does. The feature config string given to EditTextSmartAction
 * decides which features are switched on. The package manager shadow is used to register a
 * web-search handler and to install the notes package with a given version and a device blacklist.
 */
package miuix.textaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;

import miuix.smartaction.SmartAction;
import miuix.toolbar.internal.menu.MenuBuilder;

@RunWith(RobolectricTestRunner.class)
public class TextActionsTest {
    /**
     * Package name of the notes app that AiRecognition depends on.
     */
    private static final String NOTES = "com.miui.notes";

    private Activity mActivity;
    private Application mApp;
    private EditText mEditText;
    private TestHosts.RecordingMode mMode;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mApp = mActivity.getApplication();
        mEditText = new EditText(mActivity);
        mEditText.setText("hello brave world");
        // Selects "brave", characters 6 to 11 of "hello brave world".
        mEditText.setSelection(6, 11);
        mActivity.setContentView(mEditText);
        mMode = new TestHosts.RecordingMode();
    }

    @Test
    public void queryAddsOneSearchItemThatStartsWebSearchWithSelection() {
        registerWebSearch();
        // The Application is the host, and two invalidations must still leave a single item.
        Menu menu = attach(new Query(), mApp, smartAction("{\"query\":1}"), 2);
        assertEquals(1, menu.size());
        assertNotNull(menu.findItem(R.id.query).getIcon());

        assertTrue(menu.performIdentifierAction(R.id.query, 0));
        // Performing the item dismisses the mode once.
        assertEquals(1, mMode.mDismissed);
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, started.getAction());
        assertEquals("brave", started.getStringExtra(SearchManager.QUERY));
        // Started from the Application, the web search needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With the Activity as host the search starts from the activity, so its shadow holds the
        // intent and the flag is absent.
        menu = attach(new Query(), mActivity, smartAction("{\"query\":1}"), 1);
        menu.performIdentifierAction(R.id.query, 0);
        started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void queryAddsNothingWithoutHandlerFeatureOrBesideAi() {
        // No activity resolves ACTION_WEB_SEARCH yet, so no item is added.
        assertEquals(0, attach(new Query(), mApp, smartAction("{\"query\":1}"), 1).size());
        registerWebSearch();
        assertEquals(0, attach(new Query(), mApp, smartAction("{\"select\":1}"), 1).size());
        // A feature set to 0 counts as off, the same as an absent one.
        assertEquals(0, attach(new Query(), mApp, smartAction("{\"query\":0}"), 1).size());

        MenuBuilder menu = new MenuBuilder(mActivity);
        menu.add(Menu.NONE, R.id.ai_recognition, 0, "AI");
        Query query = new Query();
        query.attach(mActivity, mApp, mMode, smartAction("{\"query\":1}"), menu);
        query.invalidate();
        // When an AI recognition item is already in the menu, Query leaves its own item out.
        assertNull(menu.findItem(R.id.query));
    }

    @Test
    public void selectItemSelectsCurrentWord() {
        // The caret sits inside "world", at 14.
        mEditText.setSelection(14);
        Menu menu = attach(new Select(), mApp, smartAction("{\"select\":1}"), 2);
        assertEquals(1, menu.size());

        assertTrue(menu.performIdentifierAction(R.id.select, 0));
        assertEquals(12, mEditText.getSelectionStart());
        // Trace: the word around 14 runs from 12 to 17, "world".
        assertEquals(17, mEditText.getSelectionEnd());
        assertEquals(0, attach(new Select(), mApp, smartAction("{\"query\":1}"), 1).size());
    }

    @Test
    public void unparsableFeatureConfigReadsAsNoFeature() {
        SmartAction smartAction = smartAction("{select:");
        // Malformed JSON reads as no feature at all rather than throwing.
        assertFalse(smartAction.isSupportFeature(SmartAction.Feature.SELECT));
        assertEquals(0, attach(new Select(), mApp, smartAction, 1).size());
    }

    @Test
    public void aiItemStartsNotesServiceWithSelectionAndGeometry() {
        // Version 1100 is the lowest accepted; 1099 fails below. The platform's phoneTypes array
        // serves as the device blacklist resource.
        installNotes(1100, android.R.array.phoneTypes);
        Menu menu = attach(new AiRecognition(), mApp, smartAction("{}"), 2);
        assertEquals(1, menu.size());
        MenuItem item = menu.findItem(R.id.ai_recognition);
        assertEquals("AI", item.getTitle());
        assertNotNull(item.getIcon());

        assertTrue(menu.performIdentifierAction(R.id.ai_recognition, 0));
        assertEquals(1, mMode.mDismissed);
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(new ComponentName(NOTES, "com.miui.notes.ai.AiTextWidgetService"),
                service.getComponent());
        assertEquals("brave", service.getStringExtra("selectedText"));
        // Also sent: the host's package name, the right edge of the view and the activity's task
        // id.
        assertEquals(mApp.getPackageName(), service.getStringExtra("packageName"));
        assertEquals(mEditText.getRight(), service.getIntExtra("originalViewRight", -1));
        assertEquals(mActivity.getTaskId(), service.getIntExtra("taskId", -1));

        // A host that reports the notes package itself gets a different service component.
        Context notesHost = new ContextWrapper(mApp) {
            @Override
            public String getPackageName() {
                return NOTES;
            }
        };
        attach(new AiRecognition(), notesHost, smartAction("{}"), 1)
                .performIdentifierAction(R.id.ai_recognition, 0);
        assertEquals(new ComponentName(NOTES, "com.miui.notes.ai.NoteAiTextWidgetService"),
                shadowOf(mApp).getNextStartedService().getComponent());
    }

    @Test
    public void aiItemIsLeftOutWhereNotSupported() {
        assertEquals("notes app missing", 0, aiItems(smartAction("{}")));
        installNotes(1099, android.R.array.phoneTypes);
        assertEquals("notes app too old", 0, aiItems(smartAction("{}")));
        installNotes(1100, android.R.array.phoneTypes);
        assertEquals(1, aiItems(smartAction("{}")));

        PlainViewSmartAction plainView = new PlainViewSmartAction(new View(mActivity));
        // The view is not a TextView and this smart action declares nothing, so no item is added.
        assertEquals("neither a TextView nor a smart action", 0, aiItems(plainView));

        ShadowBuild.setDevice("Mobile");
        // The device name is one of the entries of the blacklist array, so the item is left out.
        assertEquals("device on the blacklist", 0, aiItems(smartAction("{}")));
        Settings.Global.putInt(mApp.getContentResolver(), "LLMAIWriting", 1);
        // The global LLMAIWriting setting set to 1 brings the item back even on a blacklisted
        // device.
        assertEquals(1, aiItems(smartAction("{}")));

        // If an AI or classify item is already present, no second item is added and the size stays
        // 1.
        for (int present : new int[] {R.id.ai_recognition, R.id.classify}) {
            MenuBuilder menu = new MenuBuilder(mActivity);
            menu.add(Menu.NONE, present, 0, "present");
            AiRecognition ai = new AiRecognition();
            ai.attach(mActivity, mApp, mMode, smartAction("{}"), menu);
            ai.invalidate();
            assertEquals(1, menu.size());
        }

        ShadowSystemProperties.override("ro.miui.build.region", "ru");
        // The build region property set to "ru" suppresses the item.
        assertEquals("ru region", 0, aiItems(smartAction("{}")));
    }

    private int aiItems(SmartAction smartAction) {
        return attach(new AiRecognition(), mApp, smartAction, 1).size();
    }

    /**
     * invalidations is how many times invalidate runs. The menu always belongs to the activity,
     * while host varies.
     */
    private Menu attach(TextAction action, Context host, SmartAction smartAction, int invalidations) {
        MenuBuilder menu = new MenuBuilder(mActivity);
        action.attach(mActivity, host, mMode, smartAction, menu);
        for (int i = 0; i < invalidations; i++) {
            action.invalidate();
        }
        return menu;
    }

    private SmartAction smartAction(String featureConfig) {
        return new TestHosts.EditTextSmartAction(mEditText, featureConfig);
    }

    private void registerWebSearch() {
        // A resolvable activity, so a web-search intent has a handler.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.search";
        info.activityInfo.name = "com.example.search.SearchActivity";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_WEB_SEARCH), info);
    }

    private void installNotes(long versionCode, int blacklist) {
        PackageInfo info = new PackageInfo();
        info.packageName = NOTES;
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = NOTES;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("ai_text_widget_device_blacklist", blacklist);
        shadowOf(mApp.getPackageManager()).installPackage(info);
        // Lets the notes package's resources, where the blacklist array id is looked up, resolve
        // to the app's own resources.
        ShadowPackageManager.resources.put(NOTES, mApp.getResources());
    }

    /**
     * A smart action over a view that is no TextView and declares no isSmartAction.
     */
    private static final class PlainViewSmartAction extends miuix.floatingtoolbar.CommonSmartActionView {
        PlainViewSmartAction(View view) {
            super(view, "{}");
        }

        @Override public String getSelectData() { return ""; }
        @Override public String getContextData() { return ""; }
        @Override public void insertContentToView(String text) { }
        @Override public boolean selectAllText() { return false; }
        @Override public boolean isPasswordInputType() { return false; }
        @Override public boolean selectCurrentWord() { return false; }
        @Override public void isSmartAction() { }
        @Override public void update() { }
        @Override public void clearState() { }
    }
}
