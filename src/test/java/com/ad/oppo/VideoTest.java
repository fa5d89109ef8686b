package com.ad.oppo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;

import com.brilavan.ad.common.ADParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VideoTest extends AdsTestBase {

    /**
     * Loads an ad of the type with position "type+id", opens it and runs the due looper tasks so
     * that the show is reported.
     */
    private ADParam shown(String type, int id) {
        ADParam param = loaded(type, id, type + id);
        adapter.openAD(param, container);
        idle(0);
        return param;
    }

    /**
     * Clicks the ad view in the latest dialog, which stands for a landing-page click.
     */
    private static void clickVideo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
    }

    @Test
    public void rewardVideoSucceedsWhenWatchedAndFailsWith17WhenClosedEarly() {
        ADParam watched = shown("video", 1);
        // 6 s covers the whole play. The list holds a single onADShow, so the 2 s fallback show
        // must not add a second one.
        idle(6000);
        assertEquals(Arrays.asList("onDataLoaded", "setStatusLoadSuccess", "onADShow",
                "onADReward", "openSuccess", "setStatusClosed"), events(watched)); // one show, not the 2 s fallback too

        ADParam early = shown("video", 2);
        // Dismissing the dialog before the end gives no reward and fails the open with -17.
        ShadowDialog.getLatestDialog().dismiss();
        idle(3000);
        assertEquals(Arrays.asList("onDataLoaded", "setStatusLoadSuccess", "onADShow",
                "openFail(-17,Didn't finish watching the video,,)", "setStatusClosed"), events(early));

        ADParam notLoaded = param("video", 3, "v3");
        // Opening without a prior load fails at once with -18, and no setStatusClosed follows.
        adapter.openAD(notLoaded, container);
        assertEquals(Collections.singletonList("openFail(-18,RewardVideoAd is null,,)"), events(notLoaded));
    }

    @Test
    public void landingPageRewardsAndTheResultIsSentOnResumeAsSuccess() {
        ADParam param = shown("video", 1);
        clickVideo();
        assertTrue(events(param).contains("onADReward"));
        // The result is held until resume, and the reward earned on the landing page decides it.
        adapter.onResume();
        // A reward earned on the landing page counts: the show is reported as a success.
        assertEquals(Arrays.asList("onDataLoaded", "setStatusLoadSuccess", "onADShow", "onClicked", "onADReward",
                "openSuccess", "setStatusClosed"), events(param));
    }

    @Test
    public void plaqueVideoClosesAndResumeFallsBackOnlyForAnUnconfirmedShow() {
        ADParam played = shown("plaqueVideo", 1);
        idle(6000);
        // Reporting again here would add a second openSuccess to the list.
        adapter.onResume(); // a finished show is not reported again
        assertEquals(Arrays.asList("onDataLoaded", "setStatusLoadSuccess", "onADShow", "openSuccess",
                "setStatusClosed"), events(played));

        ADParam unconfirmed = loaded("plaqueVideo", 2, "pv2");
        ADParam loadedLater = loaded("plaqueVideo", 4, "pv4");
        adapter.openAD(unconfirmed, container);
        // Resume fails an open whose show never came with -19. The other loaded param, which was
        // never opened, keeps only its load events.
        adapter.onResume();
        assertEquals(Arrays.asList("onDataLoaded", "setStatusLoadSuccess",
                "openFail(-19,plaqueVideo show wrang,,)", "setStatusClosed"), events(unconfirmed));
        assertEquals(Arrays.asList("onDataLoaded", "setStatusLoadSuccess"), events(loadedLater));

        ADParam resumed = shown("plaqueVideo", 5);
        // Two resumes give one openSuccess, because the first one settles the show.
        adapter.onResume(); // a shown ad whose close never came: success, once
        adapter.onResume();
        assertEquals(Arrays.asList("onDataLoaded", "setStatusLoadSuccess", "onADShow", "openSuccess",
                "setStatusClosed"), events(resumed));

        ADParam closed = shown("plaqueVideo", 3);
        // closeAD on a shown plaque video reports success and leaves the status CLOSED.
        adapter.closeAD(closed);
        assertEquals(ADParam.Status.CLOSED, closed.getStatus());
        assertTrue(events(closed).contains("openSuccess"));
    }
}
