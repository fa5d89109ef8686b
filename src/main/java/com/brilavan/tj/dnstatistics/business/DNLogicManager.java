package com.brilavan.tj.dnstatistics.business;

import android.content.Context;

import com.brilavan.core.common.utils.MMKVUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Statistics state: the context it reports with and whether the user is new today. */
public class DNLogicManager {
    private static final DNLogicManager instance = new DNLogicManager();

    public Context mContext;

    public static DNLogicManager getInstance() {
        return instance;
    }

    /** "1" on the day of the first launch (new user), else "0". */
    public String getUserType() {
        // The local date in the device's time zone, as an eight-digit yyyyMMdd number.
        int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
        int first = MMKVUtils.getInt("dn_first_day", 0);
        // 0 means no first day is stored yet; the first call stores today, so that call reports a
        // new user.
        if (first == 0) {
            MMKVUtils.putInt("dn_first_day", today);
            first = today;
        }
        return first == today ? "1" : "0";
    }
}
