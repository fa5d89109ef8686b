import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import brilavan.libPay.common.R;
import brilavan.pay.common.dialog.HuaweiAuthDialogActivity;
import brilavan.pay.common.dialog.MiAuthDialogActivity;
import brilavan.pay.common.dialog.VivoAuthDialogActivity;
import brilavan.pay.common.view.LodingDrawable;

import com.appcleaner.applock.msg_style.LauncherActivity;
import com.brilavan.pay.manager.PayManager;
import com.brilavan.pay.manager.PayManagerImpl;
import com.brilavan.pay.manager.PayParams;
import com.brilavan.pay.oppo.agents.OppoAgent;
import com.brilavan.pay.oppo.agents.OppoApplicationAgent;
import com.brilavan.pay.oppo.config.OppoUtils;
import com.brilavan.tj.dnstatistics.SystemInformation;
import com.nearme.game.sdk.GameCenterSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/** Starts the launcher, then plays the game's part against the pay agent and the pay views. */
@RunWith(RobolectricTestRunner.class)
public class PayExample {
    /**
     * Set by the pay result listener; pay() clears it first, so a payment with no result prints
     * "no result" rather than the previous one.
     */
    private PayParams finished;

    @Test
    public void pay() {
        // setup() runs the launcher through create, start and resume, so everything onCreate
        // starts is in place before the agent is fetched.
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        Activity activity = launcher.get();
        // The cast throws ClassCastException if the registered pay agent is of another type.
        OppoAgent agent = (OppoAgent) PayManager.getInstance().getPayAgent();
        // With the executor stopped, tracking runs only where the test calls mTrackRunnable
        // itself, further below.
        agent.mTrackExecutor.shutdownNow();
        System.out.println("init: inited=" + agent.isInited() + " payType=" + agent.getPayType()
                + " storeSdkUp=" + OppoApplicationAgent.sOpInit + " secret=" + GameCenterSDK.getAppSecret()
                + " secondPay=" + PayManagerImpl.getInstance().getSecondPay());
        // Every result lands in finished; pay() reads it only after idling the main looper.
        PayManager.getInstance().setPayResultListener(p -> finished = p);

        // Prices are in fen, as the printout says: 600 is 6 yuan, 3000 is 30 yuan, 20000 is 200
        // yuan.
        pay(activity, agent, "pay with the stand-in's defaults", 600, "60钻石");
        GameCenterSDK.getInstance().setLogin("user-1001");
        GameCenterSDK.getInstance().setVerifiedAge(30);
        pay(activity, agent, "pay signed in, adult", 3000, "300钻石");
        System.out.println("  user: ssoid=" + OppoApplicationAgent.sUserSsoid + " age=" + OppoApplicationAgent.sUserAge
                + " order attach=" + GameCenterSDK.getInstance().getLastPayInfo().getAttach()
                + " callback=" + GameCenterSDK.getInstance().getLastPayInfo().getCallbackUrl());
        pay(activity, agent, "pay with an empty description", 600, "");

        agent.mTrackRunnable.run();
        agent.mTrackRunnable.run();
        ShadowLog.getLogsForTag("tj").forEach(l -> System.out.println("track " + l.msg));

        agent.resumeTime -= 60_000;
        launcher.pause().resume();
        System.out.println("pause+resume: play time today for " + OppoApplicationAgent.sUserSsoid + " = "
                + OppoUtils.getInstance().getTotalGameTimeToday(OppoApplicationAgent.sUserSsoid) + " ms");
        PayManager.getInstance().openExitGame();
        System.out.println("exit request: the store's exit dialog was not confirmed, activity finishing=" + activity.isFinishing());
        PayManagerImpl.getInstance().openMoreGame();
        System.out.println("more games: store SDK page opened " + GameCenterSDK.getInstance().getJumpCount() + " time(s)");
        GameCenterSDK.getInstance().setLogin("user-1002");
        GameCenterSDK.getInstance().setVerifiedAge(17);
        OppoApplicationAgent.sLogined = false; // the game signs in again, now as a 17-year-old
        pay(activity, agent, "pay signed in, age 17", 20000, "2000钻石");
        OppoUtils.getInstance().saveThisMonthAmount(OppoApplicationAgent.sUserSsoid, 40000); // 400 yuan paid this month
        pay(activity, agent, "pay at age " + OppoApplicationAgent.sUserAge + " after 400 yuan this month", 600, "60钻石");

        dialog(HuaweiAuthDialogActivity.class, R.id.huawei_auth_confirm);
        dialog(MiAuthDialogActivity.class, R.id.mi_auth_confirm);
        dialog(VivoAuthDialogActivity.class, R.id.vivo_auth_confirm);

        LodingDrawable loading = new LodingDrawable(activity, "加载中");
        Bitmap bitmap = Bitmap.createBitmap(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
        loading.draw(new Canvas(bitmap));
        // points must hold at least three entries, or get(2) throws.
        System.out.println("LodingDrawable: text at (" + loading.textX + "," + loading.textY + ") size "
                + loading.textWidth + "x" + loading.textHeight + ", dots at x=" + loading.points.get(0).x + ","
                + loading.points.get(1).x + "," + loading.points.get(2).x + " y=" + loading.points.get(0).y
                + ", running=" + loading.isRunning());

        SystemInformation info = SystemInformation.getInstance();
        info.init();
        System.out.println("SystemInformation: appid=" + info.appid + " pkn=" + info.pkn_name + " uuid=" + info.uuid
                + " newUser=" + info.isNewUser + " wifi=" + info.is_wifi + " os=" + info.os + " " + info.os_version
                + " model=" + info.model + " carrier=" + info.getCarrier() + " activeFlag=" + info.getActiveFlag());

        // With the exit dialog confirmed, openExitGame may call System.exit; the manager below
        // turns that into a SecurityException, so the test JVM stays up. The JVM must allow
        // setting a security manager, or this call throws.
        GameCenterSDK.getInstance().setExitConfirmed(true);
        System.setSecurityManager(new SecurityManager() { // traps System.exit for this call only
            // Everything but exit is allowed, including the setSecurityManager(null) in the
            // finally block.
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit(" + status + ") asked for"); }
        });
        String exit = "no exit asked for";
        try {
            PayManager.getInstance().openExitGame();
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            // Runs even if openExitGame throws something else, so the trap never outlives this
            // call.
            System.setSecurityManager(null);
        }
        System.out.println("exit request confirmed in the store's dialog: activity finishing=" + activity.isFinishing()
                + ", process killed=" + ShadowProcess.wasKilled(Process.myPid()) + ", " + exit);
    }

    /**
     * Makes one payment with payId 1 and prints its result and any toast shown during it.
     */
    private void pay(Activity activity, OppoAgent agent, String what, int price, String desc) {
        finished = null;
        PayParams p = new PayParams();
        p.setPayId(1);
        p.setPayPrice(price);
        p.setPayDesc(desc);
        // Counting toasts beforehand tells a new toast from one left over by an earlier payment.
        int toasts = ShadowToast.shownToastCount();
        agent.pay(activity, p);
        // Results posted to the main looper arrive only once it is idled; without this, finished
        // stays null.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(what + " (" + price + " fen): " + (finished == null ? "no result"
                : "result " + finished.getPayResult() + ", reason=" + finished.getReason()
                + ", toast=" + (ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : "none")));
    }

    /**
     * Opens an auth dialog, presses back, then clicks confirm, and prints whether each step
     * finished it.
     */
    private void dialog(Class<? extends Activity> type, int confirm) {
        Activity dialog = Robolectric.buildActivity(type).setup().get();
        dialog.onBackPressed();
        // Read before the click, because once an activity is finishing, isFinishing stays true.
        boolean afterBack = dialog.isFinishing();
        // findViewById returns null when the layout lacks this id, and performClick then throws.
        View button = dialog.findViewById(confirm);
        button.performClick();
        System.out.println(type.getSimpleName() + ": shown, back closes it=" + afterBack + ", confirm closes it=" + dialog.isFinishing());
    }
}
