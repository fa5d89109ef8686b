// Stand-in for the mobile ad SDK (com.heytap.msp.mobad.api).
package com.heytap.msp.mobad.api.ad;

import android.content.Context;

import com.heytap.msp.mobad.api.listener.INativeAdListener;
import com.heytap.msp.mobad.api.params.NativeAdError;

/** The legacy native ad: the stand-in serves none, so every load fails. */
public class NativeAd extends AdStandIn {
    private final INativeAdListener listener;

    public NativeAd(Context context, String posId, INativeAdListener listener) {
        super(posId);
        this.listener = listener;
    }

    public void loadAd() {
        post(fetchDelayMillis, new Runnable() {
            @Override
            public void run() {
                listener.onAdFailed(emptyPosId() ? new NativeAdError(ERROR_EMPTY_POS_ID, MSG_EMPTY_POS_ID)
                        : new NativeAdError(ERROR_NOT_READY, "legacy native ads are not served"));
            }
        });
    }

    public void destroyAd() {
        destroy();
    }
}
