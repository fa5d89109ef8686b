package com.appcleaner.applock.msg_style;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.brilavan.ad.common.ADSourceParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.oppo.adapter.OppoAdapter;

/**
 * The app's launcher: creates the channel layers and sets them going, as the app's frameworks do
 * at launch. Its settings come from the manifest's meta-data.
 */
public class LauncherActivity extends Activity {
    private static final String TAG = "Launcher";
    private OppoAdapter adAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoreManager.getInstance().init(getApplication(), this);
        Log.i(TAG, "started " + getPackageName());
        startAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adAdapter != null) adAdapter.onResume();
    }

    /** The ad framework with the oppo adapter, its ad SDK started with the manifest's ad app id. */
    private void startAds() {
        adAdapter = new OppoAdapter();
        SDKManager.getInstance().init(getApplication(), adAdapter);
        adAdapter.init(this);
        String appId = setting("ad_app_id");
        adAdapter.loadAdSource(new ADSourceParam(appId));
        Log.i(TAG, "ads: adapter " + adAdapter.getName() + " started, ad SDK app id " + appId);
    }

    /** The started ad adapter. */
    public OppoAdapter getAdAdapter() {
        return adAdapter;
    }

    /** A setting from the manifest's meta-data, or "" when it is missing. */
    String setting(String name) {
        try {
            Bundle meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A numeric value (such as the ad app id) is stored as a number: read it as text.
            Object value = meta == null ? null : meta.get(name);
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
