/*
 * Loads and shows banner ads, keyed by the request's id. loadBanner creates the SDK ad, wraps its
 * view in a frame container, adds that container to the host layout and starts loading. The SDK
 * callbacks then report show, click, close and failure back to the ADParam. Two maps hold the ad
 * and the container for each id. The bannerActive flag keeps a second container from being
 * attached while one is up. releaseBanner is the teardown shared by release, close and load
 * failure.
 */
package com.ad.oppo;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.heytap.msp.mobad.api.ad.BannerAd;
import com.heytap.msp.mobad.api.listener.IBannerAdListener;
import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.core.common.ui.DipUtils;
import com.brilavan.core.common.ui.UIConmentUtil;
import com.brilavan.core.common.utils.HandlerUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.kinetic.api.CoreManager;

public class BannerAgent {
    /**
     * Holds the SDK ad for each request id from loadBanner until releaseBanner.
     */
    public SparseArray<BannerAd> bannerAds = new SparseArray<>();
    /**
     * Holds the frame container for each request id, present only for banners actually attached to
     * the layout.
     */
    public SparseArray<View> bannerViews = new SparseArray<>();
    /**
     * Set while a banner container is attached or showing; loadBanner attaches nothing while it is
     * true, and every release, close and failure path clears it.
     */
    public boolean bannerActive;

    /**
     * Removes the view before destroying the ad, and drops both map entries; safe to call for an
     * id with no entries. Removing the attached view frees the banner slot.
     */
    private void releaseBanner(int adId) {
        View view = bannerViews.get(adId);
        if (view != null) {
            UIConmentUtil.removeView(view);
            bannerViews.remove(adId);
            bannerActive = false;
        }
        BannerAd bannerAd = bannerAds.get(adId);
        if (bannerAd != null) {
            // Exceptions from destroyAd are swallowed, so the map entry is still removed.
            try {
                bannerAd.destroyAd();
            } catch (Exception e) {
            }

            bannerAds.remove(adId);
        }
    }

    public void release(final ADParam param) {
        releaseBanner(param.getId());
    }

    public void loadBanner(final ADParam param, final ADContainer adContainer) {
        String codeId = param.getCode();
        final BannerAd bannerAd = new BannerAd(adContainer.getActivity(), codeId);
        bannerAd.setAdListener(new IBannerAdListener() {
            @Override
            public void onAdShow() {
                bannerActive = true;
                LogUtil.i("ad-oppo", "OppoBannerAgents " + "banner onAdShow");
                final View view = bannerViews.get(param.getId());
                if (view != null) {
                    // The container is hidden and then made visible again 50 ms later through
                    // HandlerUtil. The runnable keeps the view captured here, so it runs even if
                    // the banner is released in between.
                    view.setVisibility(View.GONE);
                    HandlerUtil.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(View.VISIBLE);
                        }
                    }, 50);
                }
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_show", param);
                // A show counts both as a display event and as the successful opening of this
                // banner request.
                param.onADShow();
                param.openSuccess();
            }

            @Override
            public void onAdReady() {
                LogUtil.i("ad-oppo", "OppoBannerAgents " + "banner " + " onAdReady");
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_loadsucc", param);
                param.onDataLoaded();
            }

            @Override
            public void onAdClick() {
                LogUtil.i("ad-oppo", "OppoBannerAgents " + "banner " + " onAdClick");
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_click", param);
                param.onClicked();
            }

            @Override
            public void onAdClose() {
                bannerActive = false;
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_close", param);

                // Shares its teardown with an external close by going through onBannerClose.
                onBannerClose(param);
            }

            @Override
            public void onAdFailed(String s) {
            }

            @Override
            public void onAdFailed(int errCode, String errMsg) {
                LogUtil.e("ad-oppo", "OppoBannerAgents " + "banner" + " onAdFailed " + " eCode=" + errCode + " error:" + errMsg);
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_loadfail", param);
                bannerActive = false;
                // The container and ad are released before openFail, so the slot is free for the
                // next request. The SDK error code is passed as a string beside the fixed "-20".
                releaseBanner(param.getId());
                param.openFail("-20", "", String.valueOf(errCode), errMsg);
            }
        });
        // The ad is stored before the check below, so release can still destroy it even when
        // nothing gets attached.
        bannerAds.put(param.getId(), bannerAd);
        View adView = bannerAd.getAdView();
        // If the SDK gives no view, or another banner is already active, this ad stays in
        // bannerAds but is neither attached nor loaded.
        if (adView != null && !bannerActive) {
            bannerActive = true;
            FrameLayout mContentContainer = new FrameLayout(adContainer.getActivity()); // 用于承载广告的容器
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            int substyle = param.getSubstyle();

            LogUtil.i("ad-oppo", "OppoBannerAgents substyle = " + substyle);
            // Substyle 0 gives a fixed height converted from 55 by DipUtils.dip2px; any other
            // value keeps WRAP_CONTENT.
            if (substyle == 0) {
                height = DipUtils.dip2px(adContainer.getActivity(), 55);
            }
            FrameLayout.LayoutParams bannerLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT, height);

            // The ad view fills the container's width. The container, not the ad view, is stored
            // and added, so removing it detaches the whole banner.
            mContentContainer.addView(adView, bannerLayoutParams); // 承载广告
            bannerViews.put(param.getId(), mContentContainer);
            adContainer.addADView(mContentContainer, "banner");
            LogUtil.i("ad-oppo", "OppoBannerAgents " + "BannerAd.loadAd");
            AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_load", param);
            // Loading starts only after the container is in the layout.
            bannerAd.loadAd();
        }
    }

    /**
     * Clears the flag again because releaseBanner clears it only when a container existed for this
     * id.
     */
    public void onBannerClose(final ADParam param) {
        LogUtil.i("ad-oppo", "OppoBannerAgents " + "banner " + " onAdClose");
        releaseBanner(param.getId());
        bannerActive = false;
        param.setStatusClosed();
    }

    /**
     * Marks the request as not preloaded and already load-successful, without any SDK call.
     */
    public void skipPreload(final ADParam param) {
        param.setNotPreLoadAd();
        param.setStatusLoadSuccess();
    }
}
