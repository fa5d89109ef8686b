package com.brilavan.pay.oppo.agents;

/**
 * Result of OppoApplicationAgent.doTrackLoginSuccess: isSuc when the login is recorded, isFcm when
 * the user's real-name data (age) is known.
 */
public interface OppoLoginCallback {
    void onResult(boolean isSuc, int state, boolean isFcm);
}
