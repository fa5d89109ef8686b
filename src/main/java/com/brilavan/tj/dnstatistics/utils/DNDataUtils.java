package com.brilavan.tj.dnstatistics.utils;

import android.content.Context;

/** Statistics data learnt at run time: the user's IP and city, and ids from outside SDKs. */
public class DNDataUtils {
    private static final DNDataUtils instance = new DNDataUtils();

    /**
     * Both start empty and are public fields with no locking.
     */
    public String ip = "";
    public String city = "";

    public static DNDataUtils getInstance() {
        return instance;
    }

    /**
     * Both ids are always "" here.
     */
    public String getUMid(Context context) {
        return "";
    }

    public String getLoginId() {
        return "";
    }
}
