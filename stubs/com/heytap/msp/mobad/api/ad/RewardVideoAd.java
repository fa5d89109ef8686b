// Stand-in for the mobile ad SDK (com.heytap.msp.mobad.api), written from its callers in this project.
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;

import com.heytap.msp.mobad.api.listener.IRewardVideoAdListener;
import com.heytap.msp.mobad.api.params.RewardVideoAdParams;

/**
 * A reward video: loadAd fetches it; showAd plays it in a dialog for playMillis, then reports the
 * completion and the reward and closes. Dismissing the dialog earlier closes it unrewarded. A
 * click opens the landing page (and pauses the video); a dismissal then closes the landing page
 * first.
 */
public class RewardVideoAd extends AdStandIn {
    private final Activity activity;
    private final IRewardVideoAdListener listener;
    private boolean ready;
    private boolean landingPageOpen;
    private Dialog dialog;

    public RewardVideoAd(Activity activity, String posId, IRewardVideoAdListener listener) {
        super(posId);
        this.activity = activity;
        this.listener = listener;
    }

    public void loadAd(RewardVideoAdParams params) {
        post(fetchDelayMillis, new Runnable() {
            @Override
            public void run() {
                if (emptyPosId()) {
                    listener.onAdFailed(ERROR_EMPTY_POS_ID, MSG_EMPTY_POS_ID);
                    return;
                }
                ready = true;
                listener.onAdSuccess();
            }
        });
    }

    public void showAd() {
        if (!ready || destroyed) {
            post(0, new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailed(ERROR_NOT_READY, "ad is not ready");
                }
            });
            return;
        }
        ready = false;
        View creative = creative(activity, "Reward video " + posId, Color.rgb(0xef, 0x6c, 0x00));
        creative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (destroyed) {
                    return;
                }
                listener.onAdClick(System.currentTimeMillis());
                if (!landingPageOpen) {
                    landingPageOpen = true;
                    listener.onLandingPageOpen();
                }
            }
        });
        dialog = screen(activity, creative);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (destroyed) {
                    return;
                }
                if (landingPageOpen) {
                    landingPageOpen = false;
                    listener.onLandingPageClose();
                }
                listener.onVideoPlayClose(System.currentTimeMillis());
            }
        });
        dialog.show();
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

    public void destroyAd() {
        destroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
