/*
 * Provides the shared show flow for native ad views. setAdResources picks the creative: an
 * existing media view, a bitmap already held, or an image downloaded from the first usable URL. It
 * passes the creative to the subclass layout hooks, registers the click views and then attaches
 * the view through addAdView. addAdView reports the show to the ADParam, using splash tracking
 * events when the id is -1, and adds the view to the given container or to SDKManager when none is
 * given. Helpers build the source label and logo row, a background image view, the interaction
 * delay and a download-progress label for the action button.
 */
package com.brilavan.ad.nat.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appcleaner.applock.msg_style.R;
import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.NativeData;
import com.brilavan.ad.nat.ViewBinder;
import com.brilavan.core.common.img.NewPictureLoader;
import com.brilavan.core.common.ui.DipUtils;
import com.brilavan.core.common.utils.LogUtil;

import java.util.List;

/**
 * BaseNativeView 原生广告基础控制view, 用于展示原生广告View
 */
public abstract class BaseNativeView extends IBaseNativeView {
    
    public BaseNativeView(@NonNull  Context context, NativeAdData nativeData) {
        this(context, null, nativeData);
    }

    public BaseNativeView(@NonNull  Context context, @Nullable AttributeSet attrs, NativeAdData nativeData) {
        this(context, attrs, 0, nativeData);
    }

    public BaseNativeView(@NonNull  Context context, @Nullable AttributeSet attrs, int defStyleAttr, NativeAdData nativeData) {
        super(context, attrs, defStyleAttr, nativeData);
    }

    /**
     * 添加到广告展示
     *
     * @param container 			 广告容器
     * @param type 			 广告类型
     */
    @Override
    public void addAdView(ADContainer container, String type) {
        // A missing ADParam skips all show reporting, but the view is still attached below.
        if (adParam != null) {
            adParam.onSelfShow();
            adParam.setStatusOpening();
            // Id -1 is routed to ADParam.splashTrack with SELFSHOW instead of onADShow; the same
            // test chooses splash events in the failure and close handling.
            if (adParam.getId() != -1) {
                adParam.onADShow();
            } else {
                ADParam.splashTrack(adParam.getValue("adAgentName"), ADParam.EVENTStatus.SELFSHOW, adParam.getCode());
            }
        }
        try {
            // Attach failures are only logged, so the show has already been reported even if the
            // view never reaches the screen.
            if (container != null) {
                container.addADView(this, type);
            } else {
                SDKManager.getInstance().addADView(this, type);
            }
        } catch (Exception ex) {
            LogUtil.e("ad-manager","addAdView() -- add View error", ex);
        }
    }

