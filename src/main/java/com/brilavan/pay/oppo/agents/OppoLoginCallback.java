package com.brilavan.pay.oppo.agents;

/** Result of doTrackLoginSuccess: isSuc when logged in, isFcm when the age is known. */
public interface OppoLoginCallback {
    /**
     * OppoApplicationAgent always passes 0 for state.
     */
    void onResult(boolean isSuc, int state, boolean isFcm);
}
