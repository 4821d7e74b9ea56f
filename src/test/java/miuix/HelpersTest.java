/*
 * Robolectric tests for five small helpers: how WrapperHelper installs a layout factory or
 * hierarchy listener, how SmartActionHelper checks for the editor package, how menu titles map to
 * text-assist categories, which menu ids count as miuix-added, and how IPhrasePopCallback
 * round-trips through a binder. Each test gets a fresh Activity from setUp. Callbacks append
 * labelled strings to mEvents, so one list assertion checks both which callbacks ran and in what
 * order. JUnit makes a new instance for each test, so mEvents starts empty every time.
 */
package miuix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import miuix.responsive.wrapper.Factory2Wrapper;
import miuix.responsive.wrapper.OnHierarchyChangeListenerWrapper;
import miuix.responsive.wrapper.WrapperHelper;
import miuix.smartaction.SmartActionHelper;
import miuix.textaction.GoogleTextAssistAction;
import miuix.textaction.GoogleTextClassifierHelper;
import miuix.textaction.IPhrasePopCallback;
import miuix.textaction.MiuixMenusHelper;
import miuix.textaction.R;
import miuix.toolbar.internal.menu.MenuBuilder;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private Activity mActivity;
    /**
     * Ordered log of every callback the test doubles receive. One assertEquals on it checks both
     * presence and order.
     */
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it serves as a live
        // context with a package manager.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Records each name it is asked for under its own label and creates nothing.
     */
    private LayoutInflater.Factory2 factory(String label) {
        // Returning null means this factory builds nothing, so a caller that chains factories goes
        // on to the next one.
        return new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                mEvents.add(label + ":" + name);
                return null;
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                // The two-argument form delegates with a null parent, so both entry points log the
                // same "label:name" entry.
                return onCreateView(null, name, context, attrs);
            }
        };
    }

    @Test
    public void setFactory2InstallsOrChainsBehindWrapper() {
        // cloneInContext gives an inflater with no factory yet. LayoutInflater allows setFactory2
        // only once per instance, so each case needs its own clone.
        LayoutInflater fresh = LayoutInflater.from(mActivity).cloneInContext(mActivity);
        LayoutInflater.Factory2 plain = factory("plain");
        WrapperHelper.setFactory2(fresh, plain);
        // With no factory installed yet, the helper sets the given factory directly instead of
        // wrapping it.
        assertSame(plain, fresh.getFactory2());

        LayoutInflater inflater = LayoutInflater.from(mActivity).cloneInContext(mActivity);
        // The existing plain factory must be in place before the wrapper arrives, so the helper
        // has something to chain behind it.
        inflater.setFactory2(factory("old"));
        Factory2Wrapper wrapper = new Factory2Wrapper() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                // The wrapper builds "Own" itself and hands every other name to super, which the
                // test expects to reach the factory chained behind it.
                return "Own".equals(name) ? new View(context) : super.onCreateView(parent, name, context, attrs);
            }
        };
        WrapperHelper.setFactory2(inflater, wrapper);
        // A wrapper takes the front slot while the earlier factory is kept behind it, as the
        // "old:Skipped" entry shows.
        assertSame(wrapper, inflater.getFactory2());
        assertTrue(inflater.getFactory2().onCreateView(null, "Own", mActivity, null) != null);
        // The wrapper does not handle "Skipped", so it falls through and logs "old:Skipped".
        inflater.getFactory2().onCreateView(null, "Skipped", mActivity, null);

        WrapperHelper.setFactory2(inflater, factory("new"));
        // Once a wrapper is installed, later calls leave it in front and put the new factory
        // behind it.
        assertSame(wrapper, inflater.getFactory2());
        inflater.getFactory2().onCreateView(null, "Skipped", mActivity, null);
        // Trace: the first "Skipped" reached old; after the second setFactory2 only new logs. So
        // the new factory replaced old behind the wrapper rather than being stacked on it.
        assertEquals(List.of("old:Skipped", "new:Skipped"), mEvents);
    }

    @Test
    public void setOnHierarchyChangeListenerGoesInsideWrapperElseReplaces() {
        ViewGroup.OnHierarchyChangeListener inner = new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                mEvents.add("inner+");
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                mEvents.add("inner-");
            }
        };
        FrameLayout group = new FrameLayout(mActivity);
        // The wrapper overrides only onChildViewAdded and calls super. Its remove callback is
        // inherited, and the test expects both to forward to the inner listener.
        group.setOnHierarchyChangeListener(new OnHierarchyChangeListenerWrapper() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                mEvents.add("wrapper+");
                super.onChildViewAdded(parent, child);
            }
        });
        // The group already holds a wrapper, so the helper places inner inside it instead of
        // replacing it.
        WrapperHelper.setOnHierarchyChangeListener(group, inner);
        View child = new View(mActivity);
        group.addView(child);
        group.removeView(child);
        // Add runs the wrapper's override and then inner; remove goes straight through the
        // inherited forwarding to inner.
        assertEquals(List.of("wrapper+", "inner+", "inner-"), mEvents);

        mEvents.clear();
        FrameLayout plainGroup = new FrameLayout(mActivity);
        plainGroup.setOnHierarchyChangeListener(inner);
        // The existing listener is not a wrapper, so the new one replaces it outright and inner is
        // dropped.
        WrapperHelper.setOnHierarchyChangeListener(plainGroup, new OnHierarchyChangeListenerWrapper() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                mEvents.add("replacement+");
            }
        });
        plainGroup.addView(new View(mActivity));
        // Only "replacement+" is logged, which shows inner no longer hears about the child.
        assertEquals(List.of("replacement+"), mEvents);
        // A null group must be accepted without throwing; an exception here would fail the test.
        WrapperHelper.setOnHierarchyChangeListener(null, inner);
    }

    @Test
    public void smartActionNeedsSystemEditorPackageThatAcceptsView() {
        EditText editText = new EditText(mActivity);
        // No editor package is installed yet, so support is reported false.
        assertFalse("editor missing", SmartActionHelper.isSupportSmartAction(mActivity, editText));

        PackageInfo editor = new PackageInfo();
        editor.packageName = "com.miuix.editor";
        editor.applicationInfo = new ApplicationInfo();
        editor.applicationInfo.packageName = editor.packageName;
        // installPackage registers the package without FLAG_SYSTEM. Being present alone is not
        // enough.
        shadowOf(mActivity.getPackageManager()).installPackage(editor);
        assertFalse("not a system app", SmartActionHelper.isSupportSmartAction(mActivity, editText));

        editor.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        // Installing the same package name again replaces the earlier entry, now with the system
        // flag set.
        shadowOf(mActivity.getPackageManager()).installPackage(editor);
        assertTrue(SmartActionHelper.isSupportSmartAction(mActivity, editText));
        // The same conditions with a plain View give false, so the view type is part of the check
        // as well.
        assertFalse(SmartActionHelper.isSupportSmartAction(mActivity, new View(mActivity)));
    }

    @Test
    public void textAssistTitlesMapToCategoriesAndMiuixIdsAreKnown() {
        // The title order matters: the expected category is WEB_URL plus the index, so "Check" at
        // index 5 must map to WEB_URL + 5. The constants are therefore consecutive from WEB_URL in
        // this order.
        String[] titles = {"Open", "Email", "Call", "Map", "Translate", "Check", "Track"};
        Menu menu = new MenuBuilder(mActivity);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], GoogleTextAssistAction.WEB_URL + i,
                    GoogleTextClassifierHelper.checkTextAssistCategory(mActivity, menu.add(titles[i])));
        }
        assertEquals(GoogleTextAssistAction.NONE,
                GoogleTextClassifierHelper.checkTextAssistCategory(mActivity, menu.add("open")));
        assertEquals(GoogleTextAssistAction.NONE,
                GoogleTextClassifierHelper.checkTextAssistCategory(mActivity, null));

        for (int id : new int[] {R.id.classify, R.id.frequent_phrases, R.id.translate, R.id.ai_recognition, R.id.query}) {
            assertTrue(MiuixMenusHelper.isMiuixAddedMenu(id));
        }
        // The select item and the platform copy item are not treated as miuix-added, unlike the
        // five ids above.
        assertFalse(MiuixMenusHelper.isMiuixAddedMenu(R.id.select));
        assertFalse(MiuixMenusHelper.isMiuixAddedMenu(android.R.id.copy));
    }

    @Test
    public void phrasePopCallbackWorksThroughProxyAndFallsBackToDefault() throws RemoteException {
        IPhrasePopCallback.Stub stub = new IPhrasePopCallback.Stub() {
            @Override
            public void onPhraseSelected(String phrase) {
                mEvents.add("selected:" + phrase);
            }

            @Override
            public void onPopDismissed() {
                mEvents.add("dismissed");
            }
        };
        // A plain Binder subclass has no local interface attached, so asInterface wraps it in the
        // generated Proxy. Calls are then marshalled into Parcels and passed on here to the stub.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
        IPhrasePopCallback proxy = IPhrasePopCallback.Stub.asInterface(remote);
        // The proxy reports the binder it wraps, not the stub behind it.
        assertSame(remote, proxy.asBinder());
        proxy.onPhraseSelected("hi");
        proxy.onPopDismissed();
        // Both calls went through marshalling, and their arguments and order survived.
        assertEquals(List.of("selected:hi", "dismissed"), mEvents);

        // A binder that handles nothing: the calls go to the default implementation, once set.
        IPhrasePopCallback unhandled = IPhrasePopCallback.Stub.asInterface(new Binder());
        unhandled.onPhraseSelected("lost");
        // A bare Binder does not handle the transaction codes and no default is set yet, so the
        // call is dropped and the log stays at two.
        assertEquals(2, mEvents.size());
        // setDefaultImpl rejects null and returns false.
        assertFalse(IPhrasePopCallback.Stub.setDefaultImpl(null));
        assertTrue(IPhrasePopCallback.Stub.setDefaultImpl(stub));
        // A second setDefaultImpl once one is already set throws IllegalStateException, per the
        // AIDL-generated stub.
        assertThrows(IllegalStateException.class, () -> IPhrasePopCallback.Stub.setDefaultImpl(stub));
        unhandled.onPhraseSelected("fallback");
        // With a default in place, the unhandled call falls back to it and is logged as the third
        // entry.
        assertEquals("selected:fallback", mEvents.get(2));
    }
}
