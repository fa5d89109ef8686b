package com.appcleaner.applock.msg_style;

import com.brilavan.ad.common.SDKManager;
import com.brilavan.oppo.adapter.OppoSdkInitializer;
import com.brilavan.pay.manager.BasePayAgent;
import com.brilavan.pay.manager.PayManager;
import com.brilavan.pay.oppo.agents.OppoAgent;
import com.brilavan.pay.oppo.agents.OppoApplicationAgent;
import com.brilavan.pay.oppo.config.OppoUtils;
import com.heytap.nearx.cloudconfig.manager.CloudConfigManager;
import com.heytap.nearx.taphttp.statitics.HttpStatHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void startsThePayAgentTheAdSdkTheCrashCatcherAndTheNetworkAndConfigControllers() {
        // Kept to prove that the launcher installs a new pay agent instead of keeping this one.
        BasePayAgent before = PayManager.getInstance().getPayAgent();
        // Statics are reset so that each start inside the launcher runs again rather than finding
        // an earlier test's state.
        OppoApplicationAgent.sOpInit = false;
        OppoUtils.instance = null;
        OppoSdkInitializer.instance = null;
        OppoSdkInitializer.notStarted = true;
        CloudConfigManager.Companion.setInstance(null);

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        OppoAgent agent = (OppoAgent) PayManager.getInstance().getPayAgent();
        agent.mTrackExecutor.shutdownNow(); // the pay agent's 1 s track task would outlive the test
        // 500 ms of main-looper time lets the posted starts finish before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertNotSame(before, agent);
        assertTrue(agent.isInited());
        assertTrue(OppoApplicationAgent.sOpInit); // the store SDK, started on the config result
        // The adapter the launcher reports must be the one that SDKManager holds.
        assertEquals(launcher.getAdAdapter().getName(), SDKManager.getInstance().getAdapterName());
        assertTrue(OppoSdkInitializer.getInstance().isInitialized());
        assertEquals("2.3.3", CloudConfigManager.Companion.getInstance().getVersion()); // its crash catcher
        assertNotNull(launcher.getCloudConfigCtrl());
        assertNotNull(launcher.getHeyCenter().getComponent(HttpStatHelper.class));
        assertNotNull(launcher.getHttpDnsManager());
        assertNotNull(launcher.getIpSwitcher());
        assertNotNull(launcher.getOkHttpClient());
    }
}
