/*
 * Loads rewarded video ads one per param id and turns the SDK's playback callbacks into exactly
 * one result per show. openVideo resets the per-show flags, saves the music stream volume and
 * starts the ad. The volume is restored on completion, on close and when a landing page opens.
 * sendVideoResult is the single exit: it reports success if the video completed or paid a reward,
 * and failure -17 otherwise. It is reached from video close, landing page close, resume after a
 * landing page, or a failure of the ad being shown. Because the flags are fields, one show is
 * tracked at a time.
 */
package com.ad.oppo;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.SparseArray;

import com.heytap.msp.mobad.api.ad.RewardVideoAd;
import com.heytap.msp.mobad.api.listener.IRewardVideoAdListener;
import com.heytap.msp.mobad.api.params.RewardVideoAdParams;
import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.core.common.utils.HandlerUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.kinetic.api.CoreManager;

/**
 * OPPO 激励视频广告处理类
 */
public class VideoAgent {
    /**
     * Captured by openVideo from the container's activity. savedVolume is the music stream level
     * written back when playback ends or leaves for a landing page.
     */
    public AudioManager audioManager;
    public int savedVolume = 0;
    public SparseArray<RewardVideoAd> ads = new SparseArray<>();
    public ADParam currentParam;
    /**
     * These three flags are reset by each openVideo. resultSent keeps sendVideoResult from
     * reporting one show twice.
     */
    public boolean videoComplete = false;
    public boolean resultSent = false;
    public boolean isRewarded = false;
    /**
     * Set when a landing page opens, which lets onResume or onLandingPageClose end the show.
     */
    public boolean isClosing;
    /**
     * Delayed fallback that sends onADShow if playback never reports its start.
     */
    public Runnable showTimeoutRunnable;

    /**
     * Example: videoComplete false and isRewarded true gives openSuccess. With both false the
     * result is openFail -17. Once resultSent is set, every later call returns at once. The ad is
     * destroyed at the end, so the next show needs a new loadVideo.
     */
    private void sendVideoResult(ADParam adParam) {
        LogUtil.i("ad-oppo", "OPPOVideoAgent video sendVideoResult adParam:" + adParam);
        if (resultSent || adParam == null) {
            return;
        }
        resultSent = true;
        this.isClosing = false;
        if (videoComplete || isRewarded) {
            LogUtil.i("ad-oppo", "OPPOVideoAgent video sendCallback openSuccess");
            adParam.openSuccess();
            videoComplete = false;
            isRewarded = false;
        } else {
            // On the failure path any pending delayed show event is cancelled.
            if (showTimeoutRunnable != null) {
                HandlerUtil.getHandler().removeCallbacks(showTimeoutRunnable);
                showTimeoutRunnable = null;
            }
            adParam.openFail("-17","Didn't finish watching the video","","");
        }
        // Clearing currentParam means a later onAdFailed for this id is no longer taken as a
        // failure of the current show.
        currentParam = null;
        adParam.setStatusClosed();
        destroyAd(adParam);
    }

    /**
     * Only sends a result after a landing page opened, for the case where the user comes back to
     * the app without a landing page close callback.
     */
    public void onResume() {
        if(isClosing){
            sendVideoResult(currentParam);
        }
    }

    public void closeAd(ADParam param) {
        destroyAd(param);
    }

