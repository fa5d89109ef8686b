package com.brilavan.pay.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.brilavan.core.kinetic.api.CoreManager;

/** The pay framework's settings and hooks (context, meta-data, more games, second pay, exit). */
public class PayManagerImpl {
    private static final PayManagerImpl instance = new PayManagerImpl();

    private Context context;
    private Runnable openMoreGameCallback;
    /**
     * 0 until setSecondPay is called.
     */
    private int secondPay;
    private PaySecondCallback paySecondCallback;

    public interface PaySecondCallback {
        void onPay(PayParams params);
    }

    public static PayManagerImpl getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        // The application context is kept so this singleton does not hold an activity alive.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /** The app's meta-data value as a String, or null when absent. */
    public String modifyMeta(String key) {
        // setContext must have run first, or context is null and this throws; unlike Utils.meta,
        // an absent key gives null, not "".
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return meta == null || !meta.containsKey(key) ? null : String.valueOf(meta.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public void setOpenMoreGameCallback(Runnable callback) {
        openMoreGameCallback = callback;
    }

    public void openMoreGame() {
        // Without a callback the request does nothing.
        if (openMoreGameCallback != null) openMoreGameCallback.run();
    }

    public void setSecondPay(int secondPay) {
        this.secondPay = secondPay;
    }

    public int getSecondPay() {
        return secondPay;
    }

    public void setPaySecondCallback(PaySecondCallback callback) {
        paySecondCallback = callback;
    }

    /** The framework's retry of a payment that did not go through. */
    public void paySecond(PayParams params) {
        // Without a callback nothing is retried.
        if (paySecondCallback != null) paySecondCallback.onPay(params);
    }

    /** The framework's own exit flow: asks, and on confirm finishes the main activity. */
    public void openDefaultExit() {
        final Activity activity = CoreManager.getInstance().getActivity();
        // With no current activity the exit request is ignored.
        if (activity == null) return;
        // AlertDialog needs a Looper thread, so this must be called on the main thread.
        new AlertDialog.Builder(activity).setMessage("确定退出游戏吗？")
                .setPositiveButton("退出", (d, w) -> activity.finish())
                .setNegativeButton("取消", null)
                .show();
    }
}
