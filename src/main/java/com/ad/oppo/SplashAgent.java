/*
 * Shows a full-screen splash ad, in portrait or landscape form, with an app-info strip below it.
 * Results go to the ADParam, or through ADParam.splashTrack when the param's id is -1. load
 * switches the window's cutout mode and calls showSplash, which builds the bottom view, arms a
 * 9-second timeout and creates the SDK ad with this object as listener. Timeout, failure,
 * dismissal, and finishIfClicked after a click all end in finish. finish runs once per showSplash:
 * it reports the close, destroys the ads and restores the saved cutout mode.
 */
package com.ad.oppo;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.heytap.msp.mobad.api.ad.LandSplashAd;
import com.heytap.msp.mobad.api.ad.SplashAd;
import com.heytap.msp.mobad.api.listener.ISplashAdListener;
import com.heytap.msp.mobad.api.params.SplashAdParams;
import com.libAD.oppo.R;
import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.core.kinetic.config.ConfigVigame;

public class SplashAgent implements ISplashAdListener {
    public SplashAd splashAd = null;
    public LandSplashAd landSplashAd = null;
    /**
     * Filled once; showSplash looks up the label and version only while these are empty.
     */
    public String appName = "";
    public String appVersion = "";
    /**
     * The current request; showSplash sets it, and every callback reads it.
     */
    public ADParam param = null;
    /**
     * Set by onAdClick and onAdDismissed. While it is set, onAdDismissed does not finish and
     * leaves that to finishIfClicked.
     */
    public boolean clicked = false;
    /**
     * True until the SDK reports a show or a dismissal; it gates the timeout and openSuccess in
     * finish.
     */
    public boolean notShown = true;
    /**
     * Cutout mode saved in load and restored in finish, on Android P and later.
     */
    public int savedCutoutMode;

    public Runnable timeoutTask;
    /**
     * Makes finish run only once; showSplash resets it for each new splash.
     */
    public boolean finished;

    public String splashCode;
    /**
     * Created with the constructing thread's looper, so the timeout runs on that thread.
     */
    public Handler handler = new Handler();

    private void finish() {
        // A second call, from a timeout after a failure or from a dismissal after finishIfClicked,
        // returns here.
        if (finished) {
            return;
        }
        finished = true;

        if (handler != null && this.timeoutTask != null) {
            handler.removeCallbacks(this.timeoutTask);
        }

        // A close is reported only if an SDK ad was created. For id -1, a CLOSE splashTrack
        // replaces setStatusClosed, and openSuccess is sent only if the ad was shown.
        if (landSplashAd != null || splashAd != null) {
            if (param.getId() != -1) {
                if (!notShown) {
                    param.openSuccess();
                }
                param.setStatusClosed();
            } else {
                ADParam.splashTrack("oppo", ADParam.EVENTStatus.CLOSE, splashCode);
            }
        }

        if (this.landSplashAd != null) {
            try {
                this.landSplashAd.destroyAd();
            } catch (Exception e) {
            }
            // Nulling the fields lets the next showSplash create fresh ads, since it creates one
            // only when the field is null.
            this.landSplashAd = null;
        }
        if (this.splashAd != null) {
            try {
                this.splashAd.destroyAd();
            } catch (Exception e) {
            }
            this.splashAd = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            //还原
            Activity activity = CoreManager.getInstance().getActivity();
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = savedCutoutMode;
            activity.getWindow().setAttributes(lp);
        }
    }

