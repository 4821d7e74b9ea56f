package miuix.responsive.wrapper;

import android.view.View;
import android.view.ViewGroup;

/**
 * Base for hierarchy-change listeners placed in front of a group's listener. By default every call
 * goes to the wrapped listener, and nothing happens when none is set.
 */
public abstract class OnHierarchyChangeListenerWrapper implements ViewGroup.OnHierarchyChangeListener {

    private ViewGroup.OnHierarchyChangeListener mOnHierarchyChangeListener;

    public void setOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
        mOnHierarchyChangeListener = listener;
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        if (mOnHierarchyChangeListener != null) {
            mOnHierarchyChangeListener.onChildViewAdded(parent, child);
        }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        if (mOnHierarchyChangeListener != null) {
            mOnHierarchyChangeListener.onChildViewRemoved(parent, child);
        }
    }
}
