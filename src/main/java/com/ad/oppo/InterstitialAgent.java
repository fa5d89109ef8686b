/*
 * Preloads interstitial ads and shows them on request, keeping one ad per request id in
 * interstitialAds. loadInterstitial builds the ad on the current activity, wires the SDK callbacks
 * to the ADParam status, starts the load and stores the ad. show looks up the stored ad and
 * displays it on the UI thread. On close or load failure, the ad is destroyed and its entry is
 * dropped.
 */
package com.ad.oppo;

import android.app.Activity;
import android.util.SparseArray;

import com.heytap.msp.mobad.api.ad.InterstitialAd;
import com.heytap.msp.mobad.api.listener.IInterstitialAdListener;
import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.core.common.utils.LogUtil;

public class InterstitialAgent {
    /**
     * Holds at most one ad per request id; each loadInterstitial replaces the older one.
     */
    public SparseArray<InterstitialAd> interstitialAds = new SparseArray<>();

    /**
     * Removes the entry before destroying, so the id holds no stale ad even if destroyAd throws;
     * an absent id does nothing.
     */
    private void destroyInterstitial(int adId) {
        final InterstitialAd interstitial = interstitialAds.get(adId);
        interstitialAds.remove(adId);
        if (null != interstitial) {
            try {
                interstitial.destroyAd();
            } catch (Exception e) {

            }
        }
    }

    public void release(final ADParam param) {
        destroyInterstitial(param.getId());
    }

    public void show(final ADParam param, ADContainer adContainer) {
        LogUtil.i("ad-oppo", "OPPOAgent " + "plaque openIntersitial");
        final InterstitialAd interstitial = interstitialAds.get(param.getId());
        // A missing ad, container or activity fails the open at once with "-18".
        if (interstitial == null || adContainer == null || adContainer.getActivity() == null) {
            param.openFail("-18", "InterstitialAd is null", "", "");
            return;
        }
        // runOnUiThread runs the call directly when already on the UI thread and posts it
        // otherwise.
        adContainer.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                interstitial.showAd();
            }
        });
    }

    public void onInterstitialClose(final ADParam param) {
        LogUtil.i("ad-oppo", "OPPOAgent " + "plaque onAdClose");
        // The open is reported as successful only at close, not at show. The ad is then destroyed,
        // so the next show needs a fresh load.
        param.openSuccess();
        param.setStatusClosed();
        destroyInterstitial(param.getId());
    }

    public void loadInterstitial(final ADParam param) {
        final String posId = param.getCode();
        // The ad is bound to whatever activity is current at load time; with none, the load fails
        // with "-14" and nothing is created.
        final Activity activity = SDKManager.getInstance().getCurrentActivity();
        if (activity == null) {
            param.setStatusLoadFail("-14", "activity is null", "", "");
            return;
        }
        AdUtils.trackEvent(activity, "sdk_ad_load", param);
        final InterstitialAd interstitialAd = new InterstitialAd(activity, posId);
        interstitialAd.setAdListener(new IInterstitialAdListener() {

            @Override
            public void onAdFailed(String s) {
            }

            @Override
            public void onAdReady() {
                LogUtil.i("ad-oppo", "OPPOAgent " + "plaque onAdReady");
                AdUtils.trackEvent(activity, "sdk_ad_loadsucc", param);
                param.onDataLoaded();
                param.setStatusLoadSuccess();
            }

            @Override
            public void onAdFailed(int errCode, String errMsg) {
                LogUtil.e("ad-oppo", "OPPOAgent " + "plaque onAdFailed:" + errCode + " error:" + errMsg);
                // The entry is dropped before the failure status is set, so show then fails fast
                // with "-18".
                destroyInterstitial(param.getId());
                AdUtils.trackEvent(activity, "sdk_ad_loadfail", param);
                param.setStatusLoadFail("-20", "", String.valueOf(errCode), errMsg);
            }

            @Override
            public void onAdClose() {
                if (activity != null) {
                    // Restores immersive full-screen mode on the load activity before the close is
                    // reported.
                    AdUtils.setImmersive(activity);
                }
                AdUtils.trackEvent(activity, "sdk_ad_close", param);
                onInterstitialClose(param);
            }

            @Override
            public void onAdShow() {
                LogUtil.i("ad-oppo", "OPPOAgent " + "plaque onAdShow");
                AdUtils.trackEvent(activity, "sdk_ad_show", param);
                param.onADShow();
            }

            @Override
            public void onAdClick() {
                LogUtil.i("ad-oppo", "OPPOAgent " + "plaque onAdClick");
                AdUtils.trackEvent(activity, "sdk_ad_click", param);
                param.onClicked();
            }

        });
        // Destroys any ad stored for this id before the new one starts loading. The new ad is put
        // afterwards, so this call cannot destroy it.
        destroyInterstitial(param.getId());
        //调用加载广告接口
        interstitialAd.loadAd();
        interstitialAds.put(param.getId(), interstitialAd);
    }
}
