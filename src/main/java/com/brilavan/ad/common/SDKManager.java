package com.brilavan.ad.common;

import android.app.Activity;
import android.app.Application;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.brilavan.ad.nat.NativeData;
import com.brilavan.core.kinetic.api.CoreManager;

/** The app's ad framework: the application, the started adapter and every ADParam by id. */
public class SDKManager {
    public static SDKManager instance;

    private Application application;
    /**
     * Null until init; closeAD then drops non-native closes.
     */
    private BaseAdapter adapter;
    private final SparseArray<ADParam> adParams = new SparseArray<>();
    public boolean autoHideFlag;
    public int visibilityType;

    /**
     * Made on first call and kept for the process; no lock is taken.
     */
    public static SDKManager getInstance() {
        if (instance == null) {
            instance = new SDKManager();
        }
        return instance;
    }

    public void init(Application application, BaseAdapter adapter) {
        this.application = application;
        this.adapter = adapter;
    }

    public Application getApplication() {
        return application;
    }

    public String getAdapterName() {
        // Empty until init has set an adapter.
        return adapter == null ? "" : adapter.getName();
    }

    /** The resumed, top activity; null when there is none. */
    public Activity getCurrentActivity() {
        return CoreManager.getInstance().getCurrentActivity();
    }

    public void setAutoHideFlag(boolean autoHideFlag) {
        this.autoHideFlag = autoHideFlag;
    }

    public void setVisibilityType(int visibilityType) {
        this.visibilityType = visibilityType;
    }

    /**
     * The type is not read: every type gets the current activity's content view, or null when no
     * activity is resumed.
     */
    public ViewGroup getLayout(String type) {
        Activity activity = getCurrentActivity();
        return activity == null ? null : (ViewGroup) activity.findViewById(android.R.id.content);
    }

    public ADContainer getADContainer(ADParam param) {
        // A new container on every call, bound to the current activity, which may be null; the
        // param is not read.
        return new ADContainer(getCurrentActivity());
    }

    public boolean addADView(View view, String type) {
        // Passing null is fine because getADContainer does not read its param.
        return getADContainer(null).addADView(view, type);
    }

    void registerAdParam(ADParam param) {
        // The first param registered with an id wins; later ones with the same id are ignored, so
        // getAdParam keeps the first.
        if (adParams.get(param.getId()) == null) {
            adParams.put(param.getId(), param);
        }
    }

    /** The param first made with this id, or null. */
    public ADParam getAdParam(int id) {
        return adParams.get(id);
    }

    public NativeData getNativeData(ADParam param) {
        return param == null ? null : param.getNativeData();
    }

    /** Native ads are closed by their views; every other type goes to the adapter. */
    public void closeAD(ADParam param) {
        // The param and its type must be non-null; a switch on a null string throws
        // NullPointerException.
        switch (param.getType()) {
            case "msg":
            case "natPlaque":
            case "natBanner":
            case "natSplash":
            case "yuans":
                NativeDispachProxy.getInstance().closeNativeAdById(param.getId());
                break;
            default:
                // With no adapter set, the close is dropped.
                if (adapter != null) {
                    adapter.closeAD(param);
                }
        }
    }
}