    /**
     * 加载广告素材数据
     *
     * @param container 			 广告容器
     */
    @Override
    public void setAdResources(final ADContainer container) {
        View mediaView = nativeAdData.getMediaView();
        if (mediaView != null) {
            // A view can have only one parent, so the media view is detached from any earlier
            // parent before the subclass places it.
            if (mediaView.getParent() != null) {
                ((ViewGroup) mediaView.getParent()).removeView(mediaView);
            }
            adResourcesReady = true;
            setMediaViewParams(mediaView);
        } else {
            final String imageUrl = getImageUrl();
            // A bitmap already stored on the ad data is reused without downloading; otherwise the
            // URL from getImageUrl is loaded.
            if (nativeAdData.getBigBitmap() == null) {
                if (!TextUtils.isEmpty(imageUrl)) {
                    // The download finishes in this callback, which repeats the
                    // register-and-attach steps itself; the shared tail below runs only if
                    // adResourcesReady is already true at that point.
                    loadImage(imageUrl, new NewPictureLoader.PictureBitmapListener() {
                        @Override
                        public void onLoadSuccess(String url, Bitmap bitmap) {
                            if (adParam == null) {
                                LogUtil.e("ad-manager","loadImage error adParam is null");
                                return;
                            }
                            // Null or recycled bitmaps fail the open with code -13 and leave
                            // adResourcesReady unchanged, so nothing is attached.
                            if (null == bitmap) {
                                adParam.openFail("-13", "image url is null", "", "");
                                return;
                            }
                            if (bitmap.isRecycled()) {
                                adParam.openFail("-13", "image is recycled", "", "");
                                return;
                            }

                            // Storing the bitmap on the ad data lets a later setAdResources call
                            // take the cached branch and skip the download.
                            nativeAdData.setBigBitmap(bitmap);
                            adResourcesReady = true;
                            setImageViewParams(bitmap);
                            if (null != builder) {
                                registerView(builder.build());
                            }
                            addAdView(container, adType());
                        }

                        @Override
                        public void onLoadFail(String url, String errMsg) {
                            if (adParam == null) {
                                LogUtil.e("ad-manager","loadImage error adParam is null");
                                return;
                            }
                            // Download failures follow the same id rule: -1 sends LOADFAIL to
                            // splashTrack, and any other id fails the open with -13 and the
                            // loader's message.
                            if(adParam.getId() != -1) {
                                adParam.openFail("-13", errMsg, "", "");
                            }else {
                                ADParam.splashTrack(adParam.getValue("adAgentName"), ADParam.EVENTStatus.LOADFAIL, adParam.getCode());
                            }
                        }
                    });
                } else {
                    // With no usable URL the method returns before the tail, failing with -12 (or
                    // LOADFAIL for id -1), so no view is registered or attached.
                    if(adParam.getId() != -1) {
                        adParam.openFail("-12", "image url is null", "", "");
                    }else {
                        ADParam.splashTrack(adParam.getValue("adAgentName"), ADParam.EVENTStatus.LOADFAIL, adParam.getCode());
                    }
                    return;
                }
            } else {
                adResourcesReady = true;
                setImageViewParams(nativeAdData.getBigBitmap());
            }
        }

        // Reached with the flag set by the media-view and cached-bitmap branches, which set it
        // before this check; registration runs before attaching.
        if (adResourcesReady) {
            // registerView needs a built ViewBinder; without a builder the view is attached with
            // no registration.
            if (null != builder) {
                registerView(builder.build());
            }
            addAdView(container, adType());
        }
    }

    /**
     * 加载广告图片
     * @param url
     * 			 图片地址
     * @param listener
     * 			 图片加载状态回调监听
     */
    public void loadImage(String url, NewPictureLoader.PictureBitmapListener listener) {
        NewPictureLoader.getInstance().downPictureBitmap(getContext(), url, listener);
    }

    /**
     * 添加广告来源与广告标识
     * @param ggLlayout
     * 			 广告标识布局
     */
    public void setGGLogo(LinearLayout ggLlayout) {
        // Without ad data nothing is added, not even the default logo.
        if(nativeAdData == null){
            return;
        }
        // The source label is added only for a non-empty source, and before the logo, so it comes
        // earlier in the row.
        if (!TextUtils.isEmpty(nativeAdData.getAdSource())) {
            TextView logoTv = new TextView(getContext());
            logoTv.setId(R.id.tv_source);
            logoTv.setBackgroundColor(Color.parseColor("#80000000"));
            logoTv.setText(nativeAdData.getAdSource());
            logoTv.setPadding(DipUtils.dip2px(getContext(), 5), 0, DipUtils.dip2px(getContext(), 5), 0);
            logoTv.setGravity(Gravity.CENTER);
            logoTv.setTextColor(Color.WHITE);
            logoTv.setTextSize(10);
            logoTv.setText(nativeAdData.getAdSource());
            LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            ggLlayout.addView(logoTv, mLayoutParams);
        }
        
        // Height is fixed at 15dp and the width follows the logo's aspect ratio; for example, a
        // 45px height with a 60×20 logo gives 45*60/20 = 135px. With no logo, the bundled drawable
        // is shown 30dp wide.
        int defaultWidth = DipUtils.dip2px(getContext(), 15);
        int defaultHeight = DipUtils.dip2px(getContext(), 15);
        ImageView logoImageView = new ImageView(getContext());
        if (null != nativeAdData.getAdLogo()) {
            defaultWidth = (defaultHeight * nativeAdData.getAdLogo().getWidth()) / nativeAdData.getAdLogo().getHeight();
            logoImageView.setImageBitmap(nativeAdData.getAdLogo());
        }else {
            defaultWidth = DipUtils.dip2px(getContext(), 30);
            logoImageView.setImageResource(R.drawable.bg_guanggao_vigame);
        }
        logoImageView.setId(R.id.img_logo);
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(defaultWidth,defaultHeight);
        mLayoutParams.leftMargin = DipUtils.dip2px(getContext(), 10);
        ggLlayout.addView(logoImageView, mLayoutParams);
    }

