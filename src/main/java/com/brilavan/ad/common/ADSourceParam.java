package com.brilavan.ad.common;

/** The settings an adapter needs to start its ad SDK: the app id of the ad platform. */
public class ADSourceParam {
    /**
     * Kept as given; null or empty ids are not rejected here.
     */
    private final String appId;

    public ADSourceParam(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
