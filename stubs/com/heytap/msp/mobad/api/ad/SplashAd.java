// Stand-in for the mobile ad SDK (com.heytap.msp.mobad.api).
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.heytap.msp.mobad.api.listener.ISplashAdListener;
import com.heytap.msp.mobad.api.params.SplashAdParams;

/** A portrait splash: fetched when made; shown, it covers the activity for playMillis. */
public class SplashAd extends AdStandIn {
    private final ISplashAdListener listener;
    private Dialog dialog;

    public SplashAd(final Activity activity, String posId, ISplashAdListener listener, final SplashAdParams params) {
        super(posId);
        this.listener = listener;
        post(fetchDelayMillis, new Runnable() {
            @Override
            public void run() {
                show(activity, params);
            }
        });
    }

    protected int orientation() {
        return LinearLayout.VERTICAL;
    }

    private void show(Activity activity, SplashAdParams params) {
        if (emptyPosId()) {
            listener.onAdFailed(ERROR_EMPTY_POS_ID, MSG_EMPTY_POS_ID);
            return;
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(orientation());
        View creative = creative(activity, "Splash ad " + posId, Color.rgb(0xc6, 0x28, 0x28));
        creative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!destroyed) {
                    listener.onAdClick();
                }
            }
        });
        layout.addView(creative, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        if (params != null && params.bottomArea != null) {
            layout.addView(params.bottomArea);
        }
        dialog = screen(activity, layout);
        dialog.show();
        listener.onAdShow();
        listener.onAdShow("");
        post(playMillis, new Runnable() {
            @Override
            public void run() {
                listener.onAdDismissed();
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
