package com.brilavan.pay.manager;

import android.app.Activity;

/** The pay framework's front: the inited agent, lifecycle, exit and finished payments. */
public class PayManager {
    private static final PayManager instance = new PayManager();

    /**
     * Null until an agent finishes init; until then onResume and onPause do nothing.
     */
    private BasePayAgent payAgent;
    private Runnable openExitGameCallback;
    private PayResultListener payResultListener;

    public interface PayResultListener {
        void onPayFinish(PayParams payParams);
    }

    public static PayManager getInstance() {
        return instance;
    }

    /**
     * Package-private, reached only through BasePayAgent.onInitFinish.
     */
    void onInitFinish(BasePayAgent agent) {
        payAgent = agent;
    }

    public BasePayAgent getPayAgent() {
        return payAgent;
    }

    public void onResume(Activity activity) {
        if (payAgent != null) payAgent.onResume(activity);
    }

    public void onPause(Activity activity) {
        if (payAgent != null) payAgent.onPause(activity);
    }

    public void setOpenExitGameCallback(Runnable callback) {
        openExitGameCallback = callback;
    }

    /** The game's exit request: the agent's exit flow, or the framework's own without one. */
    public void openExitGame() {
        // A set callback replaces the default dialog entirely.
        if (openExitGameCallback != null) openExitGameCallback.run();
        else PayManagerImpl.getInstance().openDefaultExit();
    }

    public void setPayResultListener(PayResultListener listener) {
        payResultListener = listener;
    }

    /**
     * A result arriving with no listener set is dropped.
     */
    void onPayFinish(PayParams payParams) {
        if (payResultListener != null) payResultListener.onPayFinish(payParams);
    }
}
