package com.brilavan.ad.nat.dispatch;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.NativeDispachProxy;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.NativeData;
import com.brilavan.ad.nat.base.BaseNativeView;
import com.brilavan.ad.nat.base.IBaseView;
import com.brilavan.ad.nat.base.OnCloseListener;
import com.brilavan.ad.nat.view.MixNativeBannerView;
import com.brilavan.ad.nat.view.NativeEmbeddedAdView;
import com.brilavan.ad.nat.view.NativeGifBannerView;
import com.brilavan.ad.nat.view.NativeIconView;
import com.brilavan.ad.nat.view.NativeSplashView;
import com.brilavan.ad.nat.view.NewNativeMsgView;
import com.brilavan.ad.nat.view.NewNativePlaqueView;
import com.brilavan.ad.nat.view.NewNativeYuansView;
import com.brilavan.ad.nat.view.NewYearBannerView;
import com.brilavan.ad.nat.view.NewYearPlaqueView;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.kinetic.api.CoreManager;

/**
 * Routes native ad data to a view class chosen by ad type, open type and substyle, and tracks live
 * views and data in SparseArrays keyed by ADParam id. Negative ids are never stored in the view
 * map.
 */
public class NativeDispatch {

    public String TAG = "msg-style";
    public SparseArray<NativeData> nativeDataArray = new SparseArray<>();   // 用于 保存非开屏的原生广告数据
    public SparseArray<IBaseView> nativeViewArray = new SparseArray<>();    // 用于 保存 ADParam.id 和 IBaseNativeAD的对应关系
    public NativeSplashView nativeSplashView;

    /**
     * Maps the open type string to an index and then to a view. An unrecognised open type gives
     * -1, matches no case and returns null, which dispatchNativeAd turns into an open failure.
     */
    private IBaseView getMsgViewByOpentype(Context applicationContext, ADParam adParam, NativeAdData nativeAdData) {
        int opentype = 0;
        switch (adParam.getOpenType()) {
            case "icon":
                opentype = 0;
                break;
            case "msg":
                opentype = 1;
                break;
            case "banner":
                opentype = 2;
                break;
            case "plaque":
                opentype = 3;
                break;
            default:
                opentype = -1;
                break;
        }
        BaseNativeView baseNativeView = null;
        switch (opentype) {
            case 0:
                baseNativeView = new NativeIconView(applicationContext, nativeAdData);
                break;
            case 1:
                baseNativeView = new NewNativeMsgView(applicationContext, nativeAdData);
                break;
            case 2:
                // Banner substyle 5 uses the new-year view, 6 to 8 the gif view, and every other
                // value the mixed banner.
                if (adParam.getSubstyle() == 5) {
                    baseNativeView = new NewYearBannerView(applicationContext, nativeAdData);
                } else if (adParam.getSubstyle() > 5 && adParam.getSubstyle() < 9) {
                    baseNativeView = new NativeGifBannerView(applicationContext, nativeAdData);
                } else {
                    baseNativeView = new MixNativeBannerView(applicationContext, nativeAdData);
                }
                break;
            case 3:
                // Plaque substyles 16, 17 and 18 share one view; all other values fall through to
                // the default plaque view.
                switch (adParam.getSubstyle()) {
                    case 16:
                    case 17:
                    case 18:
                        baseNativeView = new NewYearPlaqueView(applicationContext, nativeAdData);
                        break;
                    default:
                        baseNativeView = new NewNativePlaqueView(applicationContext, nativeAdData);
                        break;
                }
                break;
        }
        return baseNativeView;
    }

    /**
     * The close listener is attached before the view is registered and shown, so a close fired
     * during showAd still finds and removes the map entries.
     */
    private void show(final ADParam adParam, ADContainer adContainer, IBaseView iBaseNativeAD) {

        iBaseNativeAD.setOnCloseListener(new OnCloseListener() {
            @Override
            public void onClose() {
                // An id of -1 (the config splash) is kept out of the arrays; nativeSplashView is
                // cleared when the view it holds closes, whatever its id.
                if (adParam.getId() != -1) {
                    removeBaseNativeView(adParam.getId());
                    removeNativeData(adParam.getId());
                }
                if (nativeSplashView == iBaseNativeAD) {
                    nativeSplashView = null;
                }
            }
        });
        putBaseNativeView(adParam.getId(), iBaseNativeAD);
        // A null container falls back to the container the SDK manager holds for this ADParam.
        if (adContainer != null) {
            iBaseNativeAD.showAd(adContainer);
        } else {
            iBaseNativeAD.showAd(SDKManager.getInstance().getADContainer(adParam));
        }
    }

    /**
     * Copies the incoming param into the stored one before closing, so the view closes with the
     * latest values. This always returns false, even when a view was closed.
     */
    public boolean closeEmbeddedAd(ADParam adParam) {
        ADParam srcAdParam = SDKManager.getInstance().getAdParam(adParam.getId());
        if (srcAdParam != null) {
            srcAdParam.update(adParam);
            IBaseView iBaseNativeAD = nativeViewArray.get(adParam.getId());
            if (iBaseNativeAD != null) {
                iBaseNativeAD.closeAd();
            }
        }
        return false;
    }


