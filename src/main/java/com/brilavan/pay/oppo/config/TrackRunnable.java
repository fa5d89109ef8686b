/*
 * Polls, while the login switch is on, whether the login, real-name and anti-addiction screens
 * have been flagged as shown in MMKV, and reports each one as a TJManager event at most once per
 * instance. Each run counts one tick. After MAX_TIME runs, or as soon as LoginSwitch.loginOpen
 * returns false, it cancels the Future handed in through setFuture, so setFuture must receive the
 * scheduled task's Future for polling to stop. Events are sent only in the main process, though
 * ticks are counted in every process.
 */
package com.brilavan.pay.oppo.config;

import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.MMKVUtils;
import com.brilavan.core.common.utils.ProcessUtils;
import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.tj.TJManager;

import java.util.HashMap;
import java.util.concurrent.Future;

import unnamed.LoginSwitch;

public class TrackRunnable implements Runnable {

    public String TAG = "pay-oppo";

    /**
     * Future of the scheduled task that runs this object; it is cancelled with interruption to end
     * the polling.
     */
    public Future mFuture;

    /**
     * 是否主进程
     */
    public boolean isMainProgress;
    public boolean isShowLogin;
    public boolean isShowRealName;
    public boolean isShowAdult;

    /**
     * 是否已埋点登录
     */
    public boolean isTrackLogin;
    /**
     * 是否已埋点实名
     */
    public boolean isTrackRealName;
    /**
     * 是否已埋点防沉迷
     */
    public boolean isTrackAdult;

    /**
     * Together with mCurrentTime, stops polling after 120 runs whether or not any event was sent.
     */
    public final int MAX_TIME = 120;

    public int mCurrentTime;

    @Override
    public void run() {
        isMainProgress = ProcessUtils.isMainProcess(CoreManager.getInstance().getContext());
        boolean loginOpen = LoginSwitch.loginOpen();
        LogUtil.d(TAG, "track looper isMainProgress = " + isMainProgress +" loginOpen = " + loginOpen);
        if (!loginOpen) {
            LogUtil.d(TAG, "track looper break");
            // Without a Future the runnable cannot stop itself, and it keeps returning early on
            // every run.
            if (mFuture != null) {
                mFuture.cancel(true);
            }
            return;
        }
        if (isMainProgress) {
            processTrack();
        }
        mCurrentTime++;
        if (mCurrentTime >= MAX_TIME) {
            if (mFuture != null) {
                mFuture.cancel(true);
            }
        }
    }

    private void processTrack() {
        isShowLogin = MMKVUtils.getBoolean(OppoConfig.K_LN_H_S,false);
        isShowRealName = MMKVUtils.getBoolean(OppoConfig.K_RN_H_S,false);
        isShowAdult = MMKVUtils.getBoolean(OppoConfig.K_AI_H_S,false);
        // The else-if chain sends at most one event per run. If several flags are set at once,
        // they are reported on consecutive runs in login, real-name, anti-addiction order.
        if (isShowLogin && !isTrackLogin) {
            // Set before sending so the same event is not repeated on later runs, even though the
            // MMKV flag stays true.
            isTrackLogin = true;
            LogUtil.d(TAG, "-track app_login_ui_pop");
            TJManager.getInstance().event(CoreManager.getInstance().getContext(),"app_login_ui_pop");
        }else if (isShowRealName && !isTrackRealName) {
            isTrackRealName = true;
            LogUtil.d(TAG, "-track app_realname_pop");
            TJManager.getInstance().event(CoreManager.getInstance().getContext(),"app_realname_pop");
        }else if (isShowAdult && !isTrackAdult) {
            isTrackAdult = true;
            HashMap<String,String> map = new HashMap<>();
            // The anti-addiction event carries playable=0 as an extra parameter.
            map.put("playable","0");
            LogUtil.d(TAG, "-track app_antiaddiction_pop");
            TJManager.getInstance().event(CoreManager.getInstance().getContext(),"app_antiaddiction_pop",map);
        }
    }

    public void setFuture(Future future) {
        mFuture = future;
    }
}
