// Stand-in for the mobile ad SDK (com.heytap.msp.mobad.api).
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/** What the stand-in ads share: delayed answers on the main looper; an empty position id fails. */
public abstract class AdStandIn {
    public static final int ERROR_EMPTY_POS_ID = 10400;
    public static final String MSG_EMPTY_POS_ID = "posId is empty";
    public static final int ERROR_NOT_READY = 10401;
    /** How long a fetch takes; a test may change it. */
    public static long fetchDelayMillis = 100;
    /** How long a stand-in video plays or a splash stays up. */
    public static long playMillis = 5000;

    private static Handler handler;
    protected final String posId;
    protected boolean destroyed;

    protected AdStandIn(String posId) {
        this.posId = posId;
    }

    static synchronized Handler handler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    protected boolean emptyPosId() {
        return TextUtils.isEmpty(posId);
    }

    /** Runs the callback later on the main looper, unless the ad is destroyed by then. */
    protected void post(long delayMillis, final Runnable callback) {
        handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.run();
                }
            }
        }, delayMillis);
    }

    protected void destroy() {
        destroyed = true;
    }

    static TextView creative(Context context, String label, int color) {
        TextView view = new TextView(context);
        view.setText(label);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(color);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(120);
        return view;
    }

    static TextView closeControl(FrameLayout frame) {
        TextView close = new TextView(frame.getContext());
        close.setText("×");
        close.setTag("close");
        close.setTextColor(Color.WHITE);
        frame.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return close;
    }

    static Dialog screen(Activity activity, View content) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(content);
        return dialog;
    }
}
