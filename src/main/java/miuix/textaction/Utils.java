/*
 * Static helpers for text actions: unlocking the keyguard by broadcast, checking whether a package
 * is installed, and finding the Activity behind a view's context.
 */
package miuix.textaction;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;

public class Utils {
    private static final String TAG = "Utils";
    private static final String ACTION_DISMISS_KEY_GUARD =
            "xiaomi.intent.action.SHOW_SECURE_KEYGUARD";

    public static void autoUnLockInKeyguardLock(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(
                Context.KEYGUARD_SERVICE);
        // The broadcast is sent only while the keyguard is locked; otherwise nothing happens.
        if (!km.isKeyguardLocked()) {
            return;
        }
        context.sendBroadcast(new Intent(ACTION_DISMISS_KEY_GUARD));
    }

    public static boolean isInstalledPackage(Context context, String pkg) {
        boolean ret = true;
        PackageInfo info;
        try {
            PackageManager pm = context.getPackageManager();
            // getPackageInfo throws when the package is absent. Any exception, not only that one,
            // is logged and yields false.
            info = pm.getPackageInfo(pkg, 0);
            if (info == null) {
                ret = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "package not install, pkg=" + pkg);
            ret = false;
        }
        return ret;
    }

    /**
     * 参考Activity寻找的规则
     */
    public static Activity getActivityFromView(View view) {
        if (null != view) {
            Context context = view.getContext();
            // Unwraps ContextWrapper layers through getBaseContext until an Activity appears. A
            // null view, or a chain that ends in a context that is not a wrapper, returns null.
            while(context instanceof ContextWrapper) {
                if(context instanceof Activity) {
                    return (Activity)context;
                }
                context = ((ContextWrapper)context).getBaseContext();
            }
        }
        return null;
    }
}
