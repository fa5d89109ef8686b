/*
 * Loads template native ads and hands them to the ad framework as NativeAdData, whose media view
 * is the SDK's template view. loadNative creates the SDK ad and stores it in nativeAds. On
 * success, the first returned template view is kept in nativeViews, and listeners are attached to
 * the ADParam and the NativeAdData. When the host registers the ad for display, the stored view is
 * rendered; when the host closes it, the view is destroyed. renderingId is shared by all requests
 * and keeps a repeated register call from rendering again.
 */
package com.ad.oppo;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.heytap.msp.mobad.api.ad.NativeTempletAd;
import com.heytap.msp.mobad.api.listener.INativeTempletAdListener;
import com.heytap.msp.mobad.api.params.INativeTempletAdView;
import com.heytap.msp.mobad.api.params.NativeAdError;
import com.heytap.msp.mobad.api.params.NativeAdSize;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.NativeData;
import com.brilavan.ad.nat.ViewBinder;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.kinetic.api.CoreManager;

import java.util.List;

public class NativeAdModel {
    /**
     * Id of the last request whose register call was handled. It starts at -2, so the first
     * register for any other id renders. Only a change of id triggers a render: registering id 5
     * twice in a row renders once, while registering 5, then 7, then 5 renders three times.
     */
    public int renderingId = -2;
    /**
     * Holds the SDK loader for each request id, kept from loadNative until failure, release or
     * close.
     */
    public SparseArray<NativeTempletAd> nativeAds = new SparseArray<>();
    /**
     * Holds the template view for each request id, present only after a successful load with a
     * non-null view.
     */
    public SparseArray<INativeTempletAdView> nativeViews = new SparseArray<>();

    public NativeAdModel() {
    }

    /**
     * Destroys the template view and drops its nativeViews entry.
     */
    public void release(final ADParam param) {
        INativeTempletAdView templetAdView = nativeViews.get(param.getId());
        if (null != templetAdView) {
            // Exceptions from destroy are swallowed, so both entries are still removed; an id with
            // no entries is fine.
            try {
                templetAdView.destroy();
            } catch (Exception e) {
            }

        }
        nativeViews.remove(param.getId());
        nativeAds.remove(param.getId());
    }

