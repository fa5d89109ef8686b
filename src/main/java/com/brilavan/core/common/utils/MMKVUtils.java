package com.brilavan.core.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilavan.core.kinetic.api.CoreManager;

/** The framework's persistent key/value store, kept in SharedPreferences of the application. */
public class MMKVUtils {
    /**
     * Null before CoreManager.init has set the application. Reads then return the default, and
     * writes are dropped.
     */
    private static SharedPreferences prefs() {
        Context context = CoreManager.getInstance().getContext();
        // All keys share one private preferences file named mmkv.
        return context == null ? null : context.getSharedPreferences("mmkv", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        SharedPreferences sp = prefs();
        return sp == null ? defValue : sp.getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        SharedPreferences sp = prefs();
        return sp == null ? defValue : sp.getInt(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences sp = prefs();
        // apply writes to disk in the background, but the new value can be read at once.
        if (sp != null) sp.edit().putBoolean(key, value).apply();
    }

    public static void putInt(String key, int value) {
        SharedPreferences sp = prefs();
        if (sp != null) sp.edit().putInt(key, value).apply();
    }
}
