package com.ad.oppo;

import com.brilavan.pay.manager.PayManager;
import com.brilavan.pay.oppo.agents.OppoAgent;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appcleaner.applock.msg_style.LauncherActivity;
import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.core.kinetic.config.ConfigVigame;
import com.brilavan.oppo.adapter.OppoAdapter;
import com.brilavan.oppo.adapter.OppoSdkInitializer;
import com.heytap.msp.mobad.api.ad.AdStandIn;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Starts the launcher with fresh ad singletons and records every ADParam event. */
public abstract class AdsTestBase {
    protected final Map<ADParam, List<String>> events = new HashMap<>();
    protected final List<String> tracks = new ArrayList<>();
    protected LauncherActivity launcher;
    protected OppoAdapter adapter;
    protected ADContainer container;

    @Before
    public void startLauncher() {
        // Robolectric keeps statics between tests, so the singletons and the initializer's flag
        // are reset for each test.
        AdManager.instance = null;
        OppoSdkInitializer.instance = null;
        OppoSdkInitializer.notStarted = true;
        AdStandIn.fetchDelayMillis = 100;
        ConfigVigame.getInstance().setScreenOrientation(1);
        // Events are recorded as "name" or "name(v1,v2)", e.g. "openFail(-20,,10400,posId is
        // empty)". Events without a param go to tracks.
        ADParam.setListener((param, event, values) -> {
            String text = values.length == 0 ? event : event + "(" + String.join(",", values) + ")";
            if (param == null) tracks.add(text);
            else events.computeIfAbsent(param, p -> new ArrayList<>()).add(text);
        });
        // The launcher is built after the listener, so its own events are caught.
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((OppoAgent) PayManager.getInstance().getPayAgent()).mTrackExecutor.shutdownNow(); // the pay agent's 1 s track task would outlive the test
        adapter = launcher.getAdAdapter();
        container = new ADContainer(launcher);
    }

    protected static ADParam param(String type, int id, String code) {
        HashMap<String, String> map = new HashMap<>();
        map.put("id", String.valueOf(id));
        map.put("type", type);
        map.put("code", code);
        map.put("openType", "msg");
        return new ADParam(map);
    }

    protected List<String> events(ADParam param) {
        // The default list is not stored, so a param with no events gives a fresh empty list.
        return events.getOrDefault(param, new ArrayList<>());
    }

    protected static void idle(long millis) {
        // Advances the main looper's clock by [millis] and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Loads and idles until the fetch is answered. */
    protected ADParam loaded(String type, int id, String code) {
        ADParam param = param(type, id, code);
        adapter.loadAD(param);
        idle(200);
        return param;
    }
}
