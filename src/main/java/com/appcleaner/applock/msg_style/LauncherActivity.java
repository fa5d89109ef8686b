package com.appcleaner.applock.msg_style;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.pay.manager.PayManager;
import com.brilavan.pay.manager.PayManagerImpl;
import com.brilavan.pay.oppo.agents.OppoAgent;
import com.brilavan.pay.oppo.agents.OppoApplicationAgent;

import unnamed.LoginSwitch;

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
        startPay();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PayManager.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PayManager.getInstance().onPause(this);
    }

    /** The pay framework's start: the store's pay agent, inited, then the config result delivered. */
    private void startPay() {
        PayManagerImpl.getInstance().setContext(this);
        OppoAgent agent = new OppoAgent();
        boolean inited = agent.init(this);
        CoreManager.getInstance().onMMCResult(0);
        Log.i(TAG, "pay agent " + agent.getPayType() + " inited " + inited + ", store SDK up " + OppoApplicationAgent.sOpInit
                + ", login switch " + LoginSwitch.loginOpen() + ", second pay " + PayManagerImpl.getInstance().getSecondPay());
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
