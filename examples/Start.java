import com.appcleaner.applock.msg_style.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Starts the app's launcher under Robolectric and prints what it set going. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // Sends android.util.Log output to the console, so the launcher's start-up logs print.
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(LauncherActivity.class).setup();
    }
}
