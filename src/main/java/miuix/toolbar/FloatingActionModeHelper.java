package miuix.toolbar;

import android.view.ActionMode;
import android.view.View;
import android.widget.TextView;

import miuix.textaction.AiRecognition;

/**
 * Entry point that the editor system package exposes to other apps through its class loader.
 */
public class FloatingActionModeHelper {

    /**
     * Whether this library's floating toolbar can take over the action mode of the view: a
     * floating mode with a callback, on a TextView or on a view whose class declares isSmartAction.
     */
    public static boolean supportHook(View view, ActionMode.Callback callback, int type) {
        return view != null && callback != null && type == ActionMode.TYPE_FLOATING
                && (view instanceof TextView || AiRecognition.isSmartAction(view));
    }
}
