package com.ad.oppo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.ADSourceParam;
import com.brilavan.oppo.adapter.OppoSdkInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OppoAdapterStartTest extends AdsTestBase {

    @Test
    public void loadAdSourceStartsTheSdkOnceAndReplaysTheLatestLoadPerIdMadeBeforeIt() {
        assertTrue(OppoSdkInitializer.getInstance().isInitialized()); // started by the launcher
        // restart() undoes the launcher's start, so the loads below arrive before the SDK is up
        // and have to be held until it starts.
        restart();
        ADParam first = param("plaque", 1, "p1");
        ADParam replaced = param("plaque", 1, "p1");
        ADParam other = param("video", 2, "v2");
        adapter.loadAD(first);
        adapter.loadAD(replaced);
        adapter.loadAD(other);
        adapter.openSplash("s1", "10000001", "key", "splash");
        // Nothing starts before an ad source with an app id arrives. Right after this call the SDK
        // is still not started; the start finishes on the main looper.
        adapter.loadAdSource(new ADSourceParam("10000001"));
        assertFalse(OppoSdkInitializer.getInstance().isInitialized());

        idle(200);
        assertTrue(OppoSdkInitializer.getInstance().isInitialized());
        // Both loads use id 1 and only the later one is replayed, so the first stays IDLE.
        assertEquals(ADParam.Status.IDLE, first.getStatus());
        assertEquals(ADParam.Status.LOAD_SUCCESS, replaced.getStatus());
        assertEquals(ADParam.Status.LOAD_SUCCESS, other.getStatus());
        // Every held load is consumed by the replay.
        assertEquals(0, AdManager.getInstance().pendingParams.size());
        assertEquals(Arrays.asList("splashTrack(oppo,LOADSUCC,s1)", "splashTrack(oppo,SHOW,s1)"), tracks);

        // Once started, a caller gets onSuccess at once.
        boolean[] ran = {false};
        OppoSdkInitializer.getInstance().initOppoAd("other", launcher, () -> ran[0] = true);
        assertTrue(ran[0]);
    }

    @Test
    public void anEmptyAppIdLeavesTheStartToTheNextCallWithAnId() {
        restart();
        // An empty app id neither starts the SDK nor drops the held load; the next call that
        // carries an id does the start.
        adapter.loadAdSource(new ADSourceParam(""));
        ADParam param = param("plaque", 3, "p3");
        adapter.loadAD(param);
        adapter.loadAdSource(new ADSourceParam("10000001"));
        idle(1000);
        assertTrue(OppoSdkInitializer.getInstance().isInitialized());
        assertEquals(ADParam.Status.LOAD_SUCCESS, param.getStatus());
        assertEquals(0, AdManager.getInstance().pendingParams.size());
    }

    /** A fresh, unstarted ad SDK side, as before the launcher's start. */
    private static void restart() {
        // Every static the start depends on is reset, so the test sees the state from before the
        // launcher ran.
        AdManager.instance = null;
        OppoSdkInitializer.instance = null;
        OppoSdkInitializer.notStarted = true;
    }
}
