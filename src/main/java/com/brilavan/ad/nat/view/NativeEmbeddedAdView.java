package com.brilavan.ad.nat.view;

import android.content.Context;

import com.brilavan.ad.nat.NativeAdData;

/** The native ad the game embeds in its own container (openEmbeddedAd): the mixed banner's body. */
public class NativeEmbeddedAdView extends MixNativeBannerView {
    /**
     * Overrides nothing, so it behaves exactly like MixNativeBannerView.
     */
    public NativeEmbeddedAdView(Context context, NativeAdData nativeAdData) {
        super(context, nativeAdData);
    }
}
