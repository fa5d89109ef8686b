package com.brilavan.ad.nat.view;

import android.content.Context;

import com.brilavan.ad.nat.NativeAdData;

/** Banner substyle 5: shown as the mixed native banner. */
public class NewYearBannerView extends MixNativeBannerView {
    /**
     * Overrides nothing; it lays out and behaves as MixNativeBannerView.
     */
    public NewYearBannerView(Context context, NativeAdData nativeAdData) {
        super(context, nativeAdData);
    }
}
