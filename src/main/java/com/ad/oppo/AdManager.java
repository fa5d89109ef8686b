/*
 * Routes ad requests to one agent per ad format, chosen by the type string on each ADParam. Loads
 * that arrive before the ad SDK has finished initialising are kept in pendingParams by param id.
 * They are replayed once loadAdSource's initialisation succeeds. Splash requests from openSplash
 * and openSplashFromConfig also wait for initialisation. They then go to the splash agent when the
 * type is "splash", and to the native loader for any other type.
 */
package com.ad.oppo;

import android.util.SparseArray;

import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.ADSourceParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.oppo.adapter.OppoSdkInitializer;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public class AdManager {

    public static AdManager instance;

    /**
     * Creates the manager on the first call and returns that same object afterwards, so every
     * caller shares one set of agents and one pending map.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Each agent is created once with the manager and keeps its own per-id state, so load, open
     * and close for the same param must go through this same instance.
     */
    public VideoAgent videoAgent = new VideoAgent();
    public NativeAdLoader nativeAgent = new NativeAdLoader();
    public PlaqueVideoAgent plaqueVideoAgent = new PlaqueVideoAgent();
    public NativeAdModel yuansAgent = new NativeAdModel();
    public BannerAgent bannerAgent = new BannerAgent();
    public InterstitialAgent plaqueAgent = new InterstitialAgent();
    public SplashAgent splashAgent = new SplashAgent();
    /**
     * Keyed by param id, so a second load for the same id before initialisation replaces the first
     * rather than queueing both.
     */
    public SparseArray<ADParam> pendingParams = new SparseArray<>();

    /**
     * Frees whatever the matching agent holds for a param whose request timed out. All four native
     * types (natPlaque, msg, natSplash, natBanner) go to the native loader. Types with no case,
     * such as "splash", release nothing.
     */
    public void clearTimeOutAd(ADParam param) {
        String type = param.getType();
        LogUtil.i("ad-oppo", "OppoAdManager clearTimeOutAd type " + type + ",openType=" + param.getOpenType());
        switch (type) {
            case "natPlaque":
                nativeAgent.releaseAd(param);
                break;
            case "yuans":
                yuansAgent.release(param);
                break;
            case "plaque":
                plaqueAgent.release(param);
                break;
            case "banner":
                bannerAgent.release(param);
                break;
            case "msg":
            case "natSplash":
                nativeAgent.releaseAd(param);
                break;
            case "plaqueVideo":
                plaqueVideoAgent.releaseAd(param);
                break;
            case "video":
                videoAgent.closeAd(param);
                break;
            case "natBanner":
                nativeAgent.releaseAd(param);
                break;
        }
    }

    /**
     * Shows an already loaded ad. "banner" loads and shows in one step, and "splash" loads
     * straight into the given container. Native and "yuans" types have no case here, so this call
     * does nothing for them.
     */
    public void openAd(ADParam param, ADContainer container) {
        String type = param.getType();
        LogUtil.i("ad-oppo", "OppoAdManager openAD type " + type + ",openType=" + param.getOpenType());
        switch (type) {
            case "video":
                videoAgent.openVideo(param, container);
                break;
            case "plaqueVideo":
                plaqueVideoAgent.showAd(param);
                break;
            case "plaque":
                plaqueAgent.show(param, container);
                break;
            case "banner":
                bannerAgent.loadBanner(param, container);
                break;
            case "splash":
                splashAgent.load(param, container);
        }
    }

    /**
     * The SDK is initialised with the param's app id first, and the splash is only started in the
     * success callback. A failed initialisation therefore starts no splash from here.
     */
    public void openSplash(final ADParam param, final String adType) {
        OppoSdkInitializer.getInstance().initOppoAd(param.getAppid(), SDKManager.getInstance().getApplication(), new OppoSdkInitializer.InitCallback() {
            @Override
            public void onSuccess() {
                LogUtil.i("ad-oppo", "OppoAdManager -- openSplash onSuccess");
                if (adType.equals("splash")) {
                    splashAgent.load(param, null);
                } else {
                    nativeAgent.loadAdvanceAd(param);
                }
            }
        });
    }

    /**
     * Initialises the SDK for the ad source, then passes each queued param to loadAd in index
     * order. The map is cleared afterwards so a later successful init does not load them a second
     * time.
     */
    public void loadAdSource(@NotNull ADSourceParam param) {
        LogUtil.i("ad-oppo", "OppoAdManager -- loadAdSource");
        OppoSdkInitializer.getInstance().initOppoAd(param.getAppId(), SDKManager.getInstance().getApplication(), new OppoSdkInitializer.InitCallback() {
            @Override
            public void onSuccess() {
                LogUtil.i("ad-oppo", "OppoAdManager -- loadAdSource onSuccess");
                if (pendingParams.size() > 0) {
                    for (int i = 0; i < pendingParams.size(); i++) {
                        if (pendingParams.valueAt(i) != null) {
                            loadAd(pendingParams.valueAt(i));
                        }
                    }
                    pendingParams.clear();
                }
            }
        });
    }

    /**
     * Builds the ADParam from raw config values with id "-1", then follows the same init-then-load
     * path as openSplash.
     */
    public void openSplashFromConfig(String code, String appId, String appKey, final String adType) {
        LogUtil.i("ad-oppo", "OppoAdManager -- openSplash");
        HashMap<String, String> map = new HashMap<>();
        map.put("code", code);
        map.put("appid", appId);
        map.put("appkey", appKey);
        map.put("type", adType);
        map.put("adAgentName", SDKManager.getInstance().getAdapterName());
        map.put("id", "-1");
        final ADParam param = new ADParam(map);
        OppoSdkInitializer.getInstance().initOppoAd(appId, SDKManager.getInstance().getApplication(), new OppoSdkInitializer.InitCallback() {
            @Override
            public void onSuccess() {
                LogUtil.i("ad-oppo", "OppoAdManager -- openSplash onSuccess");
                if (adType.equals("splash")) {
                    splashAgent.load(param, null);
                } else {
                    nativeAgent.loadAdvanceAd(param);
                }
            }
        });
    }

    /**
     * Forwarded from the activity's resume so the agents can finish shows whose end they only
     * learn about when the app returns to the front.
     */
    public void resumeAds() {
        videoAgent.onResume();
        plaqueVideoAgent.onResume();
        splashAgent.finishIfClicked();
    }

    /**
     * Only "plaqueVideo" and "plaque" record the sdk_ad_close event here. For banner and video,
     * closing is left wholly to the agent.
     */
    public void closeAd(ADParam param) {
        String type = param.getType();
        LogUtil.i("ad-oppo", "OppoAdManager Close type " + type + ",openType=" + param.getOpenType());
        switch (type) {
            case "plaqueVideo":
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_close", param);
                plaqueVideoAgent.onAdClosed(param);
                break;
            case "plaque":
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_close", param);
                plaqueAgent.onInterstitialClose(param);
                break;
            case "banner":
                bannerAgent.onBannerClose(param);
                break;
            case "video":
                videoAgent.destroyAd(param);
                break;
        }
    }

    /**
     * A null param is logged and dropped.
     */
    public void loadAd(ADParam param) {
        if (param == null) {
            LogUtil.i("ad-oppo", "OppoAdManager loadAD adParam == null");
            return;
        }
        String type = param.getType();
        LogUtil.i("ad-oppo", "OppoAdManager loadAD type " + type);
        // Before initialisation the param is only queued, and loadAdSource passes it back in here
        // later.
        if (!OppoSdkInitializer.getInstance().isInitialized()) {
            pendingParams.put(param.getId(), param);
            return;
        }
        switch (type) {
            case "banner":
                bannerAgent.skipPreload(param);
                break;
            case "natPlaque":
                nativeAgent.loadAdvanceAd(param);
                break;
            case "natBanner":
                nativeAgent.loadAdvanceAd(param);
                break;
            case "natSplash":
                nativeAgent.loadAdvanceAd(param);
                break;
            case "video":
                videoAgent.loadVideo(param);
                break;
            case "yuans":
                yuansAgent.loadNative(param);
                break;
            // No splash is fetched at this point: the param is marked as not preloaded and already
            // loaded, and the real load happens in openAd.
            case "splash":
                param.setNotPreLoadAd();
                param.setStatusLoadSuccess();
                break;
            case "plaque":
                plaqueAgent.loadInterstitial(param);
                break;
            case "plaqueVideo":
                plaqueVideoAgent.loadAd(param);
                break;
            case "msg":
                nativeAgent.loadAdvanceAd(param);
                break;
        }
    }
}
