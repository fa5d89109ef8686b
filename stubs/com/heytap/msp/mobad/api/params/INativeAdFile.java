// Stand-in for the mobile ad SDK (com.heytap.msp.mobad.api), written from its callers in this project.
package com.heytap.msp.mobad.api.params;

public interface INativeAdFile {
    String getUrl();
}
