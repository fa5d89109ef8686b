import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.appcleaner.applock.msg_style.LauncherActivity;
import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.oppo.adapter.OppoAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the launcher, then plays the game's part of the ad framework: for each ad type it loads
 * and opens two params and one with an empty position code, and prints each param's callbacks and
 * status.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsExample {
    /**
     * Callbacks are grouped per param in the order each param first reports, so print() lists them
     * in that order.
     */
    private final Map<ADParam, List<String>> events = new LinkedHashMap<>();
    private final List<String> tracks = new ArrayList<>();
    private OppoAdapter adapter;
    private ADContainer container;
    private int nextId = 1;

    @Test
    public void ads() throws Exception {
        // One listener serves every param. A callback with no param is a tracking event, so it
        // goes to tracks, which the config splash check at the end reads.
        ADParam.setListener((param, event, values) -> {
            // An event "onShow" with values {"1","2"} becomes "onShow(1,2)". With no values it is
            // the bare event name.
            String text = values.length == 0 ? event : event + "(" + String.join(",", values) + ")";
            if (param == null) tracks.add(text);
            else events.computeIfAbsent(param, p -> new ArrayList<>()).add(text);
        });
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Zero seconds runs the tasks already posted to the main looper without moving its clock.
        idle(0);
        adapter = launcher.getAdAdapter();
        container = new ADContainer(launcher);
        System.out.println("adapter " + adapter.getName() + " started by the launcher");

        for (String type : new String[]{"banner", "plaque", "video", "plaqueVideo", "splash"}) {
            // The third case of each type has an empty position code.
            for (String code : new String[]{type + "-A", type + "-B", ""}) {
                ADParam param = param(type, code);
                adapter.loadAD(param);
                idle(1);
                adapter.openAD(param, container);
                idle(1);
                // The player closes what is on screen: the banner through the game, the
                // interstitial's dialog; videos and splashes end by themselves.
                if (type.equals("banner")) adapter.closeAD(param);
                if (type.equals("plaque") && ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
                // Six seconds of looper time lets the videos and splashes, which end by
                // themselves, post their last callbacks before printing.
                idle(6);
                print(param);
            }
        }

        ADParam clicked = param("video", "video-C");
        adapter.loadAD(clicked);
        idle(1);
        adapter.openAD(clicked, container);
        idle(1);
        Dialog video = ShadowDialog.getLatestDialog();
        System.out.println("-- reward video with a landing page, back to the game:");
        ((android.view.ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0).performClick();
        idle(1);
        adapter.onResume();
        idle(1);
        print(clicked);

        ADParam timedOut = param("banner", "banner-T"), next = param("banner", "banner-N");
        // This banner is opened with no loadAD before it.
        adapter.openAD(timedOut, container);
        idle(1);
        adapter.clearTimeOutAd(timedOut);
        adapter.openAD(next, container);
        idle(1);
        System.out.println("-- banner opened after clearTimeOutAd of an open banner (banners on screen: "
                + ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildCount() + "):");
        print(timedOut);
        print(next);
        adapter.closeAD(next);

        ADParam shownVideo = param("plaqueVideo", "plaqueVideo-S"), laterVideo = param("plaqueVideo", "plaqueVideo-L");
        adapter.loadAD(shownVideo);
        adapter.loadAD(laterVideo);
        idle(1);
        adapter.openAD(shownVideo, container);
        // onResume comes before any idling, so the resume lands before the show's posted work
        // runs.
        adapter.onResume();
        idle(6);
        System.out.println("-- interstitial video: two loaded, the first opened, back to the game before its show:");
        print(shownVideo);
        print(laterVideo);

        ADParam splash = param("splash", "splash-P");
        adapter.openSplash(splash, "splash");
        idle(6);
        print(splash);

        for (String type : new String[]{"msg", "natPlaque", "natBanner", "natSplash", "yuans"}) {
            for (String code : new String[]{type + "-A", type + "-B", ""}) {
                ADParam param = param(type, code);
                adapter.loadAD(param);
                waitFor(param);
                print(param);
            }
        }

        // Cleared so the printout holds only the config splash's track events.
        tracks.clear();
        adapter.openSplash("splash-config", "10000001", "app-key", "splash");
        idle(6);
        System.out.println("config splash: splashTrack " + tracks);
    }

    private ADParam param(String type, String code) {
        HashMap<String, String> map = new HashMap<>();
        map.put("id", String.valueOf(nextId++));
        map.put("type", type);
        map.put("code", code);
        map.put("appid", "10000001");
        // Native types and "msg" open as "msg", and every other type opens as itself, e.g.
        // "natBanner" gives "msg" and "plaque" gives "plaque".
        map.put("openType", type.startsWith("nat") || type.equals("msg") ? "msg" : type);
        map.put("subStyle", "0");
        map.put("positionName", type);
        return new ADParam(map);
    }

    private void print(ADParam param) {
        System.out.println(param.getType() + " #" + param.getId() + " code=\"" + param.getCode() + "\": "
                + events.getOrDefault(param, new ArrayList<>()) + " -> status " + param.getStatus());
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A native load fetches its picture off the main thread: idle until the load ends. */
    private void waitFor(ADParam param) throws InterruptedException {
        // At most 200 rounds of 50 ms looper time plus 10 ms real sleep. The sleep gives the
        // background fetch time to finish. The loop stops as soon as the status leaves IDLE.
        for (int i = 0; i < 200 && param.getStatus() == ADParam.Status.IDLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
