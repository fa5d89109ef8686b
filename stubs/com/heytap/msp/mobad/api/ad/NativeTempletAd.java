// Stand-in for the mobile ad SDK (com.heytap.msp.mobad.api).
package com.heytap.msp.mobad.api.ad;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.heytap.msp.mobad.api.listener.INativeTempletAdListener;
import com.heytap.msp.mobad.api.params.INativeTempletAdView;
import com.heytap.msp.mobad.api.params.NativeAdError;
import com.heytap.msp.mobad.api.params.NativeAdSize;

import java.util.ArrayList;
import java.util.List;

/** A template ad: one view per load; render() shows it; clicks and its close report. */
public class NativeTempletAd extends AdStandIn {
    private final Context context;
    private final INativeTempletAdListener listener;

    public NativeTempletAd(Context context, String posId, NativeAdSize size, INativeTempletAdListener listener) {
        super(posId);
        this.context = context;
        this.listener = listener;
    }

    public void loadAd() {
        post(fetchDelayMillis, new Runnable() {
            @Override
            public void run() {
                if (emptyPosId()) {
                    listener.onAdFailed(new NativeAdError(ERROR_EMPTY_POS_ID, MSG_EMPTY_POS_ID));
                    return;
                }
                List<INativeTempletAdView> list = new ArrayList<>();
                list.add(new TempletView());
                listener.onAdSuccess(list);
            }
        });
    }

    public void destroyAd() {
        destroy();
    }

    private class TempletView extends AdStandIn implements INativeTempletAdView {
        private final FrameLayout view = new FrameLayout(context);
        private boolean rendered;

        TempletView() {
            super(NativeTempletAd.this.posId);
        }

        @Override
        public View getAdView() {
            return view;
        }

        @Override
        public void render() {
            post(0, new Runnable() {
                @Override
                public void run() {
                    if (rendered || NativeTempletAd.this.destroyed) {
                        return;
                    }
                    rendered = true;
                    View creative = creative(context, "Template ad " + posId, Color.rgb(0x5d, 0x40, 0x37));
                    view.addView(creative);
                    creative.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!destroyed) {
                                listener.onAdClick(TempletView.this);
                            }
                        }
                    });
                    closeControl(view).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!destroyed) {
                                listener.onAdClose(TempletView.this);
                            }
                        }
                    });
                    listener.onRenderSuccess(TempletView.this);
                    listener.onAdShow(TempletView.this);
                }
            });
        }

        @Override
        public void destroy() {
            super.destroy();
            view.removeAllViews();
        }
    }
}
