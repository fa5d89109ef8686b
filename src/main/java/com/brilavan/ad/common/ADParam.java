package com.brilavan.ad.common;

import android.text.TextUtils;

import com.brilavan.ad.nat.NativeData;
import com.brilavan.core.common.utils.LogUtil;

import java.util.HashMap;

/** One ad request of the app's ad framework: its values, status and the events the adapters report. */
public class ADParam {

    public enum EVENTStatus { LOADSUCC, LOADFAIL, SELFSHOW, SHOW, CLICKED, CLOSE }

    public enum Status { IDLE, LOAD_SUCCESS, LOAD_FAIL, OPENING, CLOSED }

    public interface NativeDataColseListener {
        void nativeClose();
    }

    /** Receives every event of every param; splashTrack events come with a null param. */
    public interface Listener {
        void onEvent(ADParam param, String event, String... values);
    }

    /**
     * One listener for all params; setting a new one replaces the old one.
     */
    private static Listener listener;

    private final HashMap<String, String> values = new HashMap<>();
    private Status status = Status.IDLE;
    private NativeData nativeData;
    private NativeDataColseListener mNativeDataColseListener;

    /**
     * The map is copied, so later changes to it do not reach this param.
     */
    public ADParam(HashMap<String, String> map) {
        if (map != null) {
            values.putAll(map);
        }
        // Registration comes after the copy, so SDKManager already sees the id and type.
        SDKManager.getInstance().registerAdParam(this);
    }

    public static void setListener(Listener l) {
        listener = l;
    }

    private void event(String name, String... args) {
        LogUtil.i("ad-param", "id=" + getId() + " type=" + getType() + " " + name + " " + TextUtils.join(",", args));
        if (listener != null) {
            listener.onEvent(this, name, args);
        }
    }

    public String getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, String value) {
        values.put(key, value);
    }

    /** The value as an int, or -1 when it is missing or not a number. */
    public int getIntValue(String key) {
        try {
            // A missing key throws inside the try and gives -1, as does "abc"; " 12 " gives 12
            // thanks to trim. A param with no "id" therefore has id -1, the same id as the config
            // splash.
            return Integer.parseInt(values.get(key).trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Keys in both take p's value; status and native data are not copied.
     */
    public void update(ADParam p) {
        if (p != null && p != this) {
            values.putAll(p.values);
        }
    }

    private String text(String key) {
        String v = values.get(key);
        return v == null ? "" : v;
    }

    public int getId() {
        return getIntValue("id");
    }

    public String getType() {
        return text("type");
    }

    public String getOpenType() {
        return text("openType");
    }

    public String getCode() {
        return text("code");
    }

    public String getAppid() {
        return text("appid");
    }

    public int getSubstyle() {
        // A missing or empty value gives 0; a non-numeric one gives -1.
        return TextUtils.isEmpty(values.get("subStyle")) ? 0 : getIntValue("subStyle");
    }

    public String getPositionName() {
        return text("positionName");
    }

    /** The ad platform of this param: its "adAgentName", else the name of the started adapter. */
    public String getPlatformName() {
        String name = values.get("adAgentName");
        return TextUtils.isEmpty(name) ? SDKManager.getInstance().getAdapterName() : name;
    }

    public Status getStatus() {
        return status;
    }

    public NativeData getNativeData() {
        return nativeData;
    }

    public void onDataLoaded() {
        event("onDataLoaded");
    }

    public void onSelfShow() {
        event("onSelfShow");
    }

    public void onADShow() {
        event("onADShow");
    }

    public void onClicked() {
        event("onClicked");
        NativeDispachProxy.getInstance().onClicked(getId());
    }

    public void onADReward() {
        event("onADReward");
    }

    public void openSuccess() {
        event("openSuccess");
    }

    public void openFail(String code, String msg) {
        event("openFail", code, msg);
    }

    public void openFail(String code, String msg, String sdkCode, String sdkMsg) {
        event("openFail", code, msg, sdkCode, sdkMsg);
    }

    public void setNotPreLoadAd() {
        event("setNotPreLoadAd");
    }

    public void setStatusLoadSuccess() {
        status = Status.LOAD_SUCCESS;
        event("setStatusLoadSuccess");
    }

    public void setStatusLoadFail(String code, String msg, String sdkCode, String sdkMsg) {
        status = Status.LOAD_FAIL;
        event("setStatusLoadFail", code, msg, sdkCode, sdkMsg);
    }

    public void setStatusOpening() {
        status = Status.OPENING;
        event("setStatusOpening");
    }

    public void setStatusClosed() {
        status = Status.CLOSED;
        event("setStatusClosed");
    }

    public void setNativeDataLoadSuccess(NativeData data) {
        nativeData = data;
        status = Status.LOAD_SUCCESS;
        // nativeData and status are set first, so the listener already sees them.
        event("setNativeDataLoadSuccess");
        NativeDispachProxy.getInstance().putNativeData(getId(), data);
        // The config splash (id -1) has no caller to open it: it is shown at once.
        if (getId() == -1 && "natSplash".equals(getType())) {
            NativeDispachProxy.getInstance().showNatSplash(data);
        }
    }

    public void setmNativeDataColseListener(NativeDataColseListener l) {
        mNativeDataColseListener = l;
    }

    public void setNativeDataClosedStatus() {
        // The close listener runs before nativeData is cleared, so it can still read
        // getNativeData().
        if (mNativeDataColseListener != null) {
            mNativeDataColseListener.nativeClose();
        }
        nativeData = null;
        status = Status.CLOSED;
        event("setNativeDataClosedStatus");
    }

    /**
     * Not tied to any param: listeners get null as the param and the agent, status and code as
     * values.
     */
    public static void splashTrack(String agent, EVENTStatus status, String code) {
        LogUtil.i("ad-param", "splashTrack " + agent + " " + status + " " + code);
        if (listener != null) {
            listener.onEvent(null, "splashTrack", agent, String.valueOf(status), code);
        }
    }
}
