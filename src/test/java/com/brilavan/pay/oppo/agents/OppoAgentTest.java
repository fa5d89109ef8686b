package com.brilavan.pay.oppo.agents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;

import com.appcleaner.applock.msg_style.LauncherActivity;
import com.brilavan.core.common.utils.MMKVUtils;
import com.brilavan.pay.manager.PayManager;
import com.brilavan.pay.manager.PayManagerImpl;
import com.brilavan.pay.manager.PayParams;
import com.brilavan.pay.oppo.config.OppoConfig;
import com.brilavan.pay.oppo.config.OppoUtils;
import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.common.model.biz.PayInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

/**
 * Robolectric test of the store pay agent. Its login, real-name and age state is static, so every
 * test starts from launch().
 */
@RunWith(RobolectricTestRunner.class)
public class OppoAgentTest {
    private static final long HOUR = 3600_000L;
    private final TimeZone zone = TimeZone.getDefault();
    private ActivityController<LauncherActivity> launcher;
    private Activity activity;
    private OppoAgent agent;
    private PayParams finished;
    private final GameCenterSDK sdk() { return GameCenterSDK.getInstance(); }

    /**
     * Clears the static user state, the OppoUtils singleton and the SDK fake before setup(), then
     * reads back the agent that setup() installed in PayManager. Each launch therefore starts
     * logged out and uninitialised.
     */
    private void launch() {
        OppoApplicationAgent.sOpInit = OppoApplicationAgent.sLogined = OppoApplicationAgent.sRealName = false;
        OppoApplicationAgent.sUserAge = 0;
        OppoApplicationAgent.sUserSsoid = "";
        OppoUtils.instance = null;
        GameCenterSDK.reset();
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        activity = launcher.get();
        agent = (OppoAgent) PayManager.getInstance().getPayAgent();
        // Stops the periodic track task so tests can drive it by hand through
        // TrackRunnableHolder.tick().
        agent.mTrackExecutor.shutdownNow();
        PayManager.getInstance().setPayResultListener(p -> finished = p);
    }

