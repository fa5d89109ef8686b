/*
 * Shows a full-width, vertically centred dialog window from activity_huawei_auth_dialog that the
 * user leaves by tapping its confirm view. onCreate applies the shared ConfigVigame orientation
 * and full-screen settings before calling super. It then inflates the layout, routes the confirm
 * view to onClick, and resizes and centres the window.
 */
package brilavan.pay.common.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.brilavan.core.kinetic.config.ConfigVigame;

import brilavan.libPay.common.R;

public class HuaweiAuthDialogActivity extends FragmentActivity implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.huawei_auth_confirm) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ConfigVigame.getInstance().getScreenOrientation());
        ConfigVigame.getInstance().setFullScreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huawei_auth_dialog);
        findViewById(R.id.huawei_auth_confirm).setOnClickListener(this);
        // Width fills the parent while height wraps the layout, so the window is a full-width band
        // sized to its content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    /**
     * Not calling super swallows the back key, so confirm is the in-activity way out.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Returning false leaves touches that no view handled unconsumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
