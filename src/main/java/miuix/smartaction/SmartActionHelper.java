/*
 * Decides whether smart actions can attach to a view by calling a helper inside the
 * com.miuix.editor package. The package must be a system app. Its code is loaded through a package
 * context, and the static supportHook method is invoked with the view, a do-nothing callback and
 * 1; its boolean result is returned. Any failure along the way yields false.
 */
package miuix.smartaction;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.lang.reflect.Method;

public class SmartActionHelper {

    public static boolean isSupportSmartAction(Context context, View attachingView) {
        try {
            ApplicationInfo editorInfo = context.getPackageManager().getApplicationInfo(
                    "com.miuix.editor", 0);
            // A user-installed copy of the package fails this check before any of its code is
            // loaded.
            if ((editorInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                return false;
            }
            // CONTEXT_INCLUDE_CODE gives this context a class loader that can load the package's
            // classes; without it, loadClass below would fail.
            Context editorContext = context.getApplicationContext().createPackageContext(
                    "com.miuix.editor", Context.CONTEXT_INCLUDE_CODE |
                            Context.CONTEXT_IGNORE_SECURITY);
            ClassLoader pathClassLoader = editorContext.getClassLoader();

            Class<?> helperClass = pathClassLoader.loadClass(
                    "miuix.toolbar.FloatingActionModeHelper");
            if (helperClass == null) {
                return false;
            }
            Method supportHookMethod = helperClass.getDeclaredMethod("supportHook",
                    View.class, ActionMode.Callback.class, int.class);
            if (supportHookMethod == null) {
                return false;
            }
            // setAccessible allows the call even when supportHook is not public; the null receiver
            // means it must be static.
            supportHookMethod.setAccessible(true);
            return (boolean) supportHookMethod.invoke(null, attachingView,
                    new ActionMode.Callback2() {
                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            return false;
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            return false;
                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            return false;
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode mode) {

                        }
                    }, 1);
        } catch (Exception e) {
            // A missing package, class or method throws, and every such case is reported as
            // unsupported.
            return false;
        }
    }
}
