// Stand-in for the mobile ad SDK (com.heytap.msp.mobad.api).
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.heytap.msp.mobad.api.listener.IBannerAdListener;

/** A banner: its view is made at once; loadAd fills and shows it; a click or its close control reports. */
public class BannerAd extends AdStandIn {
    private final FrameLayout adView;
    private IBannerAdListener listener;
    private boolean shown;

    public BannerAd(Activity activity, String posId) {
        super(posId);
        adView = new FrameLayout(activity);
        View creative = creative(activity, "Banner ad " + posId, Color.rgb(0x1e, 0x6f, 0xd9));
        adView.addView(creative);
        creative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shown && !destroyed && listener != null) {
                    listener.onAdClick();
                }
            }
        });
        closeControl(adView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shown && !destroyed && listener != null) {
                    listener.onAdClose();
                }
            }
        });
    }

    public void setAdListener(IBannerAdListener listener) {
        this.listener = listener;
    }

    public View getAdView() {
        return adView;
    }

    public void loadAd() {
        post(fetchDelayMillis, new Runnable() {
            @Override
            public void run() {
                if (emptyPosId()) {
                    listener.onAdFailed(ERROR_EMPTY_POS_ID, MSG_EMPTY_POS_ID);
                    return;
                }
                listener.onAdReady();
                shown = true;
                listener.onAdShow();
            }
        });
    }

    public void destroyAd() {
        destroy();
    }
}
