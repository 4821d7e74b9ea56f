/*
 * Robolectric tests for the Phrases text action. Tapping its menu item binds to the phrase app's
 * service, which shows its own pop and sends back the chosen phrase. When that service cannot be
 * bound, the action queries the phrase provider and shows a local list popup instead. setUp
 * attaches Phrases to an EditText holding "hello world" with the caret after "hello", and runs
 * AsyncTask work inline. PhraseService and PhraseProvider stand in for the phrase app. The
 * provider reads the static sPhrases list that each test fills.
 */
package miuix.textaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import miuix.toolbar.internal.menu.MenuBuilder;

@RunWith(RobolectricTestRunner.class)
public class PhrasesTest {
    private static final Rect CONTENT_RECT = new Rect(20, 100, 200, 130);
    /**
     * Static because Robolectric builds the provider instance itself, outside the test instance.
     * It must be cleared in setUp, since it outlives each test.
     */
    private static final List<String> sPhrases = new ArrayList<>();

    private Activity mActivity;
    private Application mApp;
    private EditText mEditText;
    private TestHosts.RecordingMode mMode;
    private Phrases mPhrases;
    private Menu mMenu;

    /**
     * The phrase app's provider, as the test registers it.
     */
    public static class PhraseProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // One "phrase" column, with one row per entry of sPhrases in list order.
            MatrixCursor cursor = new MatrixCursor(new String[] {"phrase"});
            for (String phrase : sPhrases) {
                cursor.addRow(new Object[] {phrase});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The phrase app's service, as the test registers it: it records each pop it is asked for.
     */
    private static final class PhraseService extends IPhraseInterface.Stub {
        /**
         * Remembers the arguments of the last showPhrasePop call, so the test can check the
         * geometry and drive the callback by hand.
         */
        IPhrasePopCallback mCallback;
        Rect mContentRect;
        Rect mWindowFrame;

        @Override
        public void showPhrasePop(IPhrasePopCallback callback, Rect contentRect, Rect windowFrame) {
            mCallback = callback;
            mContentRect = contentRect;
            mWindowFrame = windowFrame;
        }
    }

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mApp = mActivity.getApplication();
        mEditText = new EditText(mActivity);
        mEditText.setText("hello world");
        // Caret at 5, between "hello" and " world", where inserted phrases land.
        mEditText.setSelection(5);
        mActivity.setContentView(mEditText);
        mMode = new TestHosts.RecordingMode();
        mMenu = new MenuBuilder(mActivity);
        mPhrases = new Phrases();
        // The feature config switches the phrase feature on. The mode records finish and dismiss
        // calls.
        mPhrases.attach(mActivity, mApp, mMode, new TestHosts.EditTextSmartAction(mEditText, "{\"phrase\":1}"), mMenu);
        mPhrases.updateContentRect(CONTENT_RECT, CONTENT_RECT);
        mPhrases.invalidate();
        // Invalidating twice checks that a repeated invalidate does not add a second item; the
        // tests expect a menu size of 1.
        mPhrases.invalidate();
        // Registers the provider under the phrase app's authority, so the fallback query reaches
        // it.
        Robolectric.buildContentProvider(PhraseProvider.class).create("com.miui.phrase");
        // AsyncTasks run on the calling thread, so the provider query finishes before the main
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        sPhrases.clear();
    }

    @Test
    public void phraseServiceShowsItsPopAndInsertsSelectedPhrase() throws RemoteException {
        PhraseService service = new PhraseService();
        // In process, and through the Proxy of a binder that is not local.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
        // As on a device: unbinding does not report a disconnection.
        shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);
        // Pass one hands out the stub itself (local), pass two the forwarding binder (remote).
        // Both must behave the same.
        for (IBinder binder : new IBinder[] {service, remote}) {
            Intent intent = new Intent(Phrases.ACTION_PHRASE_SERVICE).setPackage(Phrases.PHRASE_PACKAGE_NAME);
            // Makes bindService for the phrase service intent connect to this pass's binder.
            shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(Phrases.PHRASE_PACKAGE_NAME, "PhraseService"), binder);
            assertEquals(1, mMenu.size());
            assertTrue(mMenu.performIdentifierAction(R.id.frequent_phrases, 0));
            // Idling delivers onServiceConnected, which is when Phrases calls showPhrasePop.
            idle(Duration.ZERO);
            assertEquals(CONTENT_RECT, service.mContentRect);
            Rect frame = new Rect();
            mEditText.getRootView().getWindowVisibleDisplayFrame(frame);
            // The window frame sent to the service must be the root view's visible display frame.
            assertEquals(frame, service.mWindowFrame);

