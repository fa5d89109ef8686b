package com.brilavan.ad.nat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brilavan.ad.common.ADParam;

import java.util.List;

/** Loaded native ad data of one ADParam, as the native views show it. */
public class NativeData {

    /**
     * Set by the loader; NativeAdData.registerView hands the ad's views to it.
     */
    public interface RegisterViewListener {
        void registerAd(ViewBinder viewBinder, List<View> clickViews, FrameLayout.LayoutParams layoutParams);
    }

    public interface RegisterListener {
        void registerAd(ViewGroup adContainer, List<View> clickViews, FrameLayout.LayoutParams layoutParams);
    }

    public interface DownloadListener {
        void downloadActive(int percent);

        void downloadFailed(int totalBytes, String fileName);

        void downloadFinished();

        void appInstalled();
    }

    protected ADParam adParam;
    /**
     * Null until set, and null again after destory.
     */
    protected DownloadListener downloadListener;

    public NativeData(ADParam adParam) {
        // The param is kept as given, and getADParam returns that same object.
        this.adParam = adParam;
    }

    public ADParam getADParam() {
        return adParam;
    }

    public void setDownloadListener(DownloadListener listener) {
        this.downloadListener = listener;
    }

    /** Drops the listeners; the view that showed the data is closed. */
    public void destory() {
        downloadListener = null;
    }
}
