// Stand-in for the mobile ad SDK (com.heytap.msp.mobad.api).
package com.heytap.msp.mobad.api;

/** The SDK's init options; the stand-in has no debug mode, so none is kept. */
public class InitParams {
    public static class Builder {
        public Builder setDebug(boolean debug) {
            return this;
        }

        public InitParams build() {
            return new InitParams();
        }
    }
}
