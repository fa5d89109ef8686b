package com.brilavan.tj;

import android.content.Context;

import com.brilavan.core.common.utils.LogUtil;

import java.util.Map;

/** Statistics events: each is logged as "event name" or "event name{params}". */
public class TJManager {
    private static final TJManager instance = new TJManager();

    public static TJManager getInstance() {
        return instance;
    }

    public void event(Context context, String name) {
        event(context, name, null);
    }

    public void event(Context context, String name, Map<String, String> params) {
        // Events are only logged; a map prints as {k=v}, e.g. level_start{level=3}.
        LogUtil.i("tj", "event " + (params == null ? name : name + params));
    }
}
