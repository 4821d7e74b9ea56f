/*
 * Text action that adds an AI item to an editor's selection menu when the notes app can serve it.
 * On each invalidation, onInvalidated runs a chain of guards: region, items already present, view
 * type, notes version, and a device blacklist that a global setting can override. The item is
 * added only if every guard passes. Clicking it dismisses the action mode and starts a service in
 * the notes app, passing the selection, view bounds and window frame as extras. Errors are logged,
 * never thrown.
 */
package miuix.textaction;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import miuix.core.util.SystemProperties;
import miuix.smartaction.SmartAction;

public class AiRecognition extends TextAction {
    /**
     * Minimum notes version codes. A notes app at version 1200 passes on a CN build (at least
     * 1100) but fails on an international one (below 1250).
     */
    private static final long GLOBAL_SUPPORT_NOTES_VERSION_CODE = 1250;
    private static final long CN_SUPPORT_NOTES_VERSION_CODE = 1100;
    private static final int MENU_ITEM_AI = 0;
    private static final String PKG_NOTES = "com.miui.notes";
    private static final String TAG = "AiRecognition";
    private static final String AI_CUSTOM_EDITTEXT = "com.miui.notes.ai.ui.CustomAiTextWidgetEditText";

    /**
     * Meta-data keys in the notes app whose int values are resource ids of string arrays listing
     * device names.
     */
    private static final String AI_GLOBAL_DEVICE_BLACKLIST = "ai_text_widget_global_device_blacklist";
    private static final String AI_CN_DEVICE_BLACKLIST = "ai_text_widget_device_blacklist";

    /**
     * The first service is targeted when the host app is the notes app itself, the second for any
     * other host.
     */
    private static final String AI_SERVICE_IN_NOTES = "com.miui.notes.ai.NoteAiTextWidgetService";
    private static final String AI_SERVICE_IN_OTHER_APP = "com.miui.notes.ai.AiTextWidgetService";

