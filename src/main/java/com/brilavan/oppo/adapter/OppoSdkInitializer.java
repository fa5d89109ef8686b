/*
 * Starts the oppo mobile ad SDK and reports completion to any number of callers. Callers use
 * getInstance then initOppoAd. The first call with a non-empty app id clears notStarted, queues
 * its callback and runs initSdk. Later calls fire their callback at once if initialized is set, or
 * else join pendingCallbacks. The SDK listener sets initialized and drains the queue on success,
 * but on failure it resets notStarted so the next initOppoAd call starts the SDK again.
 */
package com.brilavan.oppo.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.heytap.msp.mobad.api.InitParams;
import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.listener.IInitListener;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.core.common.utils.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class OppoSdkInitializer {
    /**
     * Static, unlike initialized. It is true until an init attempt begins and is set back to true
     * when the SDK reports failure.
     */
    public static boolean notStarted = true;
    public boolean initialized;

    public static OppoSdkInitializer instance;

    /**
     * Callbacks waiting for SDK success. They are run in insertion order and then cleared inside
     * onSuccess.
     */
    public List<InitCallback> pendingCallbacks = new ArrayList<>();

    /**
     * Lazily creates the shared instance on the first call and returns it after that.
     */
    public static OppoSdkInitializer getInstance() {
        if (instance == null) {
            instance = new OppoSdkInitializer();
        }
        return instance;
    }

    private void initSdk(String appId, Context context) {
        LogUtil.d("ad-oppo","OppoInit initSDK");
        // SDK-wide display flags are set before the SDK init call, and the SDK is built with debug
        // off.
        SDKManager.getInstance().setAutoHideFlag(true);
        SDKManager.getInstance().setVisibilityType(0);
        InitParams params = new InitParams.Builder().setDebug(false).build();
        MobAdManager.getInstance().init(context,appId,params,new IInitListener() {
            @Override
            public void onSuccess() {
                LogUtil.d("ad-oppo","OppoInit sdk init success");
                initialized = true;
                if (pendingCallbacks.size() > 0) {
                    for (InitCallback callback : pendingCallbacks) {
                        callback.onSuccess();
                    }
                    // Clearing after the loop means a later success cannot fire the same callbacks
                    // twice.
                    pendingCallbacks.clear();
                }
            }

            @Override
            public void onFailed(String msg) {
                LogUtil.d("ad-oppo","OppoInit sdk init failed:" + msg);
                initialized = false;
                // Callbacks queued before the failure stay in pendingCallbacks and run only when a
                // later attempt succeeds.
                notStarted = true;
            }
        });
        // Runs as soon as the init call returns, without waiting for either listener method.
        disableHiddenApiWarning();
    }

    /**
     * Uses reflection to fetch the current ActivityThread object and set its
     * mHiddenApiWarningShown field to true. Any exception along the way is swallowed.
     */
    private void disableHiddenApiWarning() {
        try {
            Class clazz = Class.forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = clazz.getDeclaredMethod("currentActivityThread");
            currentActivityThreadMethod.setAccessible(true);
            Object activityThread = currentActivityThreadMethod.invoke(null);
            Field mHiddenApiWarningShown = clazz.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
        }
    }

    public interface InitCallback {
        void onSuccess();
    }

    public void initOppoAd(String appId, Context context, InitCallback callback) {
        LogUtil.d("ad-oppo","OppoInit init oppo ad sdk");
        if (notStarted) {
            // An empty app id ends this call without queuing the callback; the next call with an
            // app id starts the SDK.
            if (TextUtils.isEmpty(appId)) {
                LogUtil.d("ad-oppo","OppoInit init failed: appid is null");
                return;
            }
            notStarted = false;
            pendingCallbacks.add(callback);
            initSdk(appId, context);
        } else {
            // Init has already begun, so the callback runs now if it finished, or waits for
            // onSuccess.
            if (initialized) {
                callback.onSuccess();
            } else {
                pendingCallbacks.add(callback);
            }
        }
    }

    public boolean isInitialized() {
        return initialized;
    }
}
