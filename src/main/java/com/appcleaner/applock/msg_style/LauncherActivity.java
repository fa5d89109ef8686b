package com.appcleaner.applock.msg_style;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.brilavan.core.kinetic.api.CoreManager;
import com.heytap.nearx.cloudconfig.CloudConfigCtrl;

/**
 * The app's launcher: creates the channel layers and sets them going, as the app's frameworks do
 * at launch. Its settings come from the manifest's meta-data.
 */
public class LauncherActivity extends Activity {
    private static final String TAG = "Launcher";
    private CloudConfigCtrl cloudConfigCtrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoreManager.getInstance().init(getApplication(), this);
        startCloudConfig();
        Log.i(TAG, "started " + getPackageName());
    }

    /** The cloud-config controller, built at start from the check-update URL setting. */
    public CloudConfigCtrl getCloudConfigCtrl() {
        return cloudConfigCtrl;
    }

    private void startCloudConfig() {
        String url = setting("cloudconfig_url");
        cloudConfigCtrl = new CloudConfigCtrl(this, url);
        cloudConfigCtrl.checkUpdate();
        Log.i(TAG, "cloud config: controller on " + url + ", update requested");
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
