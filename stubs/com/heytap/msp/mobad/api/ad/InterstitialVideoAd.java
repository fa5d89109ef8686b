// Stand-in for the mobile ad SDK (com.heytap.msp.mobad.api).
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.graphics.Color;

import com.heytap.msp.mobad.api.listener.IInterstitialVideoAdListener;

/** An interstitial video: plays for playMillis in a dialog, then completes and closes. */
public class InterstitialVideoAd extends ScreenAd {
    private final IInterstitialVideoAdListener listener;

    public InterstitialVideoAd(Activity activity, String posId, IInterstitialVideoAdListener listener) {
        super(activity, posId);
        this.listener = listener;
    }

    public void loadAd() {
        fetch();
    }

    public void showAd() {
        if (!showScreen("Interstitial video", Color.rgb(0x00, 0x89, 0x7b))) {
            return;
        }
        post(0, new Runnable() {
            @Override
            public void run() {
                listener.onAdShow();
            }
        });
        post(playMillis, new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    listener.onVideoPlayComplete();
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    void onReady() {
        listener.onAdReady();
    }

    @Override
    void onFailed(int code, String msg) {
        listener.onAdFailed(code, msg);
    }

    @Override
    void onClicked() {
        listener.onAdClick();
    }

    @Override
    void onDismissed() {
        listener.onAdClose();
    }
}
