package com.brilavan.pay.oppo.agents;

import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.tj.TJManager;
import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;

import org.json.JSONObject;

/** Application-level login state of the store SDK. */
public class OppoApplicationAgent {
    public static boolean sOpInit = false;
    /**
     * Nothing in this class sets sLogined, so the callbacks report whatever value it already
     * holds.
     */
    public static boolean sLogined = false;
    public static boolean sRealName = false;
    public static int sUserAge = 0;
    public static String sUserSsoid = "";

    /**
     * After a successful login: reports it, loads the user's ssoid, then the verified age (which
     * marks real-name done), and answers with isSuc = logged in, isFcm = real-name data known.
     */
    public static void doTrackLoginSuccess(final OppoLoginCallback callback) {
        TJManager.getInstance().event(CoreManager.getInstance().getContext(), "app_login_success");
        GameCenterSDK.getInstance().doGetTokenAndSsoid(new ApiCallback() {
            @Override
            public void onSuccess(String resultMsg) {
                try {
                    // Unreadable JSON keeps the previous ssoid, and the age lookup still runs.
                    sUserSsoid = new JSONObject(resultMsg).optString("ssoid", "");
                } catch (Exception e) {
                    LogUtil.d(OppoAgent.TAG, "ssoid not read: " + resultMsg);
                }
                loadVerifiedInfo(callback);
            }

            @Override
            public void onFailure(String resultMsg, int resultCode) {
                // The age is fetched even when the ssoid lookup fails, so each SDK answer leads to
                // one callback.
                loadVerifiedInfo(callback);
            }
        });
    }

    private static void loadVerifiedInfo(final OppoLoginCallback callback) {
        GameCenterSDK.getInstance().doGetVerifiedInfo(new ApiCallback() {
            @Override
            public void onSuccess(String resultMsg) {
                try {
                    // trim allows surrounding whitespace; a non-number leaves sUserAge and
                    // sRealName as they were.
                    sUserAge = Integer.parseInt(resultMsg.trim());
                    // Never reset here, so once true it stays true for the process.
                    sRealName = true;
                } catch (NumberFormatException e) {
                    LogUtil.d(OppoAgent.TAG, "age not read: " + resultMsg);
                }
                // state is always 0.
                callback.onResult(sLogined, 0, sRealName);
            }

            @Override
            public void onFailure(String resultMsg, int resultCode) {
                // Failure reports isFcm false even when an earlier call set sRealName.
                callback.onResult(sLogined, 0, false);
            }
        });
    }
}
