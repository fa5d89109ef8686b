/*
 * Defines the base FrameLayout for native ad views. It holds the ad data, its ADParam, the click
 * view list and the close state, and leaves layout, creative loading, registration and attaching
 * to subclasses through abstract hooks. showAd checks that an ADParam exists and that the view has
 * no parent, then calls setShowLayoutParams and, if that returns true, setAdResources. closeAd
 * tears down in a fixed order: cancel the animator, remove the children and the view itself, run
 * the close listener and ADParam callbacks, then drop references so a repeated call reports
 * nothing.
 */
package com.brilavan.ad.nat.base;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.ViewBinder;
import com.brilavan.core.common.ui.UIConmentUtil;
import com.brilavan.core.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * IBaseNativeView 原生广告基础控制view, 用于展示原生广告View
 */
public abstract class IBaseNativeView extends FrameLayout implements IBaseView {
    public ViewBinder.Builder builder;
    public NativeAdData nativeAdData;
    public OnCloseListener onCloseListener;
    public Animator animator;
    public boolean adResourcesReady;
    public ADParam adParam;
    public Bitmap iconBitmap;
    /**
     * Views collected here are passed to the ad data as click areas at registration and cleared in
     * closeAd.
     */
    public List<View> mClickViewlist = new ArrayList<>();

    public IBaseNativeView(@NonNull Context context, NativeAdData nativeData) {
        this(context, null, nativeData);
    }

    public IBaseNativeView(@NonNull  Context context, @Nullable AttributeSet attrs, NativeAdData nativeData) {
        this(context, attrs, 0, nativeData);
    }

    public IBaseNativeView(@NonNull  Context context, @Nullable AttributeSet attrs, int defStyleAttr, NativeAdData nativeData) {
        super(context, attrs, defStyleAttr);
        // nativeAdData is kept even when it has no ADParam, but adParam then stays null and
        // createView is not called, so showAd later stops at its null check.
        this.nativeAdData = nativeData;
        if(nativeAdData == null || nativeAdData.getADParam() == null){
            return;
        }
        this.nativeAdData = nativeData;
        this.adParam = nativeData.getADParam();
        // createView runs inside the superclass constructor, before any subclass field
        // initializers run, so subclass fields assigned at declaration are not yet set while it
        // executes.
        createView();
    }

    public abstract String adType();
    /**
     * 设置布局
     * @return 是否 添加布局
     */
    public abstract boolean  setShowLayoutParams();
    /**
     * 加载广告素材数据
     *
     * @param container 			 广告容器
     */
    public abstract void setAdResources(final ADContainer container);
    /**
     * 加载广告View
     */
    public abstract void createView();

    /**
     * 添加到广告展示
     *
     * @param adContainer 			 广告容器
     */
    public abstract void addAdView(final ADContainer adContainer, String type);

    /**
     * 注册view实现交互
     *
     * @param viewBinder 	原生广告交互注册view
     */
    public abstract void registerView(ViewBinder viewBinder);

    /**
     * 加载大图广告view - 广告大图.
     * @param bitmap
     * 			 图片bitmap
     */
    public abstract void setImageViewParams(Bitmap bitmap);

    /**
     * 加载视频广告的view - 广告视频
     * @param mediaView
     * 			 视频加载广告view
     */
    public abstract void setMediaViewParams(View mediaView);

    @Override
    public void onClick() {

    }

    @Override
    public void setOnCloseListener(OnCloseListener listener) {
        this.onCloseListener = listener;
    }

    @Override
    public void showAd(ADContainer adContainer) {
        if (adParam == null) {
            LogUtil.e("IBaseNativeView","showAd error adParam is null");
            return;
        }
        // A view already attached elsewhere cannot be added again, so the open fails with -10
        // instead of going on to load resources.
        if (getParent() != null) {
            LogUtil.e("IBaseNativeView","不知道从哪里来的parent："+this);
            adParam.openFail("-10","Please check that the view has a parent view","","");
            return;
        }
        // A false return from the layout hook ends the show without any failure report.
        if (setShowLayoutParams()) {
            setAdResources(adContainer);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void closeAd() {
        // adParam is null on a second closeAd call, after it has been cleared below.
        if (adParam != null) {
            LogUtil.i("ad-manager","closeAd() -- removeView id="+adParam.getId()+" openType="+adParam.getOpenType());
        }
        // animator
        try {
            // Cancelled before the views are removed, and set to null so a repeated close skips
            // it.
            if (null != animator) {
                animator.cancel();
                animator = null;
            }
        } catch (Exception ex) {
            LogUtil.e("ad-manager","closeAd() -- animator.cancel", ex);
        }

        // 移除 广告 view
        try {
            // Children are removed before the view leaves its parent, and the click list is
            // emptied so no old views carry over to a later registration.
            removeAllViews();
            UIConmentUtil.removeView(this);
            mClickViewlist.clear();
        } catch (Exception ex) {
            LogUtil.e("ad-manager","closeAd() -- removeView error", ex);
        }

        // ADListener callback, adParam ..
        try {
            // The listener fires before the ADParam report; both are reached at most once, because
            // the references are cleared at the end.
            if (null != onCloseListener) {
                onCloseListener.onClose();
            }
            if (adParam != null) {
                // adParam callback
                if (adParam.getId() != -1) {
                    adParam.openSuccess();
                }else {
                    ADParam.splashTrack(adParam.getValue("adAgentName"), ADParam.EVENTStatus.LOADSUCC, adParam.getCode());
                    ADParam.splashTrack(adParam.getValue("adAgentName"), ADParam.EVENTStatus.SHOW, adParam.getCode());
                    ADParam.splashTrack(adParam.getValue("adAgentName"), ADParam.EVENTStatus.CLOSE, adParam.getCode());
                }
                // native list
                adParam.setNativeDataClosedStatus();
            }
        } catch (Exception ex) {
            LogUtil.e("ad-manager","closeAd() -- close callback error", ex);
        }

        // 释放引用
        try {
            if (null != iconBitmap && !iconBitmap.isRecycled()) {
                iconBitmap = null;
            }
            // The ad data is destroyed once and then nulled; the remaining references are cleared
            // so the closed view no longer holds the ad objects.
            if (null != nativeAdData) {
                nativeAdData.destory();
                nativeAdData = null;
            }
            onCloseListener = null;
            builder = null;
            adParam = null;
        } catch (Exception ex) {
            LogUtil.e("ad-manager","closeAd() -- clean error", ex);
        }
    }
}
