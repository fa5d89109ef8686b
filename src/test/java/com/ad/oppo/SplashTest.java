package com.ad.oppo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;
import android.widget.TextView;

import com.brilavan.ad.common.ADParam;
import com.brilavan.core.kinetic.config.ConfigVigame;
import com.heytap.msp.mobad.api.ad.AdStandIn;
import com.libAD.oppo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SplashTest extends AdsTestBase {
    /**
     * The event order of a splash that is shown to its end and closes by itself.
     */
    private static final String SHOWN = "[onDataLoaded, onADShow, openSuccess, setStatusClosed]";

    @Test
    public void splashParamFormShowsPortraitOrLandscapeAndTheConfigFormTracks() throws Exception {
        ADParam portrait = param("splash", 1, "s1");
        adapter.openAD(portrait, container);
        idle(200);
        assertNotNull(AdManager.getInstance().splashAgent.splashAd);
        // 5000 ms of looper time lets the shown splash run out and close.
        idle(5000);
        assertEquals(SHOWN, events(portrait).toString());

        // Orientation 0 picks the landscape splash, a dialog that carries the app title.
        ConfigVigame.getInstance().setScreenOrientation(0);
        ADParam landscape = param("splash", 2, "s2");
        adapter.openSplash(landscape, "splash");
        idle(200);
        assertNotNull(AdManager.getInstance().splashAgent.landSplashAd);
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.app_title);
        assertEquals("Msg Style", title.getText().toString());
        idle(5000);
        assertEquals(SHOWN, events(landscape).toString());

        // The config form takes the id, app id, key and type as strings and reports splashTrack
        // entries rather than param events.
        adapter.openSplash("s3", "10000001", "key", "splash");
        idle(5200);
        assertEquals(Arrays.asList("splashTrack(oppo,LOADSUCC,s3)", "splashTrack(oppo,SHOW,s3)",
                "splashTrack(oppo,CLOSE,s3)"), tracks.subList(tracks.size() - 3, tracks.size()));

        adapter.openSplash("s4", "10000001", "key", "natSplash"); // the native splash names the agent too
        // The native splash finishes off the main looper, so the loop both idles the looper and
        // sleeps, for at most 300 rounds, until its CLOSE is tracked.
        for (int i = 0; i < 300 && !tracks.toString().contains("CLOSE,s4"); i++) {
            idle(50);
            Thread.sleep(10);
        }
        // The native form tracks SELFSHOW before LOADSUCC.
        assertEquals(Arrays.asList("splashTrack(oppo,SELFSHOW,s4)", "splashTrack(oppo,LOADSUCC,s4)", "splashTrack(oppo,SHOW,s4)",
                "splashTrack(oppo,CLOSE,s4)"), tracks.subList(tracks.size() - 4, tracks.size()));
    }

    @Test
    public void aClickedSplashIsFinishedByTheNextResume() {
        ADParam param = param("splash", 1, "s1");
        adapter.openAD(param, container);
        idle(200);
        ViewGroup layout = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // Clicking the ad leaves the splash pending: openSuccess and the close are only reported
        // on the next resume.
        layout.getChildAt(0).performClick();
        idle(5000);
        assertEquals("[onDataLoaded, onADShow, onClicked]", events(param).toString());
        adapter.onResume();
        assertEquals("[onDataLoaded, onADShow, onClicked, openSuccess, setStatusClosed]", events(param).toString());
    }

    @Test
    public void afterAShownSplashTheTimeoutAndAFailureStillReportAsFailures() {
        ADParam first = param("splash", 1, "s1");
        adapter.openAD(first, container);
        idle(5200);
        assertEquals(SHOWN, events(first).toString());

        // An empty position id fails at once with 10400.
        ADParam failed = param("splash", 2, "");
        adapter.openAD(failed, container);
        idle(200);
        assertEquals("[openFail(10400,posId is empty), setStatusClosed]", events(failed).toString());

        // A fetch slower than the splash will wait for fails with -15 within 9 s of looper time.
        AdStandIn.fetchDelayMillis = 20000;
        ADParam slow = param("splash", 3, "s3");
        adapter.openAD(slow, container);
        idle(9000);
        assertEquals("[openFail(-15,time out), setStatusClosed]", events(slow).toString());
    }
}