            // Reset the caret, since the setText on the previous pass moved it.
            mEditText.setSelection(5);
            service.mCallback.onPhraseSelected(" there");
            idle(Duration.ZERO);
            // Trace: " there" is inserted at 5, giving "hello" + " there" + " world".
            assertEquals("hello there world", mEditText.getText().toString());
            mEditText.setText("hello world");

            assertEquals(1, shadowOf(mApp).getBoundServiceConnections().size());
            service.mCallback.onPopDismissed();
            // Dismissing the pop must unbind, leaving no connection bound for the next pass.
            assertTrue(shadowOf(mApp).getBoundServiceConnections().isEmpty());
        }
        // Each pass dismisses the mode once, so two passes give 2.
        assertEquals(2, mMode.mDismissed);
    }

    @Test
    public void withoutServiceLocalListInsertsTappedPhraseAndCloses() {
        sPhrases.addAll(List.of(" dear", " old"));
        PopupWindow window = showLocalList();
        ListView list = window.getContentView().findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // With two rows, the first background is at level 0 and the second at level 2.
        assertEquals(0, list.getChildAt(0).getBackground().getLevel());
        assertEquals(2, list.getChildAt(1).getBackground().getLevel());

        // Row 1 is " old", inserted at caret 5, giving "hello old world".
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("hello old world", mEditText.getText().toString());
        // The popup fades out, so it is checked only after a second of looper time.
        idle(Duration.ofSeconds(1));
        assertFalse(window.isShowing());
    }

    @Test
    public void localListButtonsOpenPhraseAppAndOutsideTouchFinishesMode() {
        sPhrases.add(" dear");
        // Each button must start an activity in the phrase app's package and close the list.
        for (int button : new int[] {R.id.edit_phrase, R.id.add_phrase}) {
            PopupWindow window = showLocalList();
            window.getContentView().findViewById(button).performClick();
            Intent started = shadowOf(mApp).getNextStartedActivity();
            assertEquals(Phrases.PHRASE_PACKAGE_NAME, started.getPackage());
            idle(Duration.ofSeconds(1));
            assertFalse(window.isShowing());
        }

        PopupWindow window = showLocalList();
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        window.getContentView().getRootView().dispatchTouchEvent(down);
        // A touch at (1, 1), outside the list content, finishes the text action mode once.
        assertEquals(1, mMode.mFinished);

        mPhrases.finish();
        idle(Duration.ofSeconds(1));
        // Finishing Phrases itself also closes an open list popup, after its fade.
        assertFalse(window.isShowing());
    }

    @Test
    public void emptyResultOpensAddPhraseAndPasswordFieldHidesButtons() {
        // With no phrases, no popup is shown and the add-phrase activity is started instead.
        assertNull(showLocalList());
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(com.miui.phrase.query.Phrases.Utils.getAddPhraseIntent().getAction(), started.getAction());
        // The host passed in attach is the Application, so the start needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        sPhrases.add(" dear");
        mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        View list = showLocalList().getContentView();
        assertEquals(1, ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount());
        assertEquals(View.GONE, list.findViewById(R.id.edit_phrase).getVisibility());
        // For a password field the list still shows, but both buttons that open the phrase app are
        // hidden.
        assertEquals(View.GONE, list.findViewById(R.id.add_phrase).getVisibility());
    }

    private PopupWindow showLocalList() {
        // Makes binding to the phrase service action fail, which forces the local-list fallback.
        shadowOf(mApp).declareActionUnbindable(Phrases.ACTION_PHRASE_SERVICE);
        mMenu.performIdentifierAction(R.id.frequent_phrases, 0);
        // Idling with zero duration runs only the tasks already queued: the failed bind and the
        // provider query.
        idle(Duration.ZERO);
        return shadowOf(mApp).getLatestPopupWindow();
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