    /**
     * The bgImage tag lets this view be looked up with findViewWithTag; a null bitmap gives a
     * half-transparent black fill instead of an image.
     */
    public ImageView createBGImageView(Context context, Bitmap bgBitmap) {
        ImageView bgImageView = new ImageView(context);
        bgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bgImageView.setTag("bgImage");
        if (bgBitmap != null) {
            bgImageView.setImageBitmap(bgBitmap);
        } else {
            bgImageView.setBackgroundColor(Color.parseColor("#80000000"));
        }
        return bgImageView;
    }

    /**
     * 注册view实现交互
     *
     * @param viewBinder 	原生广告交互注册view
     */
    @Override
    public void registerView(ViewBinder viewBinder) {
        // Both registration overloads are tried in turn, each in its own try. A failure in one is
        // logged and the other still runs; for example, the first throws ClassCastException when
        // the layout params are not FrameLayout.LayoutParams.
        try {
            nativeAdData.registerView(viewBinder, mClickViewlist, (FrameLayout.LayoutParams) viewBinder.getLoayView().getLayoutParams());
        } catch (Exception ex) {
            LogUtil.e("ad-manager","registerView() -- new registerView error", ex);
        }
        try {
            // 使用ViewGroup+List<View> 来设置交互动作，所有view都为交互区域
            nativeAdData.registerView((ViewGroup) viewBinder.getLoayView(), mClickViewlist, viewBinder.getLoayView().getLayoutParams());
        } catch (Exception ex) {
            LogUtil.e("ad-manager","registerView() -- old registerView error", ex);
        }
    }

    /**
     * 返回广告素材需要显示的URL
     *
     * @return 返回要显示图片的地址 (iconUrl 或者 imageUrl)
     */
    public String getImageUrl() {
        // Returns the first non-empty entry of the image list, so ["", "b.jpg"] gives "b.jpg". If
        // there is none, the icon URL is returned as is and may itself be empty.
        if (nativeAdData != null) {
            List<String> list = nativeAdData.getImageList();
            if (list != null && list.size() > 0) {
                for (String url : list) {
                    if (!TextUtils.isEmpty(url)) {
                        return url;
                    }
                }
            }
            return nativeAdData.getIconUrl();
        }

        return null;
    }

    /**
     * 返回广告与用户交互图标的动画效果时间
     *
     * @param param 广告参数
     * @return 返回时间 单位毫秒 默认 1000
     */
    public int getXDelay(ADParam param) {
        // Only negative values are replaced by 1000 ms; zero is kept, so xdelay=0 gives 0 and
        // xdelay=-1 gives 1000.
        int delay = param.getIntValue("xdelay");
        if (delay < 0) {
            delay = 1000; //设置默认值
        }
        return delay;
    }

    public void setDownloadListener(final TextView textView) {
        // The label moves through percent progress, then the install and open prompts. On failure
        // it returns to the ad's button text only when that text is non-empty; otherwise the last
        // progress text stays.
        nativeAdData.setDownloadListener(new NativeData.DownloadListener() {
            @Override
            public void downloadActive(int percent) {
                if (textView != null) {
                    // The percent is shown as given, so 42 becomes 下载42%.
                    textView.setText("下载" + percent  + "%");
                }

            }

            @Override
            public void downloadFailed(int totalBytes, String fileName) {
                if (textView != null) {
                    if (!TextUtils.isEmpty(nativeAdData.getButtonText())) {
                        textView.setText(nativeAdData.getButtonText());
                    }
                }
            }

            @Override
            public void downloadFinished() {
                if (textView != null) {
                    textView.setText("点击安装");
                }
            }

            @Override
            public void appInstalled() {
                if (textView != null) {
                    textView.setText("点击打开");
                }
            }
        });
    }
}