    private void showSplash(final Activity activity, final ADParam adParam) {
        this.param = adParam;
        // 底部区域(App信息)
        View bottomView = LayoutInflater.from(activity).inflate(R.layout.splash_bottom_view, null);
        try {
            PackageManager packageManager = activity.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            int labelRes = packInfo.applicationInfo.labelRes;
            // If the package lookup throws, the strip keeps the layout's defaults and loading
            // still goes on.
            if (TextUtils.isEmpty(appName)) {
                appName = activity.getResources().getString(labelRes);
            }
            if (TextUtils.isEmpty(appVersion)) {
                appVersion = packInfo.versionName;
            }
            TextView appTitle = (TextView) bottomView.findViewById(R.id.app_title);
            TextView appDesc = (TextView) bottomView.findViewById(R.id.app_desc);
            ImageView appIcon = (ImageView) bottomView.findViewById(R.id.app_icon);
            appTitle.setText(appName);
            appDesc.setText(appVersion);
            // 获取应用图标
            Drawable icon = packInfo.applicationInfo.loadIcon(packageManager);
            appIcon.setImageDrawable(icon);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // 创建开屏广告请求参数SplashAdParams
        SplashAdParams splashAdParams = new SplashAdParams.Builder().setFetchTimeout(3000).setBottomArea(bottomView).build();
        this.timeoutTask = new Runnable() {
            @Override
            public void run() {
                // Acts only if no show was reported. For example, if nothing shows within 9000 ms,
                // the request fails with "-15" (or LOADFAIL is tracked for id -1) and then finish
                // runs; a show at 2 s clears notShown, so this does nothing.
                if (notShown) {
                    LogUtil.i("ad-oppo", "OppoSplashAgent " + "time out");
                    if (param.getId() != -1) {
                        param.openFail("-15", "time out");
                    } else {
                        ADParam.splashTrack("oppo", ADParam.EVENTStatus.LOADFAIL, splashCode);
                    }
                    finish();
                }
            }
        };
        // Reset before the timeout is posted, so the finished state of a previous splash does not
        // block this one.
        finished = false;
        notShown = true;
        handler.postDelayed(this.timeoutTask, 9000);

        AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_load", param);
        // The branch follows the configured orientation, not the device's current state; any
        // non-portrait value takes the landscape branch. No separate load call is made here.
        if (ConfigVigame.getInstance().getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏
            if (splashAd == null) {
                splashAd = new SplashAd(activity, adParam.getCode(), this, splashAdParams);
            }
        } else {
            if (splashAd == null) {
                landSplashAd = new LandSplashAd(activity, adParam.getCode(), this, splashAdParams);
            }
        }
    }

    public void load(final ADParam adParam, ADContainer container) {
        // Cleared for each load, so a click from the previous splash does not stop onAdDismissed
        // from finishing.
        clicked = false;
        if (null != adParam) {
            Activity activity;
            if (container != null) {
                activity = container.getActivity();
            } else {
                activity = CoreManager.getInstance().getCurrentActivity();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                savedCutoutMode = lp.layoutInDisplayCutoutMode;
                // Short-edges mode lets the window draw into the display-cutout area; the previous
                // mode is saved so finish can restore it.
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                activity.getWindow().setAttributes(lp);
            }
            this.splashCode = adParam.getCode();
            SDKManager.getInstance().getLayout("banner");
            showSplash(activity, adParam);
        } else {
            // With no request, finish runs without creating anything; if finished is already true,
            // it returns at once.
            finish();
        }
    }

    public void finishIfClicked() {
        // Ends the splash only after a click or a dismissal has set clicked; otherwise it does
        // nothing.
        if (clicked) {
            finish();
        }
    }

    @Override
    public void onAdFailed(String msg) {
    }

    @Override
    public void onAdShow() {
    }

    @Override
    public void onAdShow(String msg) {// 广告被成功展示
        LogUtil.i("ad-oppo", "OppoSplashAgent " + "splash onAdShow s:" + msg);
        AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_show", param);
        // Clearing notShown disarms the timeout's failure path and makes finish send openSuccess.
        notShown = false;
        if (param.getId() != -1) {
            param.onDataLoaded();
            param.onADShow();
        } else {
            // For id -1, LOADSUCC is tracked before SHOW, which is tracked in both cases.
            ADParam.splashTrack("oppo", ADParam.EVENTStatus.LOADSUCC, splashCode);
        }
        ADParam.splashTrack("oppo", ADParam.EVENTStatus.SHOW, splashCode);
    }

    @Override
    public void onAdFailed(int errCode, String errMsg) {
        LogUtil.i("ad-oppo", "OppoSplashAgent " + "splash onAdFailed:" + errCode + " " + errMsg);
        AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_loadfail", param);
        if (param.getId() != -1) {
            param.openFail(String.valueOf(errCode), errMsg);
        } else {
            ADParam.splashTrack("oppo", ADParam.EVENTStatus.LOADFAIL, splashCode);
        }
        // finish then also sets the status to closed when an ad object exists, so a failed request
        // ends with openFail followed by setStatusClosed.
        finish();
    }

    @Override
    public void onAdClick() {
        LogUtil.i("ad-oppo", "OppoSplashAgent " + "splash onAdClick");
        AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_click", param);
        if (param.getId() != -1) {
            param.onClicked();
        } else {
            ADParam.splashTrack("oppo", ADParam.EVENTStatus.CLICKED, splashCode);
        }
        // Set after reporting, so the dismissal that follows a click does not finish; the host
        // ends it through finishIfClicked.
        clicked = true;
    }

    @Override
    public void onAdDismissed() {
        LogUtil.i("ad-oppo", "OppoSplashAgent " + "splash onAdDismissed");
        AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_close", param);
        // A dismissal with no prior click finishes at once and counts as shown, so finish sends
        // openSuccess; after a click, it only keeps clicked set.
        if (!clicked) {
            notShown = false;
            finish();
        }

        clicked = true;
    }
}
