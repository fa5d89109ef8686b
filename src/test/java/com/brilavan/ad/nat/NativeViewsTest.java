package com.brilavan.ad.nat;

import com.brilavan.pay.manager.PayManager;
import com.brilavan.pay.oppo.agents.OppoAgent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appcleaner.applock.msg_style.LauncherActivity;
import com.appcleaner.applock.msg_style.R;
import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.NativeDispachProxy;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.ad.nat.base.IBaseView;
import com.brilavan.ad.nat.view.*;
import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.core.kinetic.config.ConfigVigame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Native ads dispatched as the ad framework does, after the loader's setNativeDataLoadSuccess. */
@RunWith(RobolectricTestRunner.class)
public class NativeViewsTest {
    /**
     * Static and only ever incremented, so shown ads get ids not used earlier in the run, apart
     * from the explicit -1 and reused ids.
     */
    static int nextId = 100;
    final Map<Integer, List<String>> events = new HashMap<>();
    final List<String> tracks = new ArrayList<>();
    final Map<Integer, List<View>> registered = new HashMap<>();
    Activity activity;
    ADContainer container;

    @Before
    public void setUp() {
        // A new proxy for each test, so views and data kept by id do not carry over.
        NativeDispachProxy.instance = null;
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((OppoAgent) PayManager.getInstance().getPayAgent()).mTrackExecutor.shutdownNow(); // the pay agent's 1 s track task would outlive the test
        // SDKManager keeps its application across tests, so it is initialised only the first time.
        if (SDKManager.getInstance().getApplication() == null) {
            SDKManager.getInstance().init(activity.getApplication(), null);
        }
        // Orientation 1 is portrait; tearDown restores it because some tests switch to 0.
        ConfigVigame.getInstance().setScreenOrientation(1);
        container = new ADContainer(activity);
        // Events go to the list for the param's id, with the first value appended to the name, so
        // an open failure with -10 reads "openFail-10". A null param is a tracking call, and only
        // its second value is recorded.
        ADParam.setListener((p, e, v) -> {
            if (p == null) tracks.add(v[1]);
            else events.computeIfAbsent(p.getId(), k -> new ArrayList<>()).add(v.length > 0 ? e + v[0] : e);
        });
    }

    @After
    public void tearDown() {
        ADParam.setListener(null);
        ConfigVigame.getInstance().setScreenOrientation(1);
    }

    /**
     * Code is "pos"+id and xdelay is 0, so the close view shows at once. The kv pairs come last
     * and override these; kv must have an even length.
     */
    ADParam param(int id, String type, String openType, int subStyle, String... kv) {
        HashMap<String, String> map = new HashMap<>();
        map.put("id", "" + id);
        map.put("type", type);
        map.put("code", "pos" + id);
        map.put("openType", openType);
        map.put("subStyle", "" + subStyle);
        map.put("xdelay", "0");
        for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
        return new ADParam(map);
    }

