// Stand-in for the mobile ad SDK (com.heytap.msp.mobad.api).
package com.heytap.msp.mobad.api.params;

/** The size asked for a template ad; the default fills the width. */
public class NativeAdSize {
    private NativeAdSize() {
    }

    public static class Builder {
        public NativeAdSize build() {
            return new NativeAdSize();
        }
    }
}
