/*
 * Loads interstitial video ads one per param id and reports load, show, click and close back to
 * each ADParam. showAd sets currentParam and isShowRequested, and the SDK's onAdShow sets
 * isAdShowing. Either the SDK close callback, AdManager.closeAd (onAdClosed) or onResume then ends
 * the show. In onResume, a resume after a real display counts as a success, and a resume where the
 * ad was requested but never shown counts as failure -19. Every ending path clears both flags and
 * destroys the ad for that id.
 */
package com.ad.oppo;

import android.app.Activity;
import android.util.SparseArray;

import com.heytap.msp.mobad.api.ad.InterstitialVideoAd;
import com.heytap.msp.mobad.api.listener.IInterstitialVideoAdListener;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.kinetic.api.CoreManager;

/**
 * OPPO 插屏视频广告处理类
 */
public class PlaqueVideoAgent {
    /**
     * One ad per param id. Loading the same id again overwrites the map entry.
     */
    public SparseArray<InterstitialVideoAd> ads = new SparseArray<>();
    /**
     * The param of the last show request, and the one onResume reports against.
     */
    public ADParam currentParam;
    public boolean isShowRequested;
    public boolean isAdShowing;

    /**
     * Removes the entry before destroying it, so a second call for the same id finds nothing and
     * does nothing. Exceptions from the SDK's destroy are ignored so cleanup always finishes.
     */
    private void destroyAdById(int id) {
        InterstitialVideoAd ad = ads.get(id);
        if (ad != null) {
            ads.remove(id);
            try {
                ad.destroyAd();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Acts only when the front activity is CoreManager's main activity. Trace: after showAd then
     * onAdShow, isAdShowing is true and the result is a success. After showAd with no onAdShow,
     * only isShowRequested is true and the result is openFail -19. Both flags are cleared first,
     * so a second resume reports nothing.
     */
    public void onResume() {
        if (CoreManager.getInstance().getCurrentActivity() != CoreManager.getInstance().getActivity()) {
            return;
        }
        if (isAdShowing) {
            isAdShowing = false;
            isShowRequested = false;
            LogUtil.i("ad-oppo", "OPPOPlaqueVideoAgent onResume onAdClose");
            if (currentParam == null) return;
            destroyAdById(currentParam.getId());
            currentParam.openSuccess();
            currentParam.setStatusClosed();
        } else {
            if (isShowRequested) {
                isShowRequested = false;
                isAdShowing = false;
                LogUtil.i("ad-oppo", "OPPOPlaqueVideoAgent onResume onAdClose");
                if (currentParam == null) return;
                destroyAdById(currentParam.getId());
                currentParam.openFail("-19", "plaqueVideo show wrang", "", "");
                currentParam.setStatusClosed();
            }
        }
    }

    public void releaseAd(ADParam adParam) {
        destroyAdById(adParam.getId());
    }

    /**
     * Clears both flags before reporting, so a following onResume does not report this show a
     * second time.
     */
    public void onAdClosed(ADParam param) {
        isShowRequested = false;
        isAdShowing = false;
        destroyAdById(param.getId());
        if (param != null) {
            param.openSuccess();
            param.setStatusClosed();
        }
    }

    /**
     * A current activity is required to build the ad, and without one the load fails at once with
     * -14.
     */
    public void loadAd(final ADParam adParam) {
        LogUtil.i("ad-oppo", "OPPOPlaqueVideoAgent loadIntersitial adParam.getId:" + adParam.getId());
        final Activity activity = SDKManager.getInstance().getCurrentActivity();
        if(activity == null){
            adParam.setStatusLoadFail("-14", "activity is null","","");
            return;
        }
        AdUtils.trackEvent(activity,"sdk_ad_load", adParam);
        InterstitialVideoAd interstitialVideoAd = new InterstitialVideoAd(activity, adParam.getCode(), new IInterstitialVideoAdListener() {
            @Override
            public void onAdClick() {
                LogUtil.i("ad-oppo", "OPPOPlaqueVideoAgent onClicked");
                AdUtils.trackEvent(activity,"sdk_ad_click", adParam);
                adParam.onClicked();
            }

            @Override
            public void onVideoPlayComplete() {
                LogUtil.i("ad-oppo", "OPPOPlaqueVideoAgent onVideoPlayComplete");
                AdUtils.trackEvent(activity,"sdk_ad_complete", adParam);
            }

            @Override
            public void onAdShow() {
                LogUtil.i("ad-oppo", "OPPOPlaqueVideoAgent onAdShow");
                // Marks a real display, which onResume treats as a finished show.
                isAdShowing = true;
                AdUtils.trackEvent(activity,"sdk_ad_show", adParam);
                adParam.onADShow();
            }

            @Override
            public void onAdClose() {
                LogUtil.i("ad-oppo", "OPPOPlaqueVideoAgent onAdClose");
                isAdShowing = false;
                isShowRequested = false;
                // The flags are cleared and the ad destroyed before the param is reported, so
                // neither onResume nor a later showAd acts on this ad again.
                destroyAdById(adParam.getId());
                AdUtils.trackEvent(activity,"sdk_ad_close", adParam);
                adParam.openSuccess();
                adParam.setStatusClosed();
            }

            @Override
            public void onAdFailed(int errCode, String msg) {
                LogUtil.e("ad-oppo", "OPPOPlaqueVideoAgent type:" + adParam.getType() + "  onAdFailed code:" + errCode + ", msg:" + msg);
                // The failed ad is dropped, so a later showAd for this id fails with -18.
                destroyAdById(adParam.getId());
                AdUtils.trackEvent(activity,"sdk_ad_loadfail",adParam);
                adParam.setStatusLoadFail("-20", "", String.valueOf(errCode), msg);
            }

            @Override
            public void onAdFailed(String s) {}

            @Override
            public void onAdReady() {
                LogUtil.i("ad-oppo", "OPPOPlaqueVideoAgent onAdReady");
                AdUtils.trackEvent(activity,"sdk_ad_loadsucc",adParam);
                adParam.onDataLoaded();
                adParam.setStatusLoadSuccess();
            }
        });
        // Stored before loadAd, so callbacks that destroy by id can find the ad.
        ads.put(adParam.getId(), interstitialVideoAd);
        interstitialVideoAd.loadAd();
    }

    public void showAd(ADParam param) {
        LogUtil.i("ad-oppo", "OPPOPlaqueVideoAgent openIntersitial adParam.getId:" + param.getId());
        InterstitialVideoAd interstitialVideoAd = ads.get(param.getId());
        if (interstitialVideoAd != null) {
            // Set before showAd so a resume that comes before any callback is still treated as a
            // pending show. onResume reports against the param whose show was asked for.
            currentParam = param;
            isShowRequested = true;
            interstitialVideoAd.showAd();
        } else {
            // No loaded ad exists for this id, either because none was loaded or because a failure
            // or close already removed it.
            param.openFail("-18", "RewardVideoAd is null","","");
        }
    }
}
