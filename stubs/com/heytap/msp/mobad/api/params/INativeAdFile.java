// Stand-in for the mobile ad SDK (com.heytap.msp.mobad.api).
package com.heytap.msp.mobad.api.params;

public interface INativeAdFile {
    String getUrl();
}
