package com.brilavan.core.common.utils;

import android.content.Context;

/** Screen-top facts for laying views out below the status bar. */
public class NotchUtil {
    /** The system's status_bar_height in px, or 0 when the system has none. */
    public static int getStatusBarHeight(Context context) {
        // Looked up by name in the framework's resources, so the value follows the device's own
        // dimension.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }
}
