/*
 * Connects the generic ad layer to the oppo ad stack by forwarding each load, open, close, splash
 * and timeout-clearing request unchanged to the AdManager singleton. The init and onResume
 * overrides run the BaseAdapter behaviour first. The class keeps no state of its own beyond its
 * constant name, so any call ordering is set by AdManager and BaseAdapter. The checkAD and
 * onDestroy overrides have empty bodies.
 */
package com.brilavan.oppo.adapter;

import android.app.Activity;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.ad.oppo.AdManager;
import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.ADSourceParam;
import com.brilavan.ad.common.BaseAdapter;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.kinetic.api.CoreManager;

import org.jetbrains.annotations.NotNull;

public class OppoAdapter extends BaseAdapter {

    /**
     * Returned by getName to identify this adapter.
     */
    public static final String adapterName = "oppo";

    @Override
    public String getName() {
        return adapterName;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onDestroy() {
    }

    @Override
    public boolean init(Activity activity){
        // Base class setup runs before logging, and the method returns true whatever that setup
        // did.
        super.init(activity);
        LogUtil.i("ad-oppo","OppoAdapter -- init");
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Base resume handling runs first, then AdManager resumes the ads it holds.
        AdManager.getInstance().resumeAds();
    }

    @Override
    public void loadAD(ADParam adParam){
        AdManager.getInstance().loadAd(adParam);
    }

    @Override
    public void closeAD(ADParam adParam){
        AdManager.getInstance().closeAd(adParam);
    }

    @Override
    public void openAD(ADParam adParam,ADContainer adContainer){
        AdManager.getInstance().openAd(adParam,adContainer);
    }

    /**
     * Splash for a single ad param and ad type, unlike the config-driven overload below.
     */
    public void openSplash(ADParam adParam,String adType){
        LogUtil.i("ad-oppo","OppoAdapter -- openSplash");
        // Forwards the parameter object and type as given, unlike the four-string overload, which
        // goes to openSplashFromConfig.
        AdManager.getInstance().openSplash(adParam, adType);
    }

    @Override
    public void loadAdSource(@NotNull ADSourceParam adSourceParam) {
        LogUtil.i("ad-oppo","OppoAdapter -- loadAdSource");
        CoreManager.getInstance().getActivity();
        AdManager.getInstance().loadAdSource(adSourceParam);
    }

    @Override
    public void checkAD(ADParam adParam){

    }

    @Override
    public void clearTimeOutAd(ADParam adParam){
        AdManager.getInstance().clearTimeOutAd(adParam);
    }

    /**
     * Splash position code, app id, app key and ad type, all passed on to AdManager unchanged.
     */
    @Override
    public void openSplash(String code, String appId, String appKey, String adType) {
        LogUtil.i("ad-oppo","OppoAdapter -- openSplash");
        // Routes to the config-based splash entry of AdManager rather than openSplash.
        AdManager.getInstance().openSplashFromConfig(code, appId, appKey, adType);
    }
}
