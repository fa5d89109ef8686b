package brilavan.pay.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brilavan.core.common.utils.MMKVUtils;
import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.tj.dnstatistics.SystemInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowNetworkInfo;

import brilavan.libPay.common.R;
import brilavan.pay.common.dialog.HuaweiAuthDialogActivity;
import brilavan.pay.common.dialog.MiAuthDialogActivity;
import brilavan.pay.common.dialog.VivoAuthDialogActivity;
import brilavan.pay.common.view.LodingDrawable;

@RunWith(RobolectricTestRunner.class)
public class PayViewsTest {
    /**
     * Returns whether clicking [id] finishes the dialog. Back and a touch must both leave it open
     * first.
     */
    private static boolean closes(Class<? extends Activity> type, int id) {
        Activity dialog = Robolectric.buildActivity(type).setup().get();
        dialog.onBackPressed();
        assertFalse(dialog.onTouchEvent(null) || dialog.isFinishing());
        dialog.findViewById(id).performClick();
        return dialog.isFinishing();
    }

    @Test
    public void authDialogsCloseOnlyByTheirButtons() {
        assertTrue(closes(HuaweiAuthDialogActivity.class, R.id.huawei_auth_confirm));
        assertTrue(closes(MiAuthDialogActivity.class, R.id.mi_auth_confirm));
        // The Mi dialog has two closing buttons, and each is checked on a new dialog.
        assertTrue(closes(MiAuthDialogActivity.class, R.id.mi_auth_dialog_close_btn));
        assertTrue(closes(VivoAuthDialogActivity.class, R.id.vivo_auth_confirm));
    }

    @Test
    public void lodingDrawableDrawsTextAndThreeDots() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LodingDrawable d = new LodingDrawable(activity, "加载中");
        // The drawable must run as soon as it is made.
        assertTrue(d.isRunning());
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        // Text starts 50 px left of centred. E.g. w 320 and textWidth 60 give 160 - 30 - 50 = 80.
        assertEquals(w / 2 - d.textWidth / 2 - 50, d.textX);
        Canvas canvas = new Canvas(Bitmap.createBitmap(w, 800, Bitmap.Config.ARGB_8888));
        d.draw(canvas);
        ShadowCanvas c = shadowOf(canvas);
        assertEquals("加载中", c.getDrawnTextEvent(0).text);
        assertEquals(d.textX, c.getDrawnTextEvent(0).x, 0);
        // Three dots: the first is 30 px past the text's end, each next 30 px further, radius 8.
        // E.g. textX 80 and width 60 give 170, 200, 230.
        assertEquals(3, c.getCirclePaintHistoryCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(d.textX + d.textWidth + 30 * (i + 1), c.getDrawnCircle(i).centerX, 0);
            assertEquals(8, c.getDrawnCircle(i).radius, 0);
        }
    }

    @Test
    public void systemInformationReadsTheFrameworkValues() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // CoreManager must be initialised before SystemInformation reads the framework's values.
        CoreManager.getInstance().init(activity.getApplication(), activity);
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // An active, connected Wi-Fi network makes is_wifi "1".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Stored before init so getActiveFlag reads it back as 3.
        MMKVUtils.putInt("mmkv_active_flag", 3);
        SystemInformation info = new SystemInformation();
        info.init();
        assertEquals("10000002", info.appid);
        assertEquals("com.appcleaner.applock.msg_style", info.pkn_name);
        assertEquals("1", info.is_wifi);
        assertEquals("1", info.isNewUser);
        assertEquals(3, info.getActiveFlag());
    }
}
