/*
 * Registers a plain native ad on a caller's views. Each click view gets a NativeClickListener that
 * reads this listener's ADParam and NativeAdData. When the data holds an INativeAdData, the show
 * is tracked and reported against the binder's layout view.
 */
package com.ad.oppo;

import android.view.View;
import android.widget.FrameLayout;

import com.heytap.msp.mobad.api.params.INativeAdData;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.NativeData;
import com.brilavan.ad.nat.ViewBinder;
import com.brilavan.core.kinetic.api.CoreManager;

import java.util.List;

public class NativeViewRegisterListener implements NativeData.RegisterViewListener
{
    public final ADParam adParam;
    public final NativeAdData data;

    public NativeViewRegisterListener(NativeAdLoader loader, ADParam adParam, NativeAdData nativeAdData)
    {
        this.adParam = adParam;
        data = nativeAdData;
    }

    @Override
    public void registerAd(ViewBinder binder, List<View> clickViews, FrameLayout.LayoutParams defaultLp) {
        if(clickViews != null && clickViews.size() > 0)
        {
            for(View view : clickViews)
            {
                view.setOnClickListener(new NativeClickListener(this));
            }

        }
        // Other data types get click listeners only, with no show event.
        if(data.getData() instanceof INativeAdData)
        {
            AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_show", adParam);
            ((INativeAdData)data.getData()).onAdShow(binder.getLoayView());
        }
    }
}
