// Stand-in for the mobile ad SDK (com.heytap.msp.mobad.api).
package com.heytap.msp.mobad.api.listener;

public interface IRewardVideoAdListener {
    void onAdSuccess();

    void onReward(Object... args);

    void onAdFailed(int code, String msg);

    void onAdFailed(String msg);

    void onVideoPlayStart();

    void onVideoPlayError(String msg);

    void onAdClick(long timeStamp);

    void onVideoPlayClose(long timeStamp);

    void onVideoPlayComplete();

    void onLandingPageOpen();

    void onLandingPageClose();
}
