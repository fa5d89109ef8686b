package com.brilavan.core.common.ui;

import android.view.View;
import android.view.ViewGroup;

/** View helpers. */
public class UIConmentUtil {
    /** Detaches the view from its parent; a null or parentless view is left alone. */
    public static void removeView(View view) {
        // A window's root view has a parent that is not a ViewGroup, so it stays attached.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
