package com.brilavan.ad.common;

import android.app.Activity;

/**
 * An ad platform's adapter as the app's ad framework calls it. init keeps the activity; the other
 * calls do nothing unless the platform's adapter overrides them.
 */
public abstract class BaseAdapter {
    /**
     * Null until init runs; set again by every later init.
     */
    protected Activity activity;

    /**
     * SDKManager.getAdapterName reports this, or an empty name before an adapter is set.
     */
    public abstract String getName();

    /**
     * Returns true here; an override decides its own result.
     */
    public boolean init(Activity activity) {
        this.activity = activity;
        return true;
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void loadAdSource(ADSourceParam param) {
    }

    public void loadAD(ADParam param) {
    }

    public void openAD(ADParam param, ADContainer container) {
    }

    public void closeAD(ADParam param) {
    }

    public void checkAD(ADParam param) {
    }

    public void clearTimeOutAd(ADParam param) {
    }

    public void openSplash(String code, String appId, String appKey, String type) {
    }
}
