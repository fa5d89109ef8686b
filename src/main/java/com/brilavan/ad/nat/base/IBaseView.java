package com.brilavan.ad.nat.base;

import com.brilavan.ad.common.ADContainer;

/** A shown native ad as the dispatcher handles it. */
public interface IBaseView {
    void onClick();

    void setOnCloseListener(OnCloseListener listener);

    void showAd(ADContainer adContainer);

    /**
     * SDKManager.closeAD routes native ad types to the dispatcher by id, not to the adapter.
     */
    void closeAd();
}
