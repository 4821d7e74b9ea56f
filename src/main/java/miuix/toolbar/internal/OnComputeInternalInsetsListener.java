package miuix.toolbar.internal;

import android.graphics.Region;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import miuix.toolbar.util.ReflectionUtils;

/**
 * Builds, by reflection, a ViewTreeObserver internal-insets listener (a hidden platform type) that
 * makes only the touch region of the window touchable.
 */
public class OnComputeInternalInsetsListener implements InvocationHandler {
    private static final int TOUCHABLE_INSETS_REGION = 3;
    private Object mListener;
    private Region mTouchRegion = new Region();

    /**
     * The listener to hand to ReflectionUtils, or null when the platform type is missing.
     */
    public Object getListener() {
        if (mListener == null) {
            try {
                Class<?> type = Class.forName(ReflectionUtils.LISTENER_CLASS);
                mListener = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        return mListener;
    }

    /**
     * The region is kept, not copied, so later changes to it take effect at the next computation.
     */
    public void setTouchRegion(Region touchRegion) {
        mTouchRegion = touchRegion;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "onComputeInternalInsets":
                Object info = args[0];
                info.getClass().getMethod("setTouchableInsets", int.class)
                        .invoke(info, TOUCHABLE_INSETS_REGION);
                ((Region) info.getClass().getField("touchableRegion").get(info)).set(mTouchRegion);
                return null;
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
                return "OnComputeInternalInsetsListener";
        }
    }
}
