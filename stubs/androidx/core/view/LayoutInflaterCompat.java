// Stand-in for androidx.core, which is not served as a jar here: hands on to the platform.
package androidx.core.view;

import android.view.LayoutInflater;

public final class LayoutInflaterCompat {

    private LayoutInflaterCompat() {
    }

    public static void setFactory2(LayoutInflater inflater, LayoutInflater.Factory2 factory) {
        inflater.setFactory2(factory);
    }
}
