// Stand-in for the mobile ad SDK (com.heytap.msp.mobad.api).
package com.heytap.msp.mobad.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.heytap.msp.mobad.api.listener.IInitListener;

/** Starts the ad service for an app id; the answer comes later on the main looper. */
public class MobAdManager {
    private static MobAdManager instance;

    public static synchronized MobAdManager getInstance() {
        if (instance == null) {
            instance = new MobAdManager();
        }
        return instance;
    }

    public void init(Context context, final String appId, InitParams params, final IInitListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId)) {
                    listener.onFailed("appId is empty");
                } else {
                    listener.onSuccess();
                }
            }
        });
    }
}
