package com.brilavan.ad.nat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brilavan.ad.common.ADParam;

import java.util.List;

/** The content of a loaded native ad and the loader's listeners that bind the views showing it. */
public class NativeAdData extends NativeData {
    /**
     * The ad platform's own object, stored as the loader gave it; this class never reads it.
     */
    private Object data;
    private String title;
    private String desc;
    private String buttonText;
    private String iconUrl;
    private String renderType;
    private String adSource;
    private List<String> imageList;
    private Bitmap adLogo;
    private Bitmap bigBitmap;
    private View mediaView;
    private RegisterViewListener registerViewListener;
    private RegisterListener registerListener;

    /**
     * The context is not kept.
     */
    public NativeAdData(Context context, ADParam adParam) {
        super(adParam);
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    /**
     * Sets the value that getTitle returns.
     */
    public void setTittle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setIconBitmapUrl(String url) {
        this.iconUrl = url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setRenderType(String renderType) {
        this.renderType = renderType;
    }

    public String getAdSource() {
        return adSource;
    }

    public void setImageList(List<String> imageList) {
        this.imageList = imageList;
    }

    public List<String> getImageList() {
        return imageList;
    }

    public void setAdLogo(Bitmap adLogo) {
        this.adLogo = adLogo;
    }

    public Bitmap getAdLogo() {
        return adLogo;
    }

    public void setBigBitmap(Bitmap bigBitmap) {
        this.bigBitmap = bigBitmap;
    }

    public Bitmap getBigBitmap() {
        return bigBitmap;
    }

    public void setMediaView(View mediaView) {
        this.mediaView = mediaView;
    }

    public View getMediaView() {
        return mediaView;
    }

    public void setRegisterViewListener(RegisterViewListener listener) {
        this.registerViewListener = listener;
    }

    public void setRegisterListener(RegisterListener listener) {
        this.registerListener = listener;
    }

    /**
     * Binds only through the listener the loader set; with no listener, or after destory, the call
     * does nothing.
     */
    public void registerView(ViewBinder viewBinder, List<View> clickViews, FrameLayout.LayoutParams layoutParams) {
        if (registerViewListener != null) {
            registerViewListener.registerAd(viewBinder, clickViews, layoutParams);
        }
    }

    /**
     * The same as the other registerView, for a plain container and RegisterListener.
     */
    public void registerView(ViewGroup adContainer, List<View> clickViews, ViewGroup.LayoutParams layoutParams) {
        if (registerListener != null) {
            // The listener takes FrameLayout params. Null and FrameLayout params pass unchanged.
            // Any other kind is copied through the ViewGroup.LayoutParams constructor, which keeps
            // only width and height.
            FrameLayout.LayoutParams lp = layoutParams == null || layoutParams instanceof FrameLayout.LayoutParams
                    ? (FrameLayout.LayoutParams) layoutParams : new FrameLayout.LayoutParams(layoutParams);
            registerListener.registerAd(adContainer, clickViews, lp);
        }
    }

    @Override
    public void destory() {
        // The base clears its listener first. Then bitmaps, the media view and both binders are
        // dropped so the closed ad holds no views. The text fields and data stay readable.
        super.destory();
        adLogo = null;
        bigBitmap = null;
        mediaView = null;
        registerViewListener = null;
        registerListener = null;
    }
}
