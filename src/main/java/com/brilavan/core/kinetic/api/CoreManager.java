package com.brilavan.core.kinetic.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** The app framework's core: the application, its activities and the cloud-config (MMC) result. */
public class CoreManager {
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final CoreManager instance = new CoreManager();

    private Application application;
    private Activity activity;
    private Activity currentActivity;
    private final List<MMCListener> mmcListeners = new ArrayList<>();
    /**
     * Null until onMMCResult runs. It is boxed so that no result yet can be told apart from 0.
     */
    private Integer mmcResult;

    public interface MMCListener {
        void onResult(int result);
    }

    private final Application.ActivityLifecycleCallbacks tracker = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity a, Bundle b) { }
        @Override public void onActivityStarted(Activity a) { }
        // Tracks the last resumed activity; pausing or stopping does not clear it.
        @Override public void onActivityResumed(Activity a) { currentActivity = a; }
        @Override public void onActivityPaused(Activity a) { }
        @Override public void onActivityStopped(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        // Cleared only when the tracked activity itself is destroyed.
        @Override public void onActivityDestroyed(Activity a) { if (currentActivity == a) currentActivity = null; }
    };

    public static CoreManager getInstance() {
        return instance;
    }

    public void init(Application application, Activity activity) {
        // The tracker is registered once per application. A different application moves the
        // registration, and a repeated init with the same one adds no second registration.
        if (this.application != application) {
            if (this.application != null) this.application.unregisterActivityLifecycleCallbacks(tracker);
            application.registerActivityLifecycleCallbacks(tracker);
        }
        this.application = application;
        this.activity = activity;
        // The given activity counts as current until another activity resumes.
        this.currentActivity = activity;
    }

    public Application getApplication() {
        return application;
    }

    public Context getContext() {
        return application;
    }

    public Activity getActivity() {
        return activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** A listener added after the result is known gets it at once. */
    public void addMMCListener(MMCListener listener) {
        // Kept even when the result is already known, so a later onMMCResult reaches it again.
        mmcListeners.add(listener);
        if (mmcResult != null) listener.onResult(mmcResult);
    }

    /** Delivers the cloud-config result to every listener. */
    public void onMMCResult(int result) {
        mmcResult = result;
        // Iterates a copy, so a listener may add listeners during delivery; each added listener
        // gets the result at once from addMMCListener.
        for (MMCListener listener : new ArrayList<>(mmcListeners)) listener.onResult(result);
    }
}
