import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appcleaner.applock.msg_style.LauncherActivity;
import com.appcleaner.applock.msg_style.R;
import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.NativeDispachProxy;
import com.brilavan.ad.nat.NativeData;
import com.brilavan.ad.nat.base.IBaseNativeView;
import com.brilavan.ad.nat.view.NewNativeYuansView;
import com.brilavan.core.kinetic.config.ConfigVigame;
import com.brilavan.oppo.adapter.OppoAdapter;
import com.heytap.msp.mobad.api.ad.NativeAdvanceAd;
import com.heytap.msp.mobad.api.params.MediaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the launcher, then plays the game's part for native ads: loads one ad per view kind through
 * the started OppoAdapter (on the stand-in ad SDK), shows it with NativeDispachProxy in a container
 * on the launcher, prints what the shown view holds, clicks a registered view, closes it, and
 * prints the param's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeExample {
    /**
     * Callbacks are grouped per param in the order each param first reports.
     */
    private final Map<ADParam, List<String>> events = new LinkedHashMap<>();
    private final List<String> tracks = new ArrayList<>();
    private LauncherActivity launcher;
    private OppoAdapter adapter;
    private ADContainer container;
    private int nextId = 1;

    @Test
    public void nativeAds() throws Exception {
        ADParam.setListener((param, event, values) -> {
            String text = values.length == 0 ? event : event + "(" + String.join(",", values) + ")";
            if (param == null) tracks.add(text);
            else events.computeIfAbsent(param, p -> new ArrayList<>()).add(text);
        });
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        idle(0);
        adapter = launcher.getAdAdapter();
        container = new ADContainer(launcher);
        System.out.println("adapter " + adapter.getName() + " started by the launcher");

        // Key/value pairs that param() adds to the map after its defaults, setting the view's box.
        String[] box = {"x", "20", "y", "60", "width", "260", "height", "300"};
        // The icon gets a smaller box than the shared one.
        show("msg", "icon", 0, "control", "x", "20", "y", "60", "width", "100", "height", "120");
        show("msg", "msg", 2, "control", box);
        show("msg", "msg", 3, "proxy", box);
        show("msg", "banner", 1, "control");
        show("msg", "banner", 9, "proxy");
        show("msg", "banner", 5, "control");
        show("msg", "banner", 6, "control");
        show("msg", "plaque", 1, "control");
        show("msg", "plaque", 15, "proxy");
        show("msg", "plaque", 16, "control");
        show("msg", "plaque", 17, "proxy");
        show("natPlaque", "plaque", 3, "control");
        show("natBanner", "banner", 2, "proxy");
        show("natSplash", "", 0, "timer");
        // Orientation 0 applies only to the next splash, and is set back to 1 for the rest.
        ConfigVigame.getInstance().setScreenOrientation(0);
        show("natSplash", "", 0, "control");
        ConfigVigame.getInstance().setScreenOrientation(1);
        show("yuans", "plaque", 1, "control", box);
        show("yuans", "banner", 1, "proxy", box);
        show("yuans", "msg", 1, "control", box);
        // These static flags change every later load, so each one is reset right after the shows
        // that need it.
        NativeAdvanceAd.video = true;
        show("msg", "banner", 10, "proxy");
        show("msg", "plaque", 1, "control");
        NativeAdvanceAd.video = false;

        NativeAdvanceAd.withPictures = false;
        // Loaded with no pictures, so the print shows how a load with no image and no icon ends.
        ADParam bare = param("msg", "msg", 2);
        adapter.loadAD(bare);
        waitFor(bare);
        NativeAdvanceAd.withPictures = true;
        System.out.println("\n== msg ad with no image and no icon: " + events.get(bare) + " -> status " + bare.getStatus());

        System.out.println("\n== natSplash shown with showNatSplash and closed, then the config splash");
        ADParam own = load("natSplash", "", 0);
        NativeDispachProxy.getInstance().showNatSplash(own.getNativeData());
        idle(0);
        NativeDispachProxy.getInstance().closeNativeAdById(own.getId());
        System.out.println("showNatSplash #" + own.getId() + ", closed: " + events.get(own));
        System.out.println("config splash: openSplash(code, appId, appKey, \"natSplash\")");
        tracks.clear();
        adapter.openSplash("natSplash-config", "10000001", "app-key", "natSplash");
        // Up to 100 rounds of 50 ms looper time plus 10 ms real sleep, waiting for the config
        // splash view to appear.
        for (int i = 0; i < 100 && NativeDispachProxy.getInstance().nativeDispatch.nativeSplashView == null; i++) {
            idleMillis(50);
            Thread.sleep(10);
        }
        View splash = NativeDispachProxy.getInstance().nativeDispatch.nativeSplashView;
        // A null view is reported as not shown instead of throwing.
        System.out.println("shown: " + (splash != null && splash.getParent() != null) + ", splashTrack " + tracks);
        // Four seconds of looper time, the same wait as the "timer" close in show().
        idle(4);
        System.out.println("after 4 s: attached " + (splash != null && splash.getParent() != null) + ", splashTrack " + tracks);

        System.out.println("\n== proxy: openEmbeddedAd, closeEmbeddedAd, closeNativeAD(positionName), data calls");
        ADParam embedded = load("msg", "banner", 3);
        NativeData data = (NativeData) NativeDispachProxy.getInstance().getNativeDataById(embedded.getId());
        boolean opened = NativeDispachProxy.getInstance().openEmbeddedAd(data, container);
        idle(0);
        View ev = (View) NativeDispachProxy.getInstance().nativeDispatch.nativeViewArray.get(embedded.getId());
        System.out.println("openEmbeddedAd -> " + opened + ", " + ev.getClass().getSimpleName() + " attached " + (ev.getParent() != null));
        // This param has the same id as embedded but another positionName. Printing embedded's
        // positionName after the close shows which param the close used.
        ADParam again = param("msg", "banner", 3, "id", String.valueOf(embedded.getId()), "positionName", "pos-again");
        System.out.println("closeEmbeddedAd(a param built again for #" + embedded.getId() + ") -> " + NativeDispachProxy.getInstance().closeEmbeddedAd(again)
                + ", attached " + (ev.getParent() != null) + ", shown ad's param positionName=" + embedded.getPositionName()
                + ", callbacks " + events.get(embedded));
        ADParam a = load("msg", "plaque", 2);
        NativeDispachProxy.getInstance().dispatchNativeAd(a, container);
        idle(1);
        View va = (View) NativeDispachProxy.getInstance().nativeDispatch.nativeViewArray.get(a.getId());
        // The position name follows the "pos-<id>" rule set in param().
        NativeDispachProxy.getInstance().closeNativeAD("pos-" + a.getId());
        System.out.println("closeNativeAD(\"pos-" + a.getId() + "\") -> attached " + (va.getParent() != null)
                + ", data " + NativeDispachProxy.getInstance().getNativeDataById(a.getId()));
        ADParam b = load("msg", "plaque", 2);
        Object first = NativeDispachProxy.getInstance().getNativeDataById(b.getId());
        // The id already holds data, so comparing with first shows whether the new object replaced
        // it.
        NativeDispachProxy.getInstance().putNativeData(b.getId(), new Object());
        System.out.println("putNativeData again keeps the first: " + (first == NativeDispachProxy.getInstance().getNativeDataById(b.getId())));
        NativeDispachProxy.getInstance().removeNativeData(b.getId());
        System.out.println("removeNativeData -> " + NativeDispachProxy.getInstance().getNativeDataById(b.getId()));
    }

    /** Loads a native ad of the type through the adapter and shows it, then clicks and closes it. */
    private void show(String type, String openType, int subStyle, String close, String... values) throws Exception {
        ADParam param = load(type, openType, subStyle, values);
        System.out.println("\n== " + type + " openType=" + openType + " subStyle=" + subStyle + " #" + param.getId()
                + ": load " + events.get(param));
        NativeDispachProxy.getInstance().dispatchNativeAd(param, container);
        idle(0);
        IBaseNativeView view = (IBaseNativeView) NativeDispachProxy.getInstance().nativeDispatch.nativeViewArray.get(param.getId());
        // No view means the dispatch showed nothing. Its callbacks are printed and the rest is
        // skipped.
        if (view == null) {
            System.out.println("no view: " + events.get(param));
            return;
        }
        idle(1);
        System.out.println(view.getClass().getSimpleName() + " attached to the container: "
                + (view.getParent() == launcher.findViewById(android.R.id.content)));
        System.out.println("  texts: " + texts(view, new ArrayList<>()));
        // A yuans view keeps its media in mediaLayout. Every other view uses
        // fl_mediaViewContainer.
        ViewGroup media = view instanceof NewNativeYuansView ? ((NewNativeYuansView) view).mediaLayout
                : view.findViewById(R.id.fl_mediaViewContainer);
        System.out.println("  media area: " + (media == null ? "none" : children(media)));
        View video = view.nativeAdData.getMediaView();
        if (video instanceof MediaView) System.out.println("  video MediaView found in the shown view: "
                + (view.findViewWithTag("mediaView") == video) + ", playing " + children((MediaView) video));
        View logo = view.findViewById(R.id.logo_view);
        System.out.println("  logo row: " + (logo instanceof ViewGroup ? children((ViewGroup) logo) : "none"));

        View clicked = null;
        // The click goes to the first non-null registered view. For a yuans view it goes to child
        // 0 of its media view instead.
        for (View v : view.mClickViewlist) if (v != null && clicked == null) clicked = v;
        if (view instanceof NewNativeYuansView) clicked = ((ViewGroup) view.nativeAdData.getMediaView()).getChildAt(0);
        if (clicked != null) {
            clicked.performClick();
            idle(0);
            System.out.println("  clicked " + name(clicked));
        }

        View control = closeControl(view);
        // "timer" waits 4 s of looper time. "control" falls back to closeNativeAdById when no
        // close control is found, as does any other value.
        if (close.equals("timer")) {
            idle(4);
            System.out.println("  closed by the 4 s timer");
        } else if (close.equals("control") && control != null) {
            control.performClick();
            System.out.println("  closed by its close control " + name(control));
        } else {
            NativeDispachProxy.getInstance().closeNativeAdById(param.getId());
            System.out.println("  closed by closeNativeAdById(" + param.getId() + ")");
        }
        idle(0);
        System.out.println("  attached after close: " + (view.getParent() != null));
        System.out.println("  callbacks: " + events.get(param) + " -> status " + param.getStatus());
    }

    private View closeControl(IBaseNativeView view) {
        if (view instanceof NewNativeYuansView) {
            // In a yuans view the close control is child 1 of the media view, and child 0 is the
            // click target.
            return ((ViewGroup) ((NewNativeYuansView) view).nativeAdData.getMediaView()).getChildAt(1);
        }
        View close = view.findViewById(R.id.close_view);
        if (close == null) close = view.findViewById(R.id.mix_img_close);
        if (close == null && view.findViewById(R.id.dialog_layout) instanceof ViewGroup) {
            ViewGroup tile = view.findViewById(R.id.dialog_layout);  // the icon tile: its close icon is added last
            close = tile.getChildAt(tile.getChildCount() - 1);
        }
        return close;
    }

    private ADParam load(String type, String openType, int subStyle, String... values) throws Exception {
        ADParam param = param(type, openType, subStyle, values);
        adapter.loadAD(param);
        waitFor(param);
        return param;
    }

    private ADParam param(String type, String openType, int subStyle, String... values) {
        HashMap<String, String> map = new HashMap<>();
        int id = nextId++;
        map.put("id", String.valueOf(id));
        map.put("type", type);
        // The code is the type plus the id, e.g. "msg-3", and the position name follows as
        // "pos-3".
        map.put("code", type + "-" + id);
        map.put("appid", "10000001");
        map.put("openType", openType);
        map.put("subStyle", String.valueOf(subStyle));
        map.put("positionName", "pos-" + id);
        map.put("xdelay", "500");
        // Values are key/value pairs, and an odd count throws. They are put after the defaults, so
        // a key like "id" or "positionName" replaces the default.
        for (int i = 0; i < values.length; i += 2) map.put(values[i], values[i + 1]);
        return new ADParam(map);
    }

    private List<String> texts(View v, List<String> out) {
        // An invisible view is skipped together with all of its children.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Newlines are escaped so each text stays on one printed line.
            out.add(name(v) + "=\"" + ((TextView) v).getText().toString().replace("\n", "\\n") + "\"");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private List<String> children(ViewGroup group) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) out.add(name(group.getChildAt(i)));
        return out;
    }

    private String name(View v) {
        String cls = v.getClass().getSimpleName();
        // Views with no id print only their class. getResourceEntryName throws for an id that has
        // no resource entry, and the catch then falls back to the class.
        if (v.getId() == View.NO_ID) return cls;
        try {
            return v.getResources().getResourceEntryName(v.getId()) + ":" + cls;
        } catch (Exception e) {
            return cls;
        }
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void idleMillis(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A native load fetches its picture off the main thread: idle until the load ends. */
    private void waitFor(ADParam param) throws InterruptedException {
        // At most 200 rounds of 50 ms looper time plus 10 ms real sleep. The loop stops once the
        // status leaves IDLE.
        for (int i = 0; i < 200 && param.getStatus() == ADParam.Status.IDLE; i++) {
            idleMillis(50);
            Thread.sleep(10);
        }
    }
}
