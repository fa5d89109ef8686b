package com.appcleaner.applock.msg_style;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.brilavan.core.kinetic.api.CoreManager;

/**
 * The app's launcher: creates the channel layers and sets them going, as the app's frameworks do
 * at launch. Its settings come from the manifest's meta-data.
 */
public class LauncherActivity extends Activity {
    private static final String TAG = "Launcher";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoreManager.getInstance().init(getApplication(), this);
        Log.i(TAG, "started " + getPackageName());
    }

    /** A setting from the manifest's meta-data, or "" when it is missing. */
    String setting(String name) {
        try {
            Bundle meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            return meta == null ? "" : meta.getString(name, "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
