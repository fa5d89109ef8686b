/*
 * Shared helpers for the ad agents: one puts an activity's window into immersive full-screen mode,
 * and the other is the event-tracking hook that every agent calls at load, show, click, close and
 * failure points.
 */
package com.ad.oppo;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.brilavan.ad.common.ADParam;

public class AdUtils {


    public static void setImmersive(Activity activity) {
        // Below KitKat the method does nothing; from KitKat on, the bars stay hidden until the
        // user swipes from a screen edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = activity.getWindow().getDecorView();

            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    public static void trackEvent(Context context, String name, ADParam param) {
        // Intentionally empty.
    }

}
