/*
 * Wraps one NativeDispatch, built in the constructor, behind a lazily created shared instance. Ad
 * code uses it to dispatch native ads, open and close embedded ads, store and fetch native data by
 * id, and report clicks. Every forwarding method first checks that the delegate exists and then
 * swallows any Throwable it raises, so callers get false, null or nothing instead of an exception.
 * If building the delegate fails, all later calls quietly become no-ops with those default
 * results.
 */
package com.brilavan.ad.common;

import com.brilavan.ad.nat.NativeData;
import com.brilavan.ad.nat.dispatch.NativeDispatch;
import com.brilavan.core.common.utils.LogUtil;

public class NativeDispachProxy {

    public static String TAG = "NativeDispachProxy";
    /**
     * Stays null when the NativeDispatch constructor throws an Exception; each method below tests
     * it before forwarding.
     */
    public NativeDispatch nativeDispatch = null;
    /**
     * Created on the first getInstance call and reused after that; nothing in this class resets
     * it.
     */
    public static NativeDispachProxy instance;

    public NativeDispachProxy() {
        try {
            // Only Exception is caught here, so an Error raised while building the delegate still
            // propagates out of this constructor and out of getInstance.
            nativeDispatch = new NativeDispatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * NativeDispatchProxy 实例化
     */
    public static NativeDispachProxy getInstance() {
        if (instance == null)
            instance = new NativeDispachProxy();

        return instance;
    }

    /**
     * 分发原生广告请求
     * 
     * @param adParam   广告参数
     * @param container 广告容器
     * @return          固定返回false
     */
    public boolean dispatchNativeAd(ADParam adParam, ADContainer container) {
        try {
            if (null != nativeDispatch)
                nativeDispatch.dispatchNativeAd(adParam, container);
        } catch (Throwable e) {
        }

        // The result is false whether the dispatch ran, was skipped or threw, so callers cannot
        // use it to detect success.
        return false;
    }

    /**
     * 打开内嵌广告
     * 
     * @param nativeData    原生广告数据
     * @param container     广告容器
     * @return              打开成功或失败
     */
    public boolean openEmbeddedAd(NativeData nativeData, ADContainer container) {
        // Stays false when the delegate is missing or throws, so a false result does not tell
        // those cases apart from an open the delegate refused.
        boolean ret = false;
        if (null != nativeDispatch) {
            try {
                ret = nativeDispatch.openEmbeddedAd(nativeData, container);
            } catch (Throwable e) {
            }
        }
        return ret;
    }

    /**
     * 关闭内嵌广告
     * 
     * @param adParam 广告参数
     * @return        关闭广告成功或失败
     */
    public boolean closeEmbeddedAd(ADParam adParam) {
        boolean ret = false;
        if (null != nativeDispatch) {
            try {
                ret = nativeDispatch.closeEmbeddedAd(adParam);
            } catch (Throwable e) {
            }
            return ret;
        }

        return ret;
    }

    /**
     * 获取原生广告数据
     * 
     * @param id   广告ID
     * @return     原生广告数据，失败返回null
     */
    public Object getNativeDataById(int id) {
        // Null covers a missing delegate and a delegate that threw, besides any null the delegate
        // itself returns.
        Object obj = null;
        if (null != nativeDispatch) {
            try {
                obj = nativeDispatch.getNativeDataById(id);
            } catch (Throwable e) {
            }
        }

        return obj;
    }

    /**
     * 保存原生广告数据
     * 
     * @param id        广告ID
     * @param data      原生广告数据
     */
    public void putNativeData(int id, Object data) {
        if (null != nativeDispatch) {
            try {
                nativeDispatch.putNativeData(id, data);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * 移除原生广告数据
     * 
     * @param id  广告Id
     */
    public void removeNativeData(int id) {
        // The log line is written even when no delegate exists, so it does not show that the
        // removal happened.
        LogUtil.d(TAG, "NativeDispachProxy removeNativeData");
        if (null != nativeDispatch) {
            try {
                nativeDispatch.removeNativeData(id);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * 事件回调类型
     */
    public static class EventType {
        public static final int CLICK = 1;
    }

    /**
     * 回调点击事件
     * 
     * @param id 广告Id
     */
    public void onClicked(int id) {
        if (null != nativeDispatch) {
            try {
                // Clicks go through the generic event callback with type CLICK (1) and no extra
                // payload.
                nativeDispatch.eventCallBack(id, EventType.CLICK, null);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * 关闭原生子广告
     * 
     * @param id 广告Id
     */
    public void closeNativeAdById(int id) {
        if (null != nativeDispatch) {
            try {
                nativeDispatch.closeNativeAdById(id);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * 关闭原生子广告
     * 
     * @param placeId    广告Id
     */
    public void closeNativeAD(String placeId) {
        if (nativeDispatch != null) {
            try {
                nativeDispatch.closeNativeAD(placeId);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * 展示原生开屏广告
     * 
     * @param natData 原生广告数据
     */
    public void showNatSplash(NativeData natData) {
        if (nativeDispatch != null) {
            try {
                nativeDispatch.showNatSplash(natData);
            } catch (Throwable e) {
            }
        }
    }
}
