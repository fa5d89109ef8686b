package com.brilavan.core.common.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/** Device facts the ad views need. */
public class DeviceUtil {
    /**
     * getMetrics reports the area the app can use, which can be smaller than the physical screen.
     */
    public static Size getDisplaySize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        return new Size(dm.widthPixels, dm.heightPixels);
    }
}
