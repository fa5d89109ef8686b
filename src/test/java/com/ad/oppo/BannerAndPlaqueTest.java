package com.ad.oppo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brilavan.ad.common.ADParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BannerAndPlaqueTest extends AdsTestBase {

    private ViewGroup content() {
        return launcher.findViewById(android.R.id.content);
    }

    @Test
    public void bannerShowsAtTheBottomReportsClickAndClosesBySdkOrCloseAD() {
        ADParam a = loaded("banner", 1, "b1");
        // A load alone yields just these two events.
        assertEquals(Arrays.asList("setNotPreLoadAd", "setStatusLoadSuccess"), events(a));
        adapter.openAD(a, container);
        idle(200);
        ViewGroup view = (ViewGroup) content().getChildAt(0);
        // The banner sits at the bottom centre of the content view.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity);
        ((ViewGroup) view.getChildAt(0)).getChildAt(0).performClick();
        view.findViewWithTag("close").performClick(); // the SDK's own close
        assertEquals(Arrays.asList("setNotPreLoadAd", "setStatusLoadSuccess", "onDataLoaded", "onADShow",
                "openSuccess", "onClicked", "setStatusClosed"), events(a));
        // The SDK's close removes the banner view.
        assertEquals(0, content().getChildCount());

        ADParam b = loaded("banner", 2, "b2");
        adapter.openAD(b, container);
        idle(200);
        // closeAD marks the param closed and removes its view.
        adapter.closeAD(b);
        assertEquals(ADParam.Status.CLOSED, b.getStatus());
        assertEquals(0, content().getChildCount());

        ADParam failed = loaded("banner", 3, "");
        adapter.openAD(failed, container);
        idle(200);
        // An empty code loads, but the open fails with -20 and the SDK's 10400.
        assertTrue(events(failed).contains("openFail(-20,,10400,posId is empty)"));
        assertEquals(0, content().getChildCount());
    }

    @Test
    public void onlyOneBannerIsActiveUntilItCloses() {
        ADParam a = loaded("banner", 1, "b1");
        ADParam b = loaded("banner", 2, "b2");
        adapter.openAD(a, container);
        // While a is showing, opening b does nothing: b gets no new event and no view.
        adapter.openAD(b, container);
        idle(200);
        assertEquals(1, content().getChildCount());
        assertEquals(Arrays.asList("setNotPreLoadAd", "setStatusLoadSuccess"), events(b));

        adapter.clearTimeOutAd(a); // releases without a status and frees the slot
        // clearTimeOutAd leaves the status as loaded.
        assertEquals(ADParam.Status.LOAD_SUCCESS, a.getStatus());
        adapter.openAD(b, container);
        idle(200);
        assertTrue(events(b).contains("openSuccess"));
        assertEquals(1, content().getChildCount());
    }

    @Test
    public void plaqueShowsClosesAndFailsWithoutActivityOrLoad() {
        ADParam a = loaded("plaque", 1, "p1");
        adapter.openAD(a, container);
        idle(0);
        // Dismissing the dialog as a user would ends in setStatusClosed.
        ShadowDialog.getLatestDialog().dismiss();
        idle(0);
        // For a plaque, onDataLoaded comes before setStatusLoadSuccess, the opposite of a banner.
        assertEquals(Arrays.asList("onDataLoaded", "setStatusLoadSuccess", "onADShow", "openSuccess",
                "setStatusClosed"), events(a));

        ADParam b = loaded("plaque", 2, "p2");
        adapter.openAD(b, container);
        idle(0);
        adapter.closeAD(b);
        assertEquals(ADParam.Status.CLOSED, b.getStatus());
        assertTrue(events(b).contains("openSuccess"));

        ADParam notLoaded = param("plaque", 3, "p3");
        adapter.openAD(notLoaded, container);
        // An unloaded plaque fails on open at once with -18, before any idle.
        assertEquals(Collections.singletonList("openFail(-18,InterstitialAd is null,,)"), events(notLoaded));

        Robolectric.buildActivity(Activity.class).setup().destroy(); // the resumed activity is gone
        ADParam noActivity = loaded("plaque", 4, "p4");
        // With no resumed activity, the load itself fails with -14.
        assertEquals(Collections.singletonList("setStatusLoadFail(-14,activity is null,,)"), events(noActivity));
    }
}