    /**
     * The container must supply an activity, because the saved volume is read from its audio
     * service before anything is shown.
     */
    public void openVideo(final ADParam adParam, ADContainer container) {
        LogUtil.i("ad-oppo", "OPPOVideoAgent video openVideo,id=" + adParam.getId());
        resultSent = false;
        isRewarded = false;
        videoComplete = false;
        currentParam = adParam;
        this.isClosing = false;
        savedVolume = (audioManager = (AudioManager) container.getActivity().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
        RewardVideoAd rewardVideoAd = ads.get(adParam.getId());
        if (rewardVideoAd != null) {
            // Sends onADShow after 2000 ms unless onVideoPlayStart fires first, so the caller
            // still gets a show event.
            showTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    adParam.onADShow();
                }
            };
            HandlerUtil.postDelayed(showTimeoutRunnable, 2000L);
            rewardVideoAd.showAd();
        } else {
            // No ad is stored for this id, because loading never succeeded or the ad was already
            // destroyed.
            adParam.openFail("-18","RewardVideoAd is null","","");
            destroyAd(adParam);
        }
    }

    /**
     * Destroys and then unmaps the ad. SDK exceptions are ignored so the entry is always removed.
     */
    public void destroyAd(ADParam param) {
        RewardVideoAd rewardVideoAd = ads.get(param.getId());
        if (rewardVideoAd != null) {
            try {
                rewardVideoAd.destroyAd();
            } catch (Exception e) {
            }
            ads.remove(param.getId());
        }
    }

    /**
     * Without a current activity the load fails at once with -14 and no ad is created.
     */
    public void loadVideo(final ADParam adParam) {
        LogUtil.i("ad-oppo", "OPPOVideoAgent loadVideo");
        final Activity activity = SDKManager.getInstance().getCurrentActivity();
        if (activity == null) {
            adParam.setStatusLoadFail("-14", "activity is null", "", "");
            return;
        }
        AdUtils.trackEvent(CoreManager.getInstance().getApplication(),"sdk_ad_load", adParam);
        RewardVideoAd rewardVideoAd = new RewardVideoAd(activity, adParam.getCode(), new IRewardVideoAdListener() {

            @Override
            public void onAdSuccess() {
                LogUtil.i("ad-oppo", "OPPOVideoAgent video onAdSuccess");
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(),"sdk_ad_loadsucc",adParam);
                adParam.onDataLoaded();
                adParam.setStatusLoadSuccess();
            }

            @Override
            public void onReward(Object... args) {
                LogUtil.i("ad-oppo", "OPPOVideoAgent video onReward()");
                isRewarded = true;
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(),"sdk_ad_reward",adParam);
                adParam.onADReward();
            }

            @Override
            public void onAdFailed(int errCode, String msg) {
                LogUtil.e("ad-oppo", "OPPOVideoAgent video onAdFailed,adParamId=" + adParam.getId() + " -- errorMsg=" + msg + " " + errCode);
                // A failure for the param being shown ends that show through sendVideoResult. Any
                // other failure is treated as a load failure and the ad is dropped.
                if (currentParam != null && adParam.getId() == currentParam.getId()) {
                    AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_show_error", adParam);
                    sendVideoResult(currentParam);
                } else {
                    AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_loadfail", adParam);
                    adParam.setStatusLoadFail("-20", "", String.valueOf(errCode), msg);
                    destroyAd(adParam);
                }
            }

            @Override
            public void onAdFailed(String s) {}

            @Override
            public void onVideoPlayStart() {
                LogUtil.i("ad-oppo", "OPPOVideoAgent video onVideoPlayStart");
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_show", adParam);
                if (showTimeoutRunnable != null) {
                    HandlerUtil.getHandler().removeCallbacks(showTimeoutRunnable);
                    showTimeoutRunnable = null;
                }
                adParam.onADShow();
            }

            @Override
            public void onVideoPlayError(String msg) {
                LogUtil.i("ad-oppo", "OPPOVideoAgent video onVideoPlayError:" + msg);
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_show_error", adParam);
                // Reports the open failure directly with code -5 and does not go through
                // sendVideoResult.
                adParam.openFail("-5", msg, "", msg);
            }

            @Override
            public void onAdClick(long timeStamp) {
                LogUtil.i("ad-oppo", "OPPOVideoAgent video onAdClick");
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(),"sdk_ad_click", adParam);
                if (adParam != null) {
                    adParam.onClicked();
                }
            }

            @Override
            public void onVideoPlayClose(long timeStamp) {
                LogUtil.i("ad-oppo", "OPPOVideoAgent video onVideoPlayClose,id=" + adParam.getId() + ",videoComplete=" + videoComplete + ",isReward=" + isRewarded);
                if (audioManager != null) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                }
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(),"sdk_ad_close", adParam);
                if (adParam != null) {
                    sendVideoResult(adParam);
                }
            }

            @Override
            public void onVideoPlayComplete() {
                LogUtil.i("ad-oppo", "OPPOVideoAgent video onVideoPlayComplete,videoComplete=" + videoComplete + ",isReward=" + isRewarded);
                videoComplete = true;
                if (audioManager != null) {
                    // Restores the volume with FLAG_REMOVE_SOUND_AND_VIBRATE, unlike the 0 used on
                    // close.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(),"sdk_ad_complete", adParam);
            }

            @Override
            public void onLandingPageOpen() {
                LogUtil.i("ad-oppo", "OPPOVideoAgent video onLandingPageOpen()");
                // Opening the landing page counts as earning the reward, so the eventual result is
                // a success. isClosing lets the return to the app finish the show.
                isClosing = true;
                isRewarded = true;
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(),"sdk_ad_page_open", adParam);
                adParam.onADReward();
                if (audioManager != null) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                }
            }

            @Override
            public void onLandingPageClose() {
                LogUtil.i("ad-oppo", "OPPOVideoAgent video onLandingPageClose(),videoComplete=" + videoComplete + ",isReward=" + isRewarded);
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(),"sdk_ad_page_close", adParam);
                // Only ends the show on the landing page path set up by onLandingPageOpen.
                if (isClosing) {
                    sendVideoResult(adParam);
                }
            }

        });
        // The SDK is given a 3000 ms fetch timeout, and the ad is put in the map after loading
        // starts.
        rewardVideoAd.loadAd(new RewardVideoAdParams.Builder().setFetchTimeout(3000L).build());
        ads.put(adParam.getId(), rewardVideoAd);
    }
}
