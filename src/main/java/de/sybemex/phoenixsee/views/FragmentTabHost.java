package de.sybemex.phoenixsee.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's tab host under the name that the layouts and fragments use.
 */
public class FragmentTabHost extends android.support.v4.app.FragmentTabHost {

    public FragmentTabHost(Context context) {
        super(context);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
