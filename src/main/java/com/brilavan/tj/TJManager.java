package com.brilavan.tj;

import android.content.Context;

import com.brilavan.core.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Statistics events: each is logged and kept, as "name" or "name{params}", in the order sent. */
public class TJManager {
    private static final TJManager instance = new TJManager();

    private final List<String> events = new ArrayList<>();

    public static TJManager getInstance() {
        return instance;
    }

    public void event(Context context, String name) {
        event(context, name, null);
    }

    public synchronized void event(Context context, String name, Map<String, String> params) {
        String e = params == null ? name : name + params;
        LogUtil.i("tj", "event " + e);
        events.add(e);
    }

    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }
}
