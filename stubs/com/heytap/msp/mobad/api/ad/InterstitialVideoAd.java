// Stand-in for the mobile ad SDK (com.heytap.msp.mobad.api), written from its callers in this project.
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;

import com.heytap.msp.mobad.api.listener.IInterstitialVideoAdListener;

/**
 * An interstitial video: loadAd fetches it; showAd plays it in a dialog for playMillis, then
 * reports the completion and closes. Dismissing the dialog earlier closes it without completion.
 */
public class InterstitialVideoAd extends AdStandIn {
    private final Activity activity;
    private final IInterstitialVideoAdListener listener;
    private boolean ready;
    private Dialog dialog;

    public InterstitialVideoAd(Activity activity, String posId, IInterstitialVideoAdListener listener) {
        super(posId);
        this.activity = activity;
        this.listener = listener;
    }

    public void loadAd() {
        post(fetchDelayMillis, new Runnable() {
            @Override
            public void run() {
                if (emptyPosId()) {
                    listener.onAdFailed(ERROR_EMPTY_POS_ID, MSG_EMPTY_POS_ID);
                    return;
                }
                ready = true;
                listener.onAdReady();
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
        View creative = creative(activity, "Interstitial video " + posId, Color.rgb(0x00, 0x89, 0x7b));
        creative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!destroyed) {
                    listener.onAdClick();
                }
            }
        });
        dialog = screen(activity, creative);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (!destroyed) {
                    listener.onAdClose();
                }
            }
        });
        dialog.show();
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

    public void destroyAd() {
        destroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
