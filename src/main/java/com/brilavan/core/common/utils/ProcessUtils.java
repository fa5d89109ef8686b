package com.brilavan.core.common.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

/** Which process the code runs in. */
public class ProcessUtils {
    public static boolean isMainProcess(Context context) {
        if (context == null) return false;
        // From API 28 the process name is read directly; the main process is the one named after
        // the package.
        if (Build.VERSION.SDK_INT >= 28) return context.getPackageName().equals(Application.getProcessName());
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Older APIs scan the running processes for this pid; if it is not found, the result is
        // false.
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) return context.getPackageName().equals(info.processName);
            }
        }
        return false;
    }
}
