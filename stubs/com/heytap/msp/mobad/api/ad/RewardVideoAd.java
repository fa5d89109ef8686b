// Stand-in for the mobile ad SDK (com.heytap.msp.mobad.api).
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.graphics.Color;

import com.heytap.msp.mobad.api.listener.IRewardVideoAdListener;
import com.heytap.msp.mobad.api.params.RewardVideoAdParams;

/** A reward video: played to the end it rewards; a click opens the landing page. */
public class RewardVideoAd extends ScreenAd {
    private final IRewardVideoAdListener listener;
    private boolean landingPageOpen;

    public RewardVideoAd(Activity activity, String posId, IRewardVideoAdListener listener) {
        super(activity, posId);
        this.listener = listener;
    }

    public void loadAd(RewardVideoAdParams params) {
        fetch();
    }

    public void showAd() {
        if (!showScreen("Reward video", Color.rgb(0xef, 0x6c, 0x00))) {
            return;
        }
        post(0, new Runnable() {
            @Override
            public void run() {
                listener.onVideoPlayStart();
            }
        });
        post(playMillis, new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing() && !landingPageOpen) {
                    listener.onVideoPlayComplete();
                    listener.onReward();
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    void onReady() {
        listener.onAdSuccess();
    }

    @Override
    void onFailed(int code, String msg) {
        listener.onAdFailed(code, msg);
    }

    @Override
    void onClicked() {
        listener.onAdClick(System.currentTimeMillis());
        if (!landingPageOpen) {
            landingPageOpen = true;
            listener.onLandingPageOpen();
        }
    }

    @Override
    void onDismissed() {
        if (landingPageOpen) {
            landingPageOpen = false;
            listener.onLandingPageClose();
        }
        listener.onVideoPlayClose(System.currentTimeMillis());
    }
}
