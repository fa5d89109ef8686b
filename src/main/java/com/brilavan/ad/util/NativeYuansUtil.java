package com.brilavan.ad.util;

import android.view.View;
import android.view.ViewGroup;

/** Sizing for the SDK-rendered template (yuans) view. */
public class NativeYuansUtil {
    /**
     * Only the width is set to match the parent. A null view, or one with no layout params yet, is
     * left as it is.
     */
    public static void setWidth(View view) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            view.setLayoutParams(lp);
        }
    }
}
