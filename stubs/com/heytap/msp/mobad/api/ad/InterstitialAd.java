// Stand-in for the mobile ad SDK (com.heytap.msp.mobad.api), written from its callers in this project.
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;

import com.heytap.msp.mobad.api.listener.IInterstitialAdListener;

/** An interstitial: loadAd fetches it; showAd puts it up in a dialog; dismissing the dialog closes it. */
public class InterstitialAd extends AdStandIn {
    private final Activity activity;
    private IInterstitialAdListener listener;
    private boolean ready;
    private Dialog dialog;

    public InterstitialAd(Activity activity, String posId) {
        super(posId);
        this.activity = activity;
    }

    public void setAdListener(IInterstitialAdListener listener) {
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
        View creative = creative(activity, "Interstitial ad " + posId, Color.rgb(0x8e, 0x24, 0xaa));
        dialog = screen(activity, creative);
        creative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!destroyed) {
                    listener.onAdClick();
                }
            }
        });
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
    }

    public void destroyAd() {
        destroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
