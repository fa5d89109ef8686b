// Stand-in for the mobile ad SDK (com.heytap.msp.mobad.api).
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

/** What the full-screen stand-in ads share: fetch, show in a dialog, click, dismissal. */
abstract class ScreenAd extends AdStandIn {
    protected final Activity activity;
    protected Dialog dialog;
    private boolean ready;

    ScreenAd(Activity activity, String posId) {
        super(posId);
        this.activity = activity;
    }

    abstract void onReady();

    abstract void onFailed(int code, String msg);

    abstract void onClicked();

    abstract void onDismissed();

    /** Fetches after the fetch delay: an empty position id fails, any other makes the ad ready. */
    void fetch() {
        post(fetchDelayMillis, new Runnable() {
            @Override
            public void run() {
                if (emptyPosId()) {
                    onFailed(ERROR_EMPTY_POS_ID, MSG_EMPTY_POS_ID);
                    return;
                }
                ready = true;
                onReady();
            }
        });
    }

    /** Shows the creative in a dialog; false, with a not-ready failure posted, when nothing is ready. */
    boolean showScreen(String label, int color) {
        if (!ready || destroyed) {
            post(0, new Runnable() {
                @Override
                public void run() {
                    onFailed(ERROR_NOT_READY, "ad is not ready");
                }
            });
            return false;
        }
        ready = false;
        View creative = creative(activity, label + " " + posId, color);
        creative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!destroyed) {
                    onClicked();
                }
            }
        });
        dialog = screen(activity, creative);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (!destroyed) {
                    onDismissed();
                }
            }
        });
        dialog.show();
        return true;
    }

    public void destroyAd() {
        destroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
