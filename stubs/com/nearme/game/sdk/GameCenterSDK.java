// Stand-in for the store's game-center SDK (com.nearme.game.sdk): a sign-in and billing service.
// Login, the user's ssoid and real-name data fail until a test signs a user in (setLogin) and sets a
// verified age; pay answers unpaid unless a test sets another answer; the exit dialog is confirmed only
// after a test's own setExitConfirmed(true).
package com.nearme.game.sdk;

import android.app.Activity;
import android.content.Context;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;

public class GameCenterSDK {
    public static final int PAY_UNPAID = 0, PAY_PAID = 1, PAY_CARRIER = 2;

    private static GameCenterSDK instance = new GameCenterSDK();
    private static String appSecret;

    private String ssoid;
    private int verifiedAge = -1;
    private int payAnswer = PAY_UNPAID;
    private boolean exitConfirmed;
    private PayInfo lastPayInfo;
    private int jumpCount;

    public static GameCenterSDK getInstance() {
        return instance;
    }

    public static void init(String secret, Context context) {
        appSecret = secret;
    }

    public static String getAppSecret() {
        return appSecret;
    }

    /** Back to a fresh, uninitialised service with nobody signed in. */
    public static void reset() {
        instance = new GameCenterSDK();
        appSecret = null;
    }

    /** A test signs a user in (null signs out). */
    public void setLogin(String ssoid) {
        this.ssoid = ssoid;
    }

    /** A test sets the signed-in user's verified age (-1: not verified). */
    public void setVerifiedAge(int age) {
        verifiedAge = age;
    }

    /** A test sets how the next payments are answered: PAY_UNPAID, PAY_PAID or PAY_CARRIER. */
    public void setPayAnswer(int answer) {
        payAnswer = answer;
    }

    /** A test has the user confirm the exit dialog. */
    public void setExitConfirmed(boolean confirmed) {
        exitConfirmed = confirmed;
    }

    public PayInfo getLastPayInfo() {
        return lastPayInfo;
    }

    public int getJumpCount() {
        return jumpCount;
    }

    private boolean signedIn() {
        return appSecret != null && ssoid != null;
    }

    public void doLogin(Context context, ApiCallback callback) {
        if (signedIn()) callback.onSuccess("login success");
        else callback.onFailure("not logged in", 1004);
    }

    public void doGetTokenAndSsoid(ApiCallback callback) {
        if (signedIn()) callback.onSuccess("{\"token\":\"token-" + ssoid + "\",\"ssoid\":\"" + ssoid + "\"}");
        else callback.onFailure("not logged in", 1004);
    }

    public void doGetVerifiedInfo(ApiCallback callback) {
        if (signedIn() && verifiedAge >= 0) callback.onSuccess(String.valueOf(verifiedAge));
        else callback.onFailure("not verified", 1012);
    }

    public void doSinglePay(Context context, PayInfo payInfo, SinglePayCallback callback) {
        lastPayInfo = payInfo;
        if (!signedIn()) callback.onFailure("not logged in", 1004);
        else if (payAnswer == PAY_PAID) callback.onSuccess("paid");
        else if (payAnswer == PAY_CARRIER) callback.onCallCarrierPay(payInfo, true);
        else callback.onFailure("not paid", 1010);
    }

    public void onExit(Activity activity, GameExitCallback callback) {
        if (exitConfirmed) callback.exitGame();
    }

    public void jumpLeisureSubject() {
        jumpCount++;
    }
}
