/*
 * Click handler for a plain ad registered by NativeViewRegisterListener: it tracks sdk_ad_click,
 * notifies that listener's ADParam, and passes the clicked view to the SDK when the data holds an
 * INativeAdData.
 */
package com.ad.oppo;

import android.view.View;

import com.heytap.msp.mobad.api.params.INativeAdData;
import com.brilavan.core.kinetic.api.CoreManager;

public class NativeClickListener implements View.OnClickListener {
    public final NativeViewRegisterListener outer;

    public NativeClickListener(NativeViewRegisterListener listener)
    {
        outer = listener;
    }

    @Override
    public void onClick(View view)
    {
        AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_click", outer.adParam);
        outer.adParam.onClicked();
        if(outer.data.getData() instanceof INativeAdData)
            ((INativeAdData)outer.data.getData()).onAdClick(view);
    }
}
