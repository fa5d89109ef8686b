package com.appcleaner.applock.msg_style;

import com.brilavan.pay.manager.PayManager;
import com.brilavan.pay.oppo.agents.OppoAgent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void startsAndReadsItsSettingsFromTheManifest() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((OppoAgent) PayManager.getInstance().getPayAgent()).mTrackExecutor.shutdownNow(); // the pay agent's 1 s track task would outlive the test
        assertTrue(launcher.setting("httpdns_server").startsWith("http://127.0.0.1:"));
        assertEquals("", launcher.setting("no_such_setting"));
    }
}
