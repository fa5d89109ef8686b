package com.brilavan.ad.nat.view;

import android.content.Context;

import com.brilavan.ad.nat.NativeAdData;

/** Banner substyles 6 to 8: shown as the mixed native banner. */
public class NativeGifBannerView extends MixNativeBannerView {
    /**
     * Overrides nothing; it lays out and behaves as MixNativeBannerView.
     */
    public NativeGifBannerView(Context context, NativeAdData nativeAdData) {
        super(context, nativeAdData);
    }
}
