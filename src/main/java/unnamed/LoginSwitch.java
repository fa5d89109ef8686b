package unnamed;

import android.app.Activity;
import android.os.Process;

import com.brilavan.core.common.utils.MMKVUtils;

/** The login and compliance switch: on unless the framework's store turns it off. */
public class LoginSwitch {
    private static final String KEY = "login_switch_open";

    /**
     * With no stored value the switch reads as on.
     */
    public static boolean loginOpen() {
        return MMKVUtils.getBoolean(KEY, true);
    }

    public static void forceExitApp(Activity activity) {
        // The activity is finished first. The process is then killed, and System.exit runs only if
        // the kill returns.
        activity.finish();
        Process.killProcess(Process.myPid());
        System.exit(0);
    }
}
