package com.ad.oppo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.NativeDispachProxy;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.ViewBinder;
import com.heytap.msp.mobad.api.ad.NativeAdvanceAd;
import com.heytap.msp.mobad.api.params.MediaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NativeLoadTest extends AdsTestBase {

    /** The advance load fetches its picture off the main thread: idle until it ends. */
    private ADParam loadNative(String type, int id, String code) throws InterruptedException {
        return loadNative(param(type, id, code));
    }

    private ADParam loadNative(ADParam param) throws InterruptedException {
        adapter.loadAD(param);
        // Polls up to 300 rounds: 50 ms of looper time, then 10 ms of real sleep so the background
        // fetch can run. It returns even if the status is still IDLE.
        for (int i = 0; i < 300 && param.getStatus() == ADParam.Status.IDLE; i++) {
            idle(50);
            Thread.sleep(10);
        }
        return param;
    }

    @Test
    public void advanceLoadsEndInNativeDataThatBindsClicksAndClosesTheSdkAd() throws Exception {
        // Every advance type fails at load the same way when its code is empty.
        for (String type : new String[]{"msg", "natPlaque", "natBanner", "natSplash"}) {
            ADParam failed = loadNative(type, 9, "");
            assertEquals("[setStatusLoadFail(-20,,10400,posId is empty)]", events(failed).toString());
        }
        ADParam param = loadNative("msg", 1, "m1");
        assertEquals("[onDataLoaded, setNativeDataLoadSuccess]", events(param).toString());
        NativeAdData data = (NativeAdData) SDKManager.getInstance().getNativeData(param);
        assertEquals("Stand-in ad m1", data.getTitle());
        assertNotNull(data.getBigBitmap());

        FrameLayout root = new FrameLayout(launcher);
        View button = new TextView(launcher);
        root.addView(button);
        data.registerView(new ViewBinder.Builder(root).build(), Collections.singletonList(button), null);
        // A click on a registered click view reports onClicked.
        button.performClick();
        assertEquals("[onDataLoaded, setNativeDataLoadSuccess, onClicked]", events(param).toString());

        // Closing the native data drops its SDK ad from advanceAdsById and marks the param closed.
        param.setNativeDataClosedStatus();
        assertNull(AdManager.getInstance().nativeAgent.advanceAdsById.get(1));
        assertEquals(ADParam.Status.CLOSED, param.getStatus());
    }

    @Test
    public void aVideoAdPlaysInItsMediaViewInTheShownBanner() throws Exception {
        ADParam param = param("natBanner", 2, "v2");
        // Set before loading, so the load sees them.
        param.setValue("openType", "banner");
        param.setValue("subStyle", "10");
        // The flag is static, so it is reset right after the load to keep other tests on picture
        // ads.
        NativeAdvanceAd.video = true;
        loadNative(param);
        NativeAdvanceAd.video = false;
        NativeDispachProxy.getInstance().dispatchNativeAd(param, container);
        idle(0);
        MediaView media = ((View) launcher.findViewById(android.R.id.content)).findViewWithTag("mediaView");
        assertEquals(1, media.getChildCount()); // the SDK plays the video in it
        // The self-rendered banner reports onSelfShow and setStatusOpening before onADShow.
        assertEquals("[onDataLoaded, setNativeDataLoadSuccess, onSelfShow, setStatusOpening, onADShow]", events(param).toString());
    }

    @Test
    public void yuansLoadsTheTemplateViewThatRendersOnRegistration() throws Exception {
        ADParam failed = loadNative("yuans", 9, "");
        assertEquals("[setStatusLoadFail(-20,,10400,posId is empty)]", events(failed).toString());

        ADParam param = loadNative("yuans", 1, "y1");
        NativeAdData data = (NativeAdData) SDKManager.getInstance().getNativeData(param);
        // The agent's template view and the data's media view are the same object.
        assertSame(AdManager.getInstance().yuansAgent.nativeViews.get(1).getAdView(), data.getMediaView());
        data.registerView(new FrameLayout(launcher), Collections.<View>emptyList(), null);
        // The template renders on registration; idling runs what that posts, so the view gets its
        // child.
        idle(0);
        ((FrameLayout) data.getMediaView()).getChildAt(0).performClick();
        assertEquals("[onDataLoaded, setNativeDataLoadSuccess, onADShow, onClicked]", events(param).toString());
        // Destroys the template view and drops it from nativeViews.
        adapter.clearTimeOutAd(param);
        assertNull(AdManager.getInstance().yuansAgent.nativeViews.get(1)); // the destroyed view is dropped
    }
}
