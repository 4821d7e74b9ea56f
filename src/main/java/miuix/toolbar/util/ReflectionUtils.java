package miuix.toolbar.util;

import android.view.ViewTreeObserver;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Reaches ViewTreeObserver's hidden internal-insets listener calls by reflection. The observer
 * remembers the listener added through here, so it can be removed again by observer alone.
 */
public class ReflectionUtils {
    public static final String LISTENER_CLASS =
            "android.view.ViewTreeObserver$OnComputeInternalInsetsListener";
    private static final Map<ViewTreeObserver, Object> sAddedListeners = new WeakHashMap<>();

    public static void addOnComputeInternalInsetsListener(ViewTreeObserver observer, Object listener) {
        if (invoke(observer, "addOnComputeInternalInsetsListener", listener)) {
            sAddedListeners.put(observer, listener);
        }
    }

    /**
     * Removes the listener that was last added to this observer here; nothing when there is none.
     */
    public static void removeOnComputeInternalInsetsListener(ViewTreeObserver observer) {
        Object listener = sAddedListeners.remove(observer);
        if (listener != null) {
            invoke(observer, "removeOnComputeInternalInsetsListener", listener);
        }
    }

    private static boolean invoke(ViewTreeObserver observer, String name, Object listener) {
        try {
            Method method = ViewTreeObserver.class.getMethod(name, Class.forName(LISTENER_CLASS));
            method.invoke(observer, listener);
            return true;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