    /**
     * Only the first matching position that still has a live view is closed. The loop then breaks,
     * because closing can remove entries from nativeDataArray and shift the indices.
     */
    public void closeNativeAD(String positionName) {
        try {
            for (int i = 0; i < nativeDataArray.size(); i++) {
                final ADParam adParam = nativeDataArray.valueAt(i).getADParam();
                LogUtil.d("ad-manager", "PositionName: " + adParam.getPositionName());
                if (TextUtils.equals(adParam.getPositionName(), positionName)) {
                    IBaseView iBaseNativeAD = nativeViewArray.get(adParam.getId());
                    if (iBaseNativeAD != null) {
                        LogUtil.e("ad-manager", "SDKManager closeNativeAD adParam.id=" + adParam.getId());
                        closeNativeAdById(adParam.getId());
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e("ad-manager", "SDKManager closeNativeAD error", e);
        }
    }

    public void closeNativeAdById(int id) {
        IBaseView iBaseNativeAD = getBaseNativeViewById(id);
        if (iBaseNativeAD != null) {
            iBaseNativeAD.closeAd();
        }
    }

    /**
     * The cast to NativeAdData happens before the null check; a null cast is harmless, but a
     * non-null NativeData of another subclass would throw here.
     */
    public boolean dispatchNativeAd(ADParam adParam, ADContainer adContainer) {
        LogUtil.i(TAG, "NativeDispatch dispatchNativeAd adParam id:" + adParam.getId());
        String type = adParam.getType();
        NativeData nativeData = SDKManager.getInstance().getNativeData(adParam);
        Application applicationContext = CoreManager.getInstance().getApplication();
        NativeAdData nativeAdData = (NativeAdData) nativeData;
        String platform = adParam.getPlatformName();
        if (nativeData == null) {
            LogUtil.i(TAG, "NativeDispatch dispatchNativeAd NativeData is null");
            return false;
        }
        IBaseView iBaseNativeAD = null;
        switch (type) {
            case "msg":
            case "natPlaque":
            case "natBanner":
                iBaseNativeAD = getMsgViewByOpentype(applicationContext, adParam, nativeAdData);
                break;
            case "natSplash":
                iBaseNativeAD = new NativeSplashView(applicationContext, nativeAdData);
                break;
            case "yuans":
                iBaseNativeAD = new NewNativeYuansView(applicationContext, nativeAdData);
                // The yuans view reuses the subStyle value as its close-view size and then sets
                // subStyle to -1, so that later substyle checks do not use it as a style.
                adParam.setValue("closeViewSize", adParam.getValue("subStyle"));
                adParam.setValue("subStyle", "-1");
                break;

            // An unknown type drops the stored data, so an entry is not left behind when no view
            // is created.
            default:
                adParam.openFail("-19", "not find this platform : " + platform);
                LogUtil.i(TAG, "NativeDispatch openAD  not find this platform : " + platform);
                removeNativeData(adParam.getId());
                return false;
        }
        if (iBaseNativeAD == null) {
            adParam.openFail("-19", "baseNativeView is null");
            LogUtil.i(TAG, "NativeDispatch baseNativeView is null");
            removeNativeData(adParam.getId());
            return false;
        }
        show(adParam, adContainer, iBaseNativeAD);
        return true;
    }

    /**
     * Event 1 is forwarded as a click to the live view of the id, if there is one.
     */
    public void eventCallBack(int adViewId, int event, Object obj) {
        IBaseView iBaseNativeAD = nativeViewArray.get(adViewId);
        if (event == NativeDispachProxy.EventType.CLICK && iBaseNativeAD != null) {
            iBaseNativeAD.onClick();
        }
    }

    public IBaseView getBaseNativeViewById(int adViewId) {
        if (adViewId >= 0) {
            return nativeViewArray.get(adViewId);
        }
        return null;
    }

    public Object getNativeDataById(int adViewId) {
        if (adViewId >= 0) {
            return nativeDataArray.get(adViewId);
        }
        return null;
    }

    public boolean openEmbeddedAd(NativeData nativeData, ADContainer container) {
        try {
            show(nativeData.getADParam(), container, new NativeEmbeddedAdView(CoreManager.getInstance().getApplication(), (NativeAdData) nativeData));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return false;
        }
        return true;
    }

    public void putBaseNativeView(int adViewId, IBaseView baseNativeView) {
        if (adViewId >= 0) {
            nativeViewArray.put(adViewId, baseNativeView);
        }
    }

    /**
     * The first data stored for an id wins; later puts for the same id are ignored until
     * removeNativeData clears it.
     */
    public void putNativeData(int id, Object obj) {
        if (id >= 0 && nativeDataArray.get(id) == null) {
            nativeDataArray.put(id, (NativeData) obj);
        }
    }

    public void removeBaseNativeView(int adViewId) {
        if (adViewId >= 0) {
            nativeViewArray.remove(adViewId);
        }
    }

    public void removeNativeData(int id) {
        LogUtil.d(TAG, "NativeDispach removeNativeData");
        if (nativeDataArray.get(id) != null) {
            LogUtil.d(TAG, "NativeDispach nativeDataArray contain: " + id + "and nativeDataArray size is:" + nativeDataArray.size());
            nativeDataArray.remove(id);
            LogUtil.d(TAG, "NativeDispach nativeDataArray remove endand nativeDataArray size is:" + nativeDataArray.size());
        } else {
            LogUtil.d(TAG, "NativeDispach removeNativeData not contain:" + id);
        }
    }

    /**
     * Only one native splash is kept at a time; an existing one is closed before it is replaced.
     */
    public void showNatSplash(NativeData nativeData) {
        if (nativeSplashView != null) {
            nativeSplashView.closeAd();
        }
        ADParam adParam = nativeData.getADParam();
        nativeSplashView = new NativeSplashView(CoreManager.getInstance().getApplication(), (NativeAdData) nativeData);
        show(adParam, SDKManager.getInstance().getADContainer(adParam), nativeSplashView);
    }
}
