package com.brilavan.core.common.utils;

import android.os.Handler;
import android.os.Looper;

/** One Handler on the main looper, so a runnable posted here can be removed through getHandler(). */
public class HandlerUtil {
    private static Handler handler;

    /**
     * Created once under the class lock. Every call returns the same handler, so removeCallbacks
     * on it cancels runnables from postDelayed.
     */
    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        getHandler().postDelayed(runnable, delayMillis);
    }
}
