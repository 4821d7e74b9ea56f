/*
 * Base for a LayoutInflater.Factory2 that sits in front of another factory: each onCreateView
 * overload forwards to the stored inner factory and returns its view.
 */
package miuix.responsive.wrapper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

public abstract class Factory2Wrapper implements LayoutInflater.Factory2 {

    /**
     * Inner factory set by WrapperHelper. While it is null, both overloads return null, so the
     * inflater falls back to its own view creation.
     */
    private LayoutInflater.Factory2 mOriginFactory2;

    public void setOriginFactory2(LayoutInflater.Factory2 factory2) {
        mOriginFactory2 = factory2;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        View view = null;
        if (mOriginFactory2 != null) {
            view = mOriginFactory2.onCreateView(parent, name, context, attrs);
        }
        return view;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View view = null;
        if (mOriginFactory2 != null) {
            view = mOriginFactory2.onCreateView(name, context, attrs);
        }
        return view;
    }
}
