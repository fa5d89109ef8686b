package com.brilavan.core.kinetic.common.param;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.brilavan.core.common.utils.MMKVUtils;
import com.brilavan.core.kinetic.api.CoreManager;

import java.util.UUID;

/** The framework's app and device parameters from the manifest's meta-data; "" without an SDK. */
public class Utils {
    /**
     * Null until CoreManager has a context; every getter below then gives "" or 0 instead of
     * failing.
     */
    private static Context context() {
        return CoreManager.getInstance().getContext();
    }

    /** A meta-data value as a String, or "" when absent. */
    public static String meta(String key) {
        Context c = context();
        if (c == null) return "";
        try {
            // metaData is null when the manifest declares no meta-data at all, which the next line
            // handles.
            Bundle meta = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // String.valueOf keeps non-text values usable, since a numeric manifest value such as
            // 123 is stored as an Integer, not a String.
            return meta == null || !meta.containsKey(key) ? "" : String.valueOf(meta.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String get_appid() { return meta("vigame_appid"); }
    public static String get_prjid() { return meta("vigame_prjid"); }
    public static String getChannel() { return meta("vigame_channel"); }
    public static String getSubChannel() { return meta("vigame_sub_channel"); }

    /** The framework server for hostKey (meta-data "host_" + hostKey) followed by path. */
    public static String getHostUrl(String hostKey, String path) {
        // An absent host entry leaves only the path, e.g. "/v1" alone.
        return meta("host_" + hostKey) + path;
    }

    /** An id made once per install. */
    public static String get_uuid() {
        if (context() == null) return "";
        // The id lives in the "mmkv" preferences file, so clearing app data makes a new one on the
        // next call.
        SharedPreferences sp = context().getSharedPreferences("mmkv", Context.MODE_PRIVATE);
        String id = sp.getString("uuid", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("uuid", id).apply();
        }
        return id;
    }

    public static String get_package_name() {
        return context() == null ? "" : context().getPackageName();
    }

    public static String get_app_ver() {
        try {
            // A null context throws here and falls into the catch; a package without versionName
            // returns null, not "".
            return context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String get_androidid() {
        String id = context() == null ? null : Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** 2 on Wi-Fi, 1 on another network, 0 offline. */
    public static int get_net_state() {
        ConnectivityManager cm = context() == null ? null : (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return 0;
        // Every connected type other than Wi-Fi, including mobile and Ethernet, counts as 1.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
    }

    /** The server environment the app reports to (0 release). */
    public static int getDB() { return MMKVUtils.getInt("db_environment", 0); }

    /**
     * The ids below are not collected: each always returns "" or 0.
     */
    public static String get_mac() { return ""; }
    public static String getAdvertisingId(Context context) { return ""; }
    public static String get_imei() { return ""; }
    public static String getWifiSSID() { return ""; }
    public static String get_c_lsn() { return ""; }
    public static String get_oaid() { return ""; }
    public static String get_dnid() { return ""; }
    public static String getNormalBuyAct() { return ""; }
    public static String getNormalBuyID() { return ""; }
    public static int getMoblieOperatorType() { return 0; }
}
