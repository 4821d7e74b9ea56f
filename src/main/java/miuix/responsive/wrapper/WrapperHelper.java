/*
 * Installs factories and hierarchy listeners without dropping a wrapper that is already in place.
 * If a Factory2Wrapper is found, the new object becomes its inner delegate. Otherwise the new
 * object is installed directly, with reflection used when the normal setter is not usable.
 */
package miuix.responsive.wrapper;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.core.view.LayoutInflaterCompat;

import java.lang.reflect.Field;

import miuix.reflect.Reflects;

public class WrapperHelper {

    public static void setFactory2(LayoutInflater layoutInflater, LayoutInflater.Factory2 factory2) {
        LayoutInflater.Factory2 originFactory2 = layoutInflater.getFactory2();
        // A fresh inflater with neither factory set takes the ordinary compat setter;
        // LayoutInflater accepts a factory only once, which is why the other branches exist.
        if (originFactory2 == null && layoutInflater.getFactory() == null) {
            LayoutInflaterCompat.setFactory2(layoutInflater, factory2);
        } else {
            // An installed wrapper keeps its place, and the given factory replaces whatever inner
            // factory it held before.
            if (originFactory2 instanceof Factory2Wrapper) {
                Factory2Wrapper factory2Wrapper = (Factory2Wrapper) layoutInflater.getFactory2();
                factory2Wrapper.setOriginFactory2(factory2);
            } else {
                // A new wrapper is chained to the old factory first. Then it is written straight
                // into mFactory2, declared on the inflater's superclass, which skips the once-only
                // setter.
                if (factory2 instanceof Factory2Wrapper) {
                    Factory2Wrapper factory2Wrapper = (Factory2Wrapper) factory2;
                    factory2Wrapper.setOriginFactory2(originFactory2);
                }
                Class<?> superclass = layoutInflater.getClass().getSuperclass();
                Field factory2Field = Reflects.getDeclaredField(superclass, "mFactory2");
                Reflects.set(layoutInflater, factory2Field, factory2);
            }
        }
    }

    public static void setOnHierarchyChangeListener(ViewGroup viewGroup,
                                                    ViewGroup.OnHierarchyChangeListener onHierarchyChangeListener) {
        if (viewGroup != null) {
            // A wrapper listener found in the field keeps receiving callbacks and forwards to the
            // new listener; any other value is simply replaced.
            Object object = Reflects.get(viewGroup, Reflects.getDeclaredField(viewGroup.getClass(), "mOnHierarchyChangeListener"));
            if (object instanceof OnHierarchyChangeListenerWrapper) {
                ((OnHierarchyChangeListenerWrapper) object).setOnHierarchyChangeListener(onHierarchyChangeListener);
            } else {
                viewGroup.setOnHierarchyChangeListener(onHierarchyChangeListener);
            }
        }
    }
}