    /** The loader's part: fills the data, wires the click views to onClicked and reports the load. */
    NativeAdData load(ADParam p, boolean bitmap) {
        NativeAdData d = new NativeAdData(activity, p);
        d.setTittle("Title" + p.getId());
        d.setDesc("Desc" + p.getId());
        d.setButtonText("Go");
        // With bitmap false only these URLs are left to load: one empty and one naming no file.
        // The bad-image case expects openFail-13 from them.
        d.setImageList(Arrays.asList("", "file:/no/such/image.png"));
        if (bitmap) d.setBigBitmap(Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888));
        d.setRegisterViewListener((binder, views, lp) -> {
            // The views are copied so the first non-null one can be clicked later.
            registered.put(p.getId(), new ArrayList<>(views));
            for (View v : views) if (v != null) v.setOnClickListener(x -> p.onClicked());
        });
        p.setNativeDataLoadSuccess(d);
        return d;
    }

    /**
     * Loads with a bitmap, dispatches, drains the looper and returns the view the dispatcher keeps
     * for the id.
     */
    IBaseView show(ADParam p) {
        load(p, true);
        NativeDispachProxy.getInstance().dispatchNativeAd(p, container);
        idle();
        return NativeDispachProxy.getInstance().nativeDispatch.nativeViewArray.get(p.getId());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> ev(ADParam p) {
        // A param with no events reads as an empty list, not null.
        return events.getOrDefault(p.getId(), new ArrayList<>());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    View firstClickView(ADParam p) {
        for (View v : registered.get(p.getId())) if (v != null) return v;
        return null;
    }

    /** Shown once in order, a click on the first registered view reaches onClicked, the close path closes. */
    void checkShowClickClose(ADParam p, IBaseView v, View close) {
        View view = (View) v;
        assertNotNull(view.getParent());
        List<String> e = ev(p);
        // onSelfShow must occur exactly once, since its first and last index match.
        int show = e.indexOf("onSelfShow");
        assertEquals(e.toString(), show, e.lastIndexOf("onSelfShow"));
        // The order onSelfShow, setStatusOpening, onADShow is asserted strictly.
        assertEquals("setStatusOpening", e.get(show + 1));
        assertEquals("onADShow", e.get(show + 2));
        assertTrue(firstClickView(p).performClick());
        assertTrue(ev(p).contains("onClicked"));
        // A null close view means the ad has no close button of its own, so the proxy closes it by
        // id.
        if (close != null) close.performClick();
        else NativeDispachProxy.getInstance().closeNativeAdById(p.getId());
        idle();
        // After a close the view is detached, and both the view and its data are dropped from the
        // proxy.
        assertNull(view.getParent());
        assertTrue(ev(p).containsAll(Arrays.asList("openSuccess", "setNativeDataClosedStatus")));
        assertNull(NativeDispachProxy.getInstance().nativeDispatch.nativeViewArray.get(p.getId()));
        assertNull(NativeDispachProxy.getInstance().getNativeDataById(p.getId()));
    }

    @Test
    public void msgGoesByOpenTypeToItsView() {
        // Type "msg" picks the view class from openType and subStyle. Each row holds openType,
        // subStyle and the expected class.
        Object[][] cases = {
                {"icon", 0, NativeIconView.class}, {"msg", 2, NewNativeMsgView.class},
                {"msg", 0, NewNativeMsgView.class}, {"banner", 1, MixNativeBannerView.class},
                {"banner", 5, NewYearBannerView.class}, {"banner", 7, NativeGifBannerView.class},
                {"plaque", 1, NewNativePlaqueView.class}, {"plaque", 7, NewNativePlaqueView.class},
                {"plaque", 16, NewYearPlaqueView.class}, {"plaque", 17, NewYearPlaqueView.class}};
        for (Object[] c : cases) {
            ADParam p = param(nextId++, "msg", (String) c[0], (Integer) c[1],
                    "x", "10", "y", "50", "width", "200", "height", "240");
            IBaseView v = show(p);
            assertSame(c[2], v.getClass());
            View root = (View) v;
            if (c[0].equals("banner")) {
                assertEquals("Title" + p.getId(), text(root, R.id.mix_tv_tittle));
                assertEquals("Go", text(root, R.id.dialog_btn));
            } else if (!c[0].equals("icon")) {
                assertEquals("Title" + p.getId(), text(root, R.id.title_text));
                assertEquals("Desc" + p.getId(), text(root, R.id.desc_text));
                assertEquals("Go", text(root, R.id.dialog_btn));
            }
            ViewGroup media = root.findViewById(R.id.fl_mediaViewContainer);
            // Every family except icon puts the big image inside the media container.
            assertTrue(c[0] + " " + c[1], c[0].equals("icon") || media.findViewById(R.id.img_big) != null);
            assertNotNull(root.findViewById(R.id.img_logo));
            // Each family has its own close view; icon's is the fourth child of its dialog layout.
            View close = c[0].equals("banner") ? root.findViewById(R.id.mix_img_close)
                    : c[0].equals("icon") ? ((ViewGroup) root.findViewById(R.id.dialog_layout)).getChildAt(3)
                    : root.findViewById(R.id.close_view);
            checkShowClickClose(p, v, close);
        }
    }

    @Test
    public void natPlaqueAndNatBannerGoByOpenType() {
        // natPlaque and natBanner reach the same views as msg with that openType.
        ADParam plaque = param(nextId++, "natPlaque", "plaque", 2);
        assertSame(NewNativePlaqueView.class, show(plaque).getClass());
        ADParam banner = param(nextId++, "natBanner", "banner", 9);
        FrameLayout media = new FrameLayout(activity);
        NativeAdData d = load(banner, false);
        // A loader media view takes the picture's place, and the banner view is its
        // great-grandparent.
        d.setMediaView(media);
        NativeDispachProxy.getInstance().dispatchNativeAd(banner, container);
        idle();
        IBaseView v = NativeDispachProxy.getInstance().nativeDispatch.nativeViewArray.get(banner.getId());
        assertSame(MixNativeBannerView.class, v.getClass());
        assertSame(v, media.getParent().getParent().getParent());
        assertTrue(ev(plaque).contains("onADShow") && ev(banner).contains("onADShow"));
        // For this banner the close view is the second child of the media view's grandparent.
        checkShowClickClose(banner, v, ((ViewGroup) media.getParent().getParent()).getChildAt(1));
        // Showing the banner must not fail the plaque shown before it with -19.
        assertTrue(!ev(plaque).contains("openFail-19"));
    }

    @Test
    public void natSplashCountsDownAndClosesItself() {
        ADParam p = param(nextId++, "natSplash", "", 0);
        IBaseView v = show(p);
        View root = (View) v;
        assertSame(NativeSplashView.class, v.getClass());
        assertEquals("Msg Style", text(root, R.id.app_name));
        assertEquals("Go", text(root, R.id.dialog_btn));
        // After 100 ms the skip label counts down between 1 and 4 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(text(root, R.id.close_view).matches("跳过[1-4]s"));
        // A click does not stop the countdown; after 4 s the splash closes itself and reports
        // success.
        assertTrue(firstClickView(p).performClick());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(root.getParent());
        assertTrue(ev(p).containsAll(Arrays.asList("onClicked", "openSuccess", "setNativeDataClosedStatus")));

        ConfigVigame.getInstance().setScreenOrientation(0);
        ADParam land = param(nextId++, "natSplash", "", 0);
        View landRoot = (View) show(land);
        // In landscape the splash lays its content out horizontally, and its close view detaches
        // it at once without idling.
        assertEquals(android.widget.LinearLayout.HORIZONTAL,
                ((android.widget.LinearLayout) landRoot.findViewById(R.id.dialog_layout)).getOrientation());
        landRoot.findViewById(R.id.close_view).performClick();
        assertNull(landRoot.getParent());
    }

    @Test
    public void configNatSplashShowsAtOnceAndTracks() {
        ADParam before = param(nextId++, "natSplash", "", 0); // a closed natSplash shown by the proxy does not block it
        NativeDispachProxy.getInstance().showNatSplash(load(before, true));
        idle();
        NativeDispachProxy.getInstance().closeNativeAdById(before.getId());
        // Id -1 with an agent name is the config form. It shows on load, without a dispatch, on
        // the activity's content view.
        ADParam p = param(-1, "natSplash", "", 0, "adAgentName", "oppo");
        load(p, true);
        idle();
        NativeSplashView v = NativeDispachProxy.getInstance().nativeDispatch.nativeSplashView;
        assertSame(activity.findViewById(android.R.id.content), v.getParent());
        // Only SELFSHOW is tracked at show; LOADSUCC, SHOW and CLOSE follow by the time it closes
        // itself.
        assertEquals(Arrays.asList("SELFSHOW"), tracks);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(v.getParent());
        assertEquals(Arrays.asList("SELFSHOW", "LOADSUCC", "SHOW", "CLOSE"), tracks);
        assertNull(NativeDispachProxy.getInstance().nativeDispatch.nativeSplashView);
    }

    @Test
    public void yuansHostsTheTemplateViewForEachOpenType() {
        for (String openType : new String[]{"plaque", "banner", "msg"}) {
            // yuans is hosted by NewNativeYuansView for every openType. The dispatch writes
            // closeViewSize 2 and substyle -1 into the param and stretches the template to full
            // width.
            ADParam p = param(nextId++, "yuans", openType, 2, "x", "0", "y", "100", "width", "300", "height", "200");
            NativeAdData d = load(p, false);
            FrameLayout template = new FrameLayout(activity);
            d.setMediaView(template);
            NativeDispachProxy.getInstance().dispatchNativeAd(p, container);
            idle();
            IBaseView v = NativeDispachProxy.getInstance().nativeDispatch.nativeViewArray.get(p.getId());
            assertSame(NewNativeYuansView.class, v.getClass());
            assertEquals("2", p.getValue("closeViewSize"));
            assertEquals(-1, p.getSubstyle());
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, template.getLayoutParams().width);
            assertSame(((NewNativeYuansView) v).mediaLayout, template.getParent());
            checkShowClickClose(p, v, null);
        }
    }

    @Test
    public void proxyEmbeddedCloseByPositionClickAndData() {
        ADParam e = param(nextId++, "msg", "banner", 1);
        NativeAdData d = load(e, true);
        // An embedded ad opens on its data directly. Closing with a param that carries only the id
        // returns false, yet it detaches the view and copies values such as positionName onto the
        // shown ad's param.
        assertTrue(NativeDispachProxy.getInstance().openEmbeddedAd(d, container));
        idle();
        IBaseView ev = NativeDispachProxy.getInstance().nativeDispatch.nativeViewArray.get(e.getId());
        assertSame(NativeEmbeddedAdView.class, ev.getClass());
        assertTrue(!NativeDispachProxy.getInstance().closeEmbeddedAd(param(e.getId(), "msg", "banner", 1, "positionName", "E2")));
        assertNull(((View) ev).getParent());
        assertEquals("E2", e.getPositionName()); // the values reach the shown ad's own param

        // With substyle 19 a click on the ad widens the close view.
        ADParam a = param(nextId++, "msg", "plaque", 19, "positionName", "A");
        ADParam b = param(nextId++, "msg", "plaque", 1, "positionName", "B");
        View va = (View) show(a), vb = (View) show(b);
        View close = va.findViewById(R.id.close_view);
        int small = close.getLayoutParams().width;
        firstClickView(a).performClick();
        assertTrue(close.getLayoutParams().width > small);
        // closeNativeAD closes by position name and leaves the other ad shown.
        NativeDispachProxy.getInstance().closeNativeAD("B");
        assertNull(vb.getParent());
        assertNotNull(va.getParent());

        Object first = NativeDispachProxy.getInstance().getNativeDataById(a.getId());
        // putNativeData does not replace data already kept for an id.
        NativeDispachProxy.getInstance().putNativeData(a.getId(), new NativeAdData(activity, a));
        assertSame(first, NativeDispachProxy.getInstance().getNativeDataById(a.getId()));
        NativeDispachProxy.getInstance().removeNativeData(a.getId());
        assertNull(NativeDispachProxy.getInstance().getNativeDataById(a.getId()));
        // SDKManager.closeAD still closes the shown ad after its data was removed.
        SDKManager.getInstance().closeAD(a);
        assertNull(va.getParent());
    }

    @Test
    public void aSecondCloseAndAClickForAClosedIdAreHarmless() {
        // A second closeAd must not report success again, and an event for the closed id must not
        // throw.
        for (String openType : new String[]{"plaque", "msg"}) {
            ADParam p = param(nextId++, "msg", openType, 1, "x", "0", "y", "0", "width", "200");
            IBaseView v = show(p);
            v.closeAd();
            v.closeAd();
            assertEquals(1, java.util.Collections.frequency(ev(p), "openSuccess"));
            NativeDispachProxy.getInstance().nativeDispatch.eventCallBack(p.getId(), 1, null);
        }
    }

    @Test
    public void substyleChoosesTheLayoutAndUnknownOnesFallBack() {
        // Unknown msg substyle 9 falls back to 0.
        NewNativeMsgView msg = (NewNativeMsgView) show(param(nextId++, "msg", "msg", 9, "x", "0", "y", "0", "width", "100"));
        assertEquals(0, msg.substyle);
        // Plaque substyle 30 is written back as 3, and that layout shows the title and desc joined
        // in the desc view.
        ADParam plaque = param(nextId++, "msg", "plaque", 30);
        View pv = (View) show(plaque);
        assertEquals("3", plaque.getValue("subStyle"));
        assertEquals("Title" + plaque.getId() + "  Desc" + plaque.getId(), text(pv, R.id.desc_text));
        // 18 is mapped to 16. With no title, desc or button text set, the layout supplies its own
        // button and title texts and hides the desc.
        ADParam ny = param(nextId++, "msg", "plaque", 18, "subStyle", "18");
        NativeAdData d = new NativeAdData(activity, ny);
        d.setBigBitmap(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        ny.setNativeDataLoadSuccess(d);
        NativeDispachProxy.getInstance().dispatchNativeAd(ny, container);
        idle();
        assertEquals("16", ny.getValue("subStyle"));
        View nv = (View) NativeDispachProxy.getInstance().nativeDispatch.nativeViewArray.get(ny.getId());
        assertEquals("点击\n查看", text(nv, R.id.dialog_btn));
        assertEquals("猜你喜欢", text(nv, R.id.title_text));
        assertEquals(View.INVISIBLE, nv.findViewById(R.id.desc_text).getVisibility());
    }

    @Test
    public void msgBoxIsClampedToTheScreenAndWrittenBack() {
        // The box is clamped and written back. For example, x 5, y h-100 and width 300 become
        // width 100, height 100, x (w-100)/2 and y h-100.
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        ADParam p = param(nextId++, "msg", "msg", 2, "x", "5", "y", "" + (h - 100), "width", "300");
        show(p);
        assertEquals(Arrays.asList("100", "100", "" + (w - 100) / 2, "" + (h - 100)),
                Arrays.asList(p.getValue("width"), p.getValue("height"), p.getValue("x"), p.getValue("y")));
        // Substyle 3 with width 200 gets height 150.
        ADParam s3 = param(nextId++, "msg", "msg", 3, "x", "0", "y", "0", "width", "200");
        show(s3);
        assertEquals("150", s3.getValue("height"));
    }

    @Test
    public void closeShowsAfterTheXDelay() {
        // A non-numeric xdelay keeps the close view hidden at first and shows it within 1 s.
        ADParam p = param(nextId++, "msg", "msg", 2, "x", "0", "y", "0", "width", "200", "xdelay", "none");
        View v = (View) show(p);
        View close = v.findViewById(R.id.close_view);
        assertEquals(View.INVISIBLE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, close.getVisibility());
    }

    @Test
    public void openFailsWithAParentNoUrlOrABadImage() throws Exception {
        ADParam p = param(nextId++, "msg", "plaque", 1);
        IBaseView v = show(p);
        // Showing a view that already has a parent fails with -10.
        v.showAd(container);
        assertTrue(ev(p).contains("openFail-10"));

        // Data without any image URL fails with -12 and never shows.
        ADParam none = param(nextId++, "msg", "plaque", 1);
        NativeAdData d = new NativeAdData(activity, none);
        none.setNativeDataLoadSuccess(d);
        NativeDispachProxy.getInstance().dispatchNativeAd(none, container);
        idle();
        assertTrue(ev(none).contains("openFail-12"));
        assertTrue(!ev(none).contains("onSelfShow"));

        // Bad image URLs fail with -13 off the main looper, so the loop sleeps and idles for up to
        // about a second.
        ADParam bad = param(nextId++, "msg", "plaque", 1);
        load(bad, false);
        NativeDispachProxy.getInstance().dispatchNativeAd(bad, container);
        for (int i = 0; i < 50 && !ev(bad).contains("openFail-13"); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(ev(bad).toString(), ev(bad).contains("openFail-13"));
        assertTrue(!ev(bad).contains("onSelfShow"));
    }
}
