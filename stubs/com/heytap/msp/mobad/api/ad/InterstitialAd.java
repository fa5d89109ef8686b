// Stand-in for the mobile ad SDK (com.heytap.msp.mobad.api).
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.graphics.Color;

import com.heytap.msp.mobad.api.listener.IInterstitialAdListener;

/** An interstitial: loadAd fetches it; showAd puts it up in a dialog; dismissing the dialog closes it. */
public class InterstitialAd extends ScreenAd {
    private IInterstitialAdListener listener;

    public InterstitialAd(Activity activity, String posId) {
        super(activity, posId);
    }

    public void setAdListener(IInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        fetch();
    }

    public void showAd() {
        if (!showScreen("Interstitial ad", Color.rgb(0x8e, 0x24, 0xaa))) {
            return;
        }
        post(0, new Runnable() {
            @Override
            public void run() {
                listener.onAdShow();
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