    @Before
    public void setUp() {
        launch();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Returns the params handed to the result listener during this call, or null when no result
     * was reported. finished is cleared first so a result from an earlier call is never returned.
     */
    private PayParams pay(int price, String desc) {
        finished = null;
        PayParams p = new PayParams();
        p.setPayId(3);
        p.setPayPrice(price);
        p.setPayDesc(desc);
        agent.pay(activity, p);
        return finished;
    }

    /**
     * Marks the user as logged in and real-name verified without going through the SDK flow.
     */
    private void user(int age) {
        OppoApplicationAgent.sLogined = OppoApplicationAgent.sRealName = true;
        OppoApplicationAgent.sUserAge = age;
    }

    @Test
    public void initAndConfigResultStartTheStoreSdkOnce() {
        assertTrue(agent.isInited());
        assertFalse(agent.finishDialog.isShowing() || agent.realNameVerifyDialog.isShowing());
        assertEquals("local-test-secret", GameCenterSDK.getAppSecret());
        assertTrue(OppoApplicationAgent.sOpInit);
        assertEquals(2, PayManagerImpl.getInstance().getSecondPay());

        PayParams first = new PayParams();
        first.setPayId(7);
        first.setPayPrice(600);
        first.setPayDesc("60");
        PayManagerImpl.getInstance().paySecond(first);
        assertEquals(2, finished.getPayTimes());
        assertEquals(7, finished.getPayId());
        assertEquals(1, finished.getPayResult());

        // With the login switch off, a relaunch must leave the SDK uninitialised, and pay reports
        // no result.
        MMKVUtils.putBoolean("login_switch_open", false);
        launch();
        assertFalse(OppoApplicationAgent.sOpInit);
        assertNull(GameCenterSDK.getAppSecret());
        assertNull(pay(600, "60"));
    }

    @Test
    public void payGoesThroughLoginRealNameAndTheStore() {
        // An agent that was never initialised, or a null activity, writes -2 onto the params.
        OppoAgent fresh = new OppoAgent();
        PayParams p = new PayParams();
        fresh.pay(activity, p);
        assertEquals(-2, p.getPayResult());
        agent.pay(null, p);
        assertEquals(-2, p.getPayResult());

        assertEquals(1, pay(600, "60").getPayResult());
        assertEquals("支付需登录且完成实名认证", ShadowToast.getTextOfLatestToast());
        assertFalse(OppoApplicationAgent.sLogined);

        sdk().setLogin("u1");
        assertEquals(1, pay(600, "60").getPayResult());
        assertTrue(OppoApplicationAgent.sLogined);
        assertFalse(OppoApplicationAgent.sRealName);
        assertNull(sdk().getLastPayInfo());

        sdk().setVerifiedAge(30);
        PayParams p2 = pay(600, "60钻石");
        assertEquals(1, p2.getPayResult());
        assertEquals("支付失败：code：1010， des：not paid", p2.getReason());
        assertEquals(30, OppoApplicationAgent.sUserAge);
        assertEquals("u1", OppoApplicationAgent.sUserSsoid);
        PayInfo info = sdk().getLastPayInfo();
        assertEquals(p2.getTradeId(), info.getOrder());
        assertEquals("{\"appid\":\"10000002\",\"userdata\":\"\"}", info.getAttach());
        assertEquals("http://127.0.0.1:18282/oppo/pay/v2/check", info.getCallbackUrl());
        assertEquals("60钻石", info.getProductName());

        // The paid 600 + 700 give 1300 for the month. The -4 result for 800 adds nothing, and an
        // empty description gives no result.
        sdk().setPayAnswer(GameCenterSDK.PAY_PAID);
        assertEquals(0, pay(600, "60").getPayResult());
        assertEquals(0, pay(700, "70").getPayResult());
        sdk().setPayAnswer(GameCenterSDK.PAY_CARRIER);
        assertEquals(-4, pay(800, "80").getPayResult());
        assertEquals(1300, OppoUtils.getInstance().getThisMonthAmount("u1"));
        assertNull(pay(600, ""));
    }

    @Test
    public void realNameStepHandsOnTheAgeSoAMinorMeetsTheCaps() {
        sdk().setLogin("kid");
        OppoApplicationAgent.sLogined = true;
        sdk().setVerifiedAge(12);
        sdk().setPayAnswer(GameCenterSDK.PAY_PAID);
        // A 12-year-old's 5001 is refused before the store is called, so no PayInfo is recorded.
        assertEquals(1, pay(5001, "x").getPayResult());
        assertTrue(OppoApplicationAgent.sRealName);
        assertEquals(12, OppoApplicationAgent.sUserAge);
        assertNull(sdk().getLastPayInfo());
    }

    @Test
    public void ageAndCapGatesAtTheirBoundaries() {
        sdk().setLogin("u2");
        sdk().setPayAnswer(GameCenterSDK.PAY_PAID);
        // Per-payment limits: age 8 is refused any amount, ages 9 to 15 allow up to 5000, and ages
        // 16 and 17 allow up to 10000.
        user(8);
        assertEquals(1, pay(1, "x").getPayResult());
        assertEquals("不得为未满8周岁的用户提供游戏付费服务", ShadowToast.getTextOfLatestToast());
        user(9);
        assertEquals(1, pay(5001, "x").getPayResult());
        assertEquals(0, pay(5000, "x").getPayResult());
        user(16);
        assertEquals(1, pay(10001, "x").getPayResult());
        assertEquals(0, pay(10000, "x").getPayResult());
        user(17);
        assertEquals(1, pay(10001, "x").getPayResult());

        // Monthly totals for the empty ssoid are kept under "Visitor" and read back there.
        OppoUtils.getInstance().saveThisMonthAmount("", 4999);
        // Running total: 5000 + 10000 paid above + 4999 = 19999. Paying 1 reaches 20000, and the
        // next 1 would pass the age-15 monthly limit.
        user(15);
        assertEquals(0, pay(1, "x").getPayResult());
        assertEquals(1, pay(1, "x").getPayResult());
        assertEquals(20000, OppoUtils.getInstance().getThisMonthAmount("Visitor"));
        user(16);
        // 20000 + 19999 = 39999. Paying 1 reaches 40000 and the next is refused; at 17 the same
        // total still refuses, and at 18 there is no limit.
        OppoUtils.getInstance().saveThisMonthAmount("", 19999);
        assertEquals(0, pay(1, "x").getPayResult());
        assertEquals(1, pay(1, "x").getPayResult());
        user(17);
        assertEquals(1, pay(1, "x").getPayResult());
        user(18);
        assertEquals(0, pay(10001, "x").getPayResult());
    }

    /**
     * Sets a default zone that makes the local clock read hour:30 now, then pretends playedMs
     * passed since the last resume so pause/resume adds it.
     */
    private void playAt(int hour, long playedMs) {
        long msOfDay = System.currentTimeMillis() % (24 * HOUR);
        // The offset is folded into ±12 h. For example, at 10:00 UTC with hour 23 the target is
        // 23:30, so +13.5 h becomes -10.5 h.
        long offset = ((hour * 60 + 30) * 60_000L - msOfDay) % (24 * HOUR);
        if (offset > 12 * HOUR) offset -= 24 * HOUR;
        if (offset < -12 * HOUR) offset += 24 * HOUR;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
        // Stamps the stored day in the new zone, so the day's play time is counted under that day.
        OppoUtils.getInstance().setDate(System.currentTimeMillis());
        agent.resumeTime = System.currentTimeMillis() - playedMs;
        agent.onPause(activity);
        agent.onResume(activity);
    }

    @Test
    public void resumeAddsPlayTimeAndAppliesTheMinorsRules() throws InterruptedException {
        // Rewinds the resume time by one minute. The 90 s upper bound leaves room for a slow run.
        agent.resumeTime -= 60_000;
        launcher.pause().resume();
        long played = OppoUtils.getInstance().getTotalGameTimeToday("");
        assertTrue(played >= 60_000 && played < 90_000);
        // Time spent paused, here a 1 s sleep, must not be counted as play.
        launcher.pause();
        Thread.sleep(1000);
        launcher.resume();
        assertTrue(OppoUtils.getInstance().getTotalGameTimeToday("") - played < 1000);

        // At 23:30 only minors are stopped: an adult sees no dialog, while a 17-year-old gets one
        // that cannot be cancelled. Pausing dismisses it and stores the K_AI_H_S flag.
        user(30);
        playAt(23, 0);
        assertFalse(agent.finishDialog.isShowing());
        user(17);
        playAt(23, 0);
        assertTrue(agent.finishDialog.isShowing());
        assertTrue(shadowOf(agent.finishDialog).isCancelable() == false);
        launcher.pause();
        assertFalse(agent.finishDialog.isShowing());
        assertTrue(MMKVUtils.getBoolean(OppoConfig.K_AI_H_S, false));

        // At 12:30 after 2 h, a weekday shows the 1.5 h dialog. On a holiday, the next 2 h (4 h in
        // all) shows the 3 h dialog instead.
        launch();
        user(15);
        playAt(12, 2 * HOUR);
        boolean holiday = OppoUtils.isHoliday(new java.util.Date());
        assertEquals(!holiday, agent.oneAndAHalfHoursDialog.isShowing());
        assertFalse(agent.threeHoursDialog.isShowing() || agent.finishDialog.isShowing());
        playAt(12, 2 * HOUR);
        assertEquals(holiday, agent.threeHoursDialog.isShowing());
    }

    @Test
    public void exitAndMoreGames() {
        // An unconfirmed exit keeps the activity. A confirmed exit calls System.exit(0), which the
        // security manager turns into an exception so the JVM survives; the finally block restores
        // it.
        PayManager.getInstance().openExitGame();
        assertFalse(activity.isFinishing());
        sdk().setExitConfirmed(true);
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            PayManager.getInstance().openExitGame();
            fail("no exit asked for");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        PayManagerImpl.getInstance().openMoreGame();
        assertEquals(1, sdk().getJumpCount());

        // Without the SDK, exit uses a plain AlertDialog, and "more games" starts an activity only
        // once the market package is installed.
        OppoApplicationAgent.sOpInit = false;
        PayManager.getInstance().openExitGame();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        PayManagerImpl.getInstance().openMoreGame();
        assertNull(shadowOf(activity).getNextStartedActivity());
        PackageInfo market = new PackageInfo();
        market.packageName = "com.heytap.market";
        market.applicationInfo = new ApplicationInfo();
        market.applicationInfo.packageName = market.packageName;
        shadowOf(activity.getPackageManager()).installPackage(market);
        PayManagerImpl.getInstance().openMoreGame();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("oaps://mk/cardstyle?p=/card/store/v3/subject/50003756", open.getDataString());
        assertEquals(0x18000000, open.getFlags());
    }

    @Test
    public void trackReportsEachShownUiOnceThenStops() {
        // Counts earlier "tj" lines so that only this test's reports are compared.
        int before = ShadowLog.getLogsForTag("tj").size();
        TrackRunnableHolder t = new TrackRunnableHolder(agent);
        t.tick();
        pay(600, "60");
        sdk().setLogin("u3");
        pay(600, "60");
        user(15);
        playAt(23, 0);
        for (int i = 0; i < 4; i++) t.tick();
        List<String> sent = ShadowLog.getLogsForTag("tj").stream().skip(before).map(l -> l.msg).collect(Collectors.toList());
        // Each shown UI is reported once and in this order, however many ticks follow.
        assertEquals(sent.toString(), List.of("event app_login_success", "event app_login_ui_pop", "event app_realname_pop",
                "event app_antiaddiction_pop{playable=0}"), sent);

        // Ticks 1 + 4 + 114 = 119 keep running, and the 120th cancels the future. With the login
        // switch off, the first tick cancels.
        for (int i = 0; i < 114; i++) t.tick();
        assertFalse(t.future.isCancelled());
        t.tick();
        assertTrue(t.future.isCancelled());
        MMKVUtils.putBoolean("login_switch_open", false);
        t = new TrackRunnableHolder(agent);
        t.tick();
        assertTrue(t.future.isCancelled());
    }

    /**
     * Installs a fresh TrackRunnable with a FutureTask whose cancellation can be checked. tick()
     * runs it inline on the test thread.
     */
    private static class TrackRunnableHolder {
        final FutureTask<Void> future = new FutureTask<>(() -> null);
        final OppoAgent agent;

        TrackRunnableHolder(OppoAgent agent) {
            this.agent = agent;
            agent.mTrackRunnable = new com.brilavan.pay.oppo.config.TrackRunnable();
            agent.mTrackRunnable.setFuture(future);
        }

        void tick() {
            agent.mTrackRunnable.run();
        }
    }
}
