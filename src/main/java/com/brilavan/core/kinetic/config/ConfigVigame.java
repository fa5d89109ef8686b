package com.brilavan.core.kinetic.config;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

/** The app framework's settings: the screen orientation as an ActivityInfo value (1 portrait, 0 landscape). */
public class ConfigVigame {
    private static final ConfigVigame instance = new ConfigVigame();

    /**
     * Portrait until setScreenOrientation is called; takes any ActivityInfo.SCREEN_ORIENTATION_*
     * value.
     */
    private int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    public static ConfigVigame getInstance() {
        return instance;
    }

    public int getScreenOrientation() {
        return screenOrientation;
    }

    public void setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
    }

    /** Runs before the activity's onCreate, so it only sets window flags. */
    public void setFullScreen(Activity activity) {
        // Window flags set before setContentView take effect when the window is first laid out.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