    public void loadNative(final ADParam param) {
        LogUtil.i("ad-oppo", "OppoNativeModel " + "loadModelAd type:" + param.getType() + " -- adId:" + param.getCode());
        // Built with the builder's defaults; no size is set here.
        NativeAdSize size = new NativeAdSize.Builder().build();
        NativeTempletAd nativeTempletAd = new NativeTempletAd(CoreManager.getInstance().getApplication(), param.getCode(), size, new INativeTempletAdListener() {
            @Override
            public void onAdSuccess(List<INativeTempletAdView> list) {
                LogUtil.i("ad-oppo", "OppoNativeModel " + "onAdSuccess " + "list：" + (list != null));
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_loadsucc", param);
                // onDataLoaded is reported before the list is checked, so an empty result still
                // signals arrival and is then turned into a "-18" load failure.
                param.onDataLoaded();
                if (list == null || list.size() <= 0 || list.get(0) == null) {
                    param.setStatusLoadFail("-18", "INativeTempletAdView list is null", "-18", "INativeTempletAdView list is null");
                } else {
                    NativeAdData nativeAdData = new NativeAdData(CoreManager.getInstance().getApplication(), param);
                    // Only the first view in the list is used; any others are left untouched.
                    INativeTempletAdView adView = list.get(0);
                    View view = adView.getAdView();
                    if (view == null) {
                        // With no Android view, the template is destroyed and the load fails;
                        // nothing goes into nativeViews, though nativeAds keeps its entry.
                        adView.destroy();
                        param.setStatusLoadFail("-18", "AdView is null", "-18", "AdView is null");
                    } else {
                        nativeAdData.setMediaView(view);
                        nativeViews.put(param.getId(), adView);
                        // The close listener destroys the stored view and drops its entry.
                        param.setmNativeDataColseListener(new ADParam.NativeDataColseListener() {
                            @Override
                            public void nativeClose() {
                                INativeTempletAdView view = nativeViews.get(param.getId());
                                if (null != view) {
                                    view.destroy();
                                }
                                nativeViews.remove(param.getId());
                                nativeAds.remove(param.getId());
                            }
                        });
                        nativeAdData.setRegisterViewListener(new NativeData.RegisterViewListener() {
                            @Override
                            public void registerAd(ViewBinder binder, List<View> clickViews, FrameLayout.LayoutParams clickPareams) {
                                // renderingId is updated before the lookup, so even a failed
                                // lookup marks this id, and a second register for it does nothing.
                                if (renderingId != param.getId()) {
                                    renderingId = param.getId();
                                    INativeTempletAdView templetAdView = nativeViews.get(param.getId());
                                    if (templetAdView != null) {
                                        templetAdView.render();
                                    } else {
                                        param.openFail("-19", "registerAd INativeTempletAdView is null", "-19", "registerAd INativeTempletAdView is null");
                                    }
                                }


                            }
                        });
                        // Follows the same render-once rule as the ViewBinder path above; the
                        // parent group and click views passed in are not used, because the
                        // template view renders itself.
                        nativeAdData.setRegisterListener(new NativeData.RegisterListener() {

                            @Override
                            public void registerAd(ViewGroup adParent, List<View> clickViews, FrameLayout.LayoutParams clickPareams) {
                                if (renderingId != param.getId()) {
                                    renderingId = param.getId();
                                    INativeTempletAdView templetAdView = nativeViews.get(param.getId());
                                    if (templetAdView != null) {
                                        templetAdView.render();
                                    } else {
                                        param.openFail("-19", "registerAd INativeTempletAdView is null", "-19", "registerAd INativeTempletAdView is null");
                                    }
                                }
                            }
                        });
                        // Published only after both register listeners and the close listener are
                        // set, so the host gets data with its hooks in place.
                        param.setNativeDataLoadSuccess(nativeAdData);
                    }
                }
            }

            @Override
            public void onAdFailed(NativeAdError error) {
                LogUtil.i("ad-oppo", "OppoNativeModel " + "onAdFailed code=" + error.getCode() + " msg=" + error.getMsg());
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_loadfail", param);
                // A failed load drops only the loader; no view was stored for this id.
                nativeAds.remove(param.getId());
                param.setStatusLoadFail("-20", "", String.valueOf(error.getCode()), error.getMsg());
            }

            @Override
            public void onAdClose(INativeTempletAdView adView) {
                LogUtil.i("ad-oppo", "OppoNativeModel " + "onAdClose ");
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_close", param);
                // Destroys nothing itself; the template view is freed by the nativeClose listener
                // or by release.
                SDKManager.getInstance().closeAD(param);
            }

            @Override
            public void onAdShow(INativeTempletAdView adView) {
                LogUtil.i("ad-oppo", "OppoNativeModel " + "onAdShow ");
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_show", param);
                param.onADShow();
            }

            @Override
            public void onAdClick(INativeTempletAdView adView) {
                LogUtil.i("ad-oppo", "OppoNativeModel " + "onAdClick ");
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_click", param);
                param.onClicked();
            }

            @Override
            public void onRenderSuccess(INativeTempletAdView adView) {
                LogUtil.i("ad-oppo", "OppoNativeModel " + "onRenderSuccess ");
                // Render results are only tracked; the ADParam status is not changed, so a failed
                // render does not fail the request.
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_render_succ", param);
            }

            @Override
            public void onRenderFailed(NativeAdError error, INativeTempletAdView adView) {
                LogUtil.i("ad-oppo", "OppoNativeModel " + "onRenderFailed ");
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_render_fail", param);
            }
        });
        // Stored before loadAd, so the entry exists before any callback can remove it.
        nativeAds.put(param.getId(), nativeTempletAd);
        AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_load", param);
        nativeTempletAd.loadAd();
    }
}