    @Override
    protected void onInvalidated() {
        super.onInvalidated();
        try {
            long start = System.currentTimeMillis();
            Menu menu = getMenu();
            MenuItem aiRecognitionItem = menu.findItem(miuix.ai_recognition.R.id.ai_recognition);
            // Either item already being in the menu stops the method below, so the AI item is
            // never added twice.
            boolean hasAttached = (aiRecognitionItem != null);

            MenuItem classifyItem = menu.findItem(miuix.ai_recognition.R.id.classify);
            boolean hasClassifyAttached = classifyItem != null;

            // The region defaults to "cn" when the property is unset; only "ru", in any case,
            // stops here.
            String deviceRegion = SystemProperties.get("ro.miui.build.region", "cn");
            if ("ru".equalsIgnoreCase(deviceRegion)) {
                Log.i(TAG, "ru region no support ai");
                return;
            }

            if (hasAttached || hasClassifyAttached) {
                Log.i(TAG, "hasAttached = " + hasAttached + " hasClassifyAttached = " + hasClassifyAttached);
                return;
            }

            SmartAction actionView = getActionView();
            if (actionView == null) {
                Log.i(TAG, "actionView is null ");
                return;
            }
            View editView = actionView.getView();
            if (editView == null) {
                Log.i(TAG, "editView is null ");
                return;
            }
            // Views whose runtime class has exactly the name in AI_CUSTOM_EDITTEXT are skipped.
            if (AI_CUSTOM_EDITTEXT.equals(editView.getClass().getName())) {
                Log.i(TAG, "editView name is CustomAiTextWidgetEditText");
                return;
            }
            // A view qualifies if it is a TextView, or if its own class declares isSmartAction.
            if (!(editView instanceof TextView) && !isSmartAction(editView)) {
                Log.i(TAG, "edit view not support");
                return;
            }
            if (!isSupportAiFunction()) {
                Log.i(TAG, "isSupportAiFunction = false");
                return;
            }

            // When the LLMAIWriting setting is 1, the blacklist is not consulted and the item is
            // added even on a listed device. When the setting is off, isBlackListContain returning
            // true on any error also hides the item.
            boolean writingDIST = getLLMAIWritingDIST();
            if (!writingDIST && isBlackListContain()) {
                Log.i(TAG, "the device is in the blacklist and writingDIST = writingDIST ! device = " + android.os.Build.DEVICE);
            } else {
                // The item goes in group Menu.NONE with order 0 and is kept in the inherited
                // mMenuItem; SHOW_AS_ACTION_ALWAYS then keeps it out of the overflow.
                mMenuItem = menu.add(Menu.NONE, miuix.ai_recognition.R.id.ai_recognition, MENU_ITEM_AI, "AI").setIcon(miuix.ai_recognition.R.drawable.ai).setAlphabeticShortcut('s').setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Utils.autoUnLockInKeyguardLock(getContext());
                        // The action mode is dismissed before the service starts. Returning true
                        // marks the click as handled.
                        getActionMode().dismiss();
                        startAiService();
                        return true;
                    }
                });
                mMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            Log.i(TAG, "add ai icon time = " + (System.currentTimeMillis() - start));
        } catch (Exception e) {
            Log.e(TAG, "add ai action to editor failed", e);
        }
    }

    /**
     * The setting defaults to 0, so an absent key counts as off.
     */
    private boolean getLLMAIWritingDIST() {
        return Settings.Global.getInt(getContext().getContentResolver(), "LLMAIWriting", 0) == 1;
    }

    /**
     * Packs the host package name, the selected text and the view's class into extras, and starts
     * the notes service that matches the host.
     */
    private void startAiService() {
        try {
            String packageName = getHostContext().getPackageName();
            Intent intent = new Intent();
            intent.putExtra("packageName", packageName);
            SmartAction actionView = getActionView();
            intent.putExtra("selectedText", actionView.getSelectData());
            // These bounds come from getLeft, getTop, getRight and getBottom, so they are relative
            // to the view's parent, not the screen.
            intent.putExtra("originalViewLeft", actionView.getView().getLeft());
            intent.putExtra("originalViewTop", actionView.getView().getTop());
            intent.putExtra("originalViewRight", actionView.getView().getRight());
            intent.putExtra("originalViewBottom", actionView.getView().getBottom());
            intent.putExtra("originalViewName", actionView.getView().getClass().getName());
            intent.putExtra("isEditor", true);

            int[] temp = new int[2];
            Rect focusRect = new Rect();
            actionView.getView().getLocationOnScreen(temp);
            actionView.getView().getFocusedRect(focusRect);
            focusRect.offset(temp[0], temp[1]);

            // The visible frame and taskId are sent only when an Activity can be found for the
            // view; otherwise the service gets none of these extras.
            Activity activity = Utils.getActivityFromView(actionView.getView());
            if (activity != null) {
                Rect windowVisibleFrame = new Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(windowVisibleFrame);
                intent.putExtra("left", windowVisibleFrame.left);
                intent.putExtra("top", windowVisibleFrame.top);
                intent.putExtra("right", windowVisibleFrame.right);
                intent.putExtra("bottom", windowVisibleFrame.bottom);
                intent.putExtra("taskId", activity.getTaskId());
            }
            // Inside the notes app a plain startService is used; other hosts use
            // startForegroundService, which requires the started service to call startForeground
            // promptly.
            if (PKG_NOTES.equals(packageName)) {
                intent.setComponent(new ComponentName(PKG_NOTES, AI_SERVICE_IN_NOTES));
                getHostContext().startService(intent);
            } else {
                intent.setComponent(new ComponentName(PKG_NOTES, AI_SERVICE_IN_OTHER_APP));
                getHostContext().startForegroundService(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "start ai service failed", e);
        }
    }

    /**
     * Answers true, meaning treat the device as listed, when the context is null or any lookup
     * fails.
     */
    private boolean isBlackListContain() {
        try {
            if (getContext() == null) {
                return true;
            }
            ApplicationInfo notesAppInfo = getContext().getPackageManager().getApplicationInfo(PKG_NOTES, PackageManager.GET_META_DATA);
            Bundle bundle = notesAppInfo.metaData;
            int blackListId;
            // The key is chosen by build flavour. A missing key makes getInt return 0, so
            // getStringArray throws and the catch returns true.
            if (miuix.os.Build.IS_INTERNATIONAL_BUILD) {
                blackListId = bundle.getInt(AI_GLOBAL_DEVICE_BLACKLIST);
            } else {
                blackListId = bundle.getInt(AI_CN_DEVICE_BLACKLIST);
            }
            Resources resources = getContext().getPackageManager().getResourcesForApplication(PKG_NOTES);
            String[] blacklist = resources.getStringArray(blackListId);
            List<String> list = Arrays.asList(blacklist);
            // The match is exact and case-sensitive against Build.DEVICE.
            return list.contains(android.os.Build.DEVICE);
        } catch (Exception e) {
            Log.e(TAG, "get black list error", e);
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Only NameNotFoundException is caught here and returned as false; any other exception reaches
     * the catch in onInvalidated.
     */
    private boolean isSupportAiFunction() {
        PackageManager pm = getContext().getPackageManager();
        boolean isInternationalBuild = miuix.os.Build.IS_INTERNATIONAL_BUILD;
        try {
            long supportNoteVersionCode;
            if (isInternationalBuild) {
                supportNoteVersionCode = GLOBAL_SUPPORT_NOTES_VERSION_CODE;
            } else {
                supportNoteVersionCode = CN_SUPPORT_NOTES_VERSION_CODE;
            }
            PackageInfo info = pm.getPackageInfo(PKG_NOTES, 0);
            if (info == null) {
                Log.i(TAG, "isSupportAiFunction info = null");
                return false;
            }

            Log.i(TAG, "isSupportAiFunction info version code = " + info.getLongVersionCode());
            // The threshold is inclusive: a version code equal to it counts as supported.
            return info.getLongVersionCode() >= supportNoteVersionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * getDeclaredMethod sees only methods declared on the view's own class, so a subclass that
     * merely inherits isSmartAction reports false; each miss is logged as an error.
     */
    public static boolean isSmartAction(View attachedView) {
        Class<? extends Object> clazz = attachedView.getClass();
        try {
            clazz.getDeclaredMethod("isSmartAction");
            return true;
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "isSmartAction not support");
            return false;
        }
    }
}
