/*
 * Builds a message-style native ad dialog, sized and placed according to values held in adParam.
 * createView first picks a layout from the substyle, then inflates it. It also records the screen
 * size, fills title, description and button text with fallbacks, registers click views and the
 * ViewBinder builder, and hides the close button. setImageViewParams or setMediaViewParams then
 * puts the ad media over a blurred background. setShowLayoutParams sizes and scales the dialog and
 * writes the final geometry back into adParam. addAdView reveals the close button, and closeAd
 * recycles the background bitmap. createView must run before the other overrides, because they
 * read the views, substyle and screen size that it sets.
 */
package com.brilavan.ad.nat.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.appcleaner.applock.msg_style.R;
import com.bumptech.glide.Glide;
import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.ViewBinder;
import com.brilavan.ad.nat.base.BaseNativeView;
import com.brilavan.ad.widget.RatioFrameLayout;
import com.brilavan.core.common.img.NewPictureLoader;
import com.brilavan.core.common.ui.DipUtils;
import com.brilavan.core.common.utils.LogUtil;

public class NewNativeMsgView extends BaseNativeView {
    public static final String TAG = "NewNativeMsgView";
    /**
     * Holds the image behind the blur overlay: either the RGB_565 copy made in setImageViewParams
     * or the bitmap from the asynchronous URL load. closeAd recycles it.
     */
    public Bitmap bgBitmap;

    public ViewGroup dialogView;         // 弹窗view
    public ImageView closeView;          // 关闭按钮
    public TextView textView;            // 描述
    public TextView buttonView;          // 点击按钮
    public ImageView iconView;           // 图标
    public TextView titleView;           // 标题
    public RatioFrameLayout mediaLayout; // 大图框
    public LinearLayout logoView;        // ad标识
    public ADContainer adContainer;      // 广告父层容器
    /**
     * Kept in the range 0 to 6 by initViewBySubstyle, and setShowLayoutParams branches on it.
     */
    public int substyle;                 // 弹窗样式
    public int viewId;                   // 布局文件id
    /**
     * All four are pixel values computed in setShowLayoutParams, and the final set is written back
     * into adParam.
     */
    public int showW;                    // 广告宽
    public int showH;                    // 广告高
    public int showX;                    // 广告偏移x
    public int showY;                    // 广告偏移y
    public int screenW;                  // 屏幕宽
    public int screenH;                  // 屏幕高
    public int screenOrientation;        // 屏幕方向
    public boolean doShowed;
    public boolean canShow;
    public int globalLinstenerTimes;

    public NewNativeMsgView(@NonNull Context context, @NonNull NativeAdData nativeAdData) {
        super(context, nativeAdData);
    }

    @Override
    public String adType() {
        return "msg";
    }

    // 根据substyle设置对应的布局文件id
    private void initViewBySubstyle() {
        // Any value outside 0 to 6 hits the default branch, which also resets substyle to 0. The
        // sizing branches in setShowLayoutParams then match the layout that was actually inflated.
        substyle = adParam.getSubstyle();

        switch (substyle) {
            case 0:
                viewId = R.layout.native_msg_dialog0;
                break;
            case 1:
                viewId = R.layout.native_msg_dialog1;
                break;
            case 2:
                viewId = R.layout.native_msg_dialog2;
                break;
            case 3:
                viewId = R.layout.native_msg_dialog3;
                break;
            case 4:
                viewId = R.layout.native_msg_dialog4;
                break;
            case 5:
                viewId = R.layout.native_msg_dialog5;
                break;
            case 6:
                viewId = R.layout.native_msg_dialog6;
                break;
            default:
                viewId = R.layout.native_msg_dialog0;
                substyle = 0;
                break;
        }
    }

    private void setListener() {
        // 拦截弹窗空白处的点击
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Every layout is expected to contain close_view; a layout without it would throw here.
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });

        // Not every layout has a dialog_btn, so the download handler is only attached when one was
        // found.
        if (buttonView != null) {
            // 点击dialog下载按钮
            setDownloadListener(buttonView);
        }
    }

    // 设置大图背景：有bitmap时直接模糊显示，否则按图片地址加载，都没有时使用半透明背景色
    private void setMediaBG(final RatioFrameLayout layout, Bitmap bitmap) {
        // Both image branches add the background first and the blur drawable second, so the
        // overlay draws on top. In the URL branch, the empty views are added before the load
        // starts, so this stacking is fixed before the bitmap arrives.
        if (bitmap != null) {
            ImageView bgView = createBGImageView(getContext(), bitmap);
            bgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            layout.addView(bgView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            ImageView blurView = new ImageView(getContext());
            blurView.setScaleType(ImageView.ScaleType.FIT_XY);
            blurView.setImageResource(R.drawable.blur);
            layout.addView(blurView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            String imageUrl = getImageUrl();
            if (!TextUtils.isEmpty(imageUrl)) {
                final ImageView bgView = createBGImageView(getContext(), null);
                FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                bgParams.gravity = Gravity.CENTER;
                layout.addView(bgView, bgParams);
                ImageView blurView = new ImageView(getContext());
                blurView.setScaleType(ImageView.ScaleType.FIT_XY);
                blurView.setImageResource(R.drawable.blur);
                layout.addView(blurView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Both callbacks return early when adParam is null and leave the layout untouched.
                // A failure and a null bitmap both fall back to the translucent black color. A
                // success keeps the bitmap in bgBitmap so closeAd can recycle it.
                loadImage(imageUrl, new NewPictureLoader.PictureBitmapListener() {
                    @Override
                    public void onLoadFail(String uri, String failReason) {
                        if (adParam == null) {
                            LogUtil.e("ad-manager", "loadImage error adParam is null");
                            return;
                        }
                        LogUtil.i(TAG, "load bgimg failed: " + failReason);
                        layout.setBackgroundColor(Color.parseColor("#80000000"));
                    }

                    @Override
                    public void onLoadSuccess(String uri, Bitmap loadedImage) {
                        if (adParam == null) {
                            LogUtil.e("ad-manager", "loadImage error adParam is null");
                            return;
                        }
                        if (loadedImage == null) {
                            LogUtil.i(TAG, "load bgimg failed: bitmap is null");
                            layout.setBackgroundColor(Color.parseColor("#80000000"));
                            return;
                        }
                        LogUtil.i(TAG, "load bgimg Success");
                        bgBitmap = loadedImage;
                        bgView.setImageBitmap(bgBitmap);
                    }
                });
            } else {
                layout.setBackgroundColor(Color.parseColor("#80000000"));
            }
        }
        LogUtil.i(TAG, "setMediaBG end");
    }

    @Override
    public void addAdView(ADContainer adContainer, String type) {
        super.addAdView(adContainer, type);

        // new Handler() binds to the calling thread's looper, so the delayed reveal runs on that
        // thread after xDelay milliseconds. A delay of zero or less shows the button at once.
        int xDelay = getXDelay(adParam);
        if (xDelay > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeView.setVisibility(View.VISIBLE);
                }
            }, xDelay);
        } else {
            closeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void closeAd() {
        if (adParam != null) {
            LogUtil.e(TAG, "closeAd id=" + adParam.getId());
        }
        super.closeAd();

        // The null and isRecycled checks keep a repeated closeAd from recycling twice. Clearing
        // the field drops the reference after the base close has run.
        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            bgBitmap.recycle();
            bgBitmap = null;
        }
    }

    // dialog view创建
    @Override
    public void createView() {
        initViewBySubstyle();
        // The screen size captured here is what setShowLayoutParams later clamps against, so it
        // reflects the display at creation time.
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        screenW = dm.widthPixels;
        screenH = dm.heightPixels;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with a null root drops the XML root's layout params; the MATCH_PARENT params
        // added at the end of this method replace them.
        dialogView = (ViewGroup) inflater.inflate(viewId, null);
        closeView = dialogView.findViewById(R.id.close_view);
        mediaLayout = dialogView.findViewById(R.id.fl_mediaViewContainer);
        textView = dialogView.findViewById(R.id.desc_text);
        buttonView = dialogView.findViewById(R.id.dialog_btn);
        iconView = dialogView.findViewById(R.id.img_icon);
        titleView = dialogView.findViewById(R.id.title_text);
        logoView = dialogView.findViewById(R.id.logo_view);

        View dialogLayout = dialogView.findViewById(R.id.dialog_layout);

        // 设置广告布局
        ViewBinder.Builder builder = new ViewBinder.Builder(dialogView)
                .mediaViewId(R.id.fl_mediaViewContainer)
                .adFlagViewId(R.id.logo_view);

        // 图标一般dialog显示
        if (iconView != null) {
            builder.iconImageId(iconView.getId());
        }

        this.builder = builder;

        mediaLayout.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The dialog body and the media frame are click targets; the button joins them further
        // down when the layout has one.
        mClickViewlist.add(dialogLayout);
        mClickViewlist.add(mediaLayout);
        // 一般dialog显示
        if (iconView != null && !TextUtils.isEmpty(nativeAdData.getIconUrl())) {
            loadImage(nativeAdData.getIconUrl(), new NewPictureLoader.PictureBitmapListener() {
                @Override
                public void onLoadSuccess(String uri, Bitmap loadedImage) {
                    if (adParam == null) {
                        LogUtil.e("ad-manager", "loadImage error adParam is null");
                        return;
                    }

                    iconBitmap = loadedImage;
                    iconView.setImageBitmap(iconBitmap);
                }

                @Override
                public void onLoadFail(String uri, String failReason) {

                }
            });
        }

        // Empty data fields fall back to a fixed default title, an empty description and a fixed
        // default button label.
        String title;
        if (!TextUtils.isEmpty(nativeAdData.getTitle())) {
            title = nativeAdData.getTitle();
        } else {
            title = "猜你喜欢";
        }

        String desc;
        if (!TextUtils.isEmpty(nativeAdData.getDesc())) {
            desc = nativeAdData.getDesc();
        } else {
            desc = "";
        }

        String buttonText;
        if (!TextUtils.isEmpty(nativeAdData.getButtonText())) {
            buttonText = nativeAdData.getButtonText();
        } else {
            buttonText = "点击查看";
        }
        // 标题设置
        if (titleView != null) {
            titleView.setText(title);
            builder.titleId(titleView.getId());
        }
        // 描述设置
        if (!TextUtils.isEmpty(desc) || !TextUtils.isEmpty(title)) {
            if (TextUtils.isEmpty(desc)) {
                desc = title;
            }

            if (textView != null) {
                textView.setVisibility(VISIBLE);
                textView.setText(desc);
                builder.descId(textView.getId());
            }
        }
        // 按钮文字设置
        if (buttonView != null) {
            mClickViewlist.add(buttonView);
            buttonView.setText(buttonText);
            builder.callToActionId(R.id.dialog_btn);
        }
        // 关闭按钮初始不可见
        closeView.setVisibility(View.INVISIBLE);

        setListener();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        addView(dialogView, params);
    }

    @Override
    public void setImageViewParams(Bitmap bitmap) {
        // Expects a non-null bitmap. FIT_CENTER scales a large image to fit the frame.
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        imageView.setId(R.id.img_big);
        // 获取大图的宽高
        int bitmapW = bitmap.getWidth();
        int bitmapH = bitmap.getHeight();
        // 初始设置大图模式居中
        FrameLayout.LayoutParams mediaViewparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mediaViewparams.gravity = Gravity.CENTER;
        // bitmap小于阈值时，图像不需要缩放，根据图像源宽高设置
        if (bitmapW < 150 || bitmapH < 150) {
            mediaViewparams.width = bitmapW;
            mediaViewparams.height = bitmapH;
        }

        LogUtil.i(TAG, "substyle=" + substyle + " -- Ratio=" + mediaLayout.getRatio());
        // 设置大图模糊显示
        bgBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
        setMediaBG(mediaLayout, bgBitmap);
        // Added after setMediaBG, so the ad image sits above the background and the blur overlay.
        mediaLayout.addView(imageView, mediaViewparams);
        setGGLogo(logoView);
    }

    @Override
    public void setMediaViewParams(View view) {
        FrameLayout.LayoutParams mediaViewparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mediaViewparams.gravity = Gravity.CENTER;
        // 设置大图模糊显示
        setMediaBG(mediaLayout, nativeAdData.getBigBitmap());
        mediaLayout.addView(view, mediaViewparams);
        setGGLogo(logoView);
    }

    @Override
    public boolean setShowLayoutParams() {
        try {
            LogUtil.i(TAG, "showAd id=" + adParam.getId());
            String w = adParam.getValue("width");
            showW = Integer.parseInt(w);

            String x = adParam.getValue("x");
            showX = Integer.parseInt(x);

            String y = adParam.getValue("y");
            showY = Integer.parseInt(y);
            // 宽高大于屏幕
            if ((showW + showY) > screenH && showY <= screenH) {
                showW = screenH - showY;
                showH = showW;
                showX = (screenW - showW) / 2;
            } else if (showY > screenH) {
                adParam.openFail("-19", "y值大于屏幕高", "", "");
                adResourcesReady = false;
                return false;
            } else {
                showH = showW;
            }

            // The margins place the square at (showX, showY) inside its FrameLayout parent.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(showW, showH);
            layoutParams.topMargin = showY;
            layoutParams.leftMargin = showX;

            // 按钮设置，4,5,6弹窗样式区别
            if (substyle > 3 && substyle < 7) {
                ViewGroup.LayoutParams paramsBtn =  buttonView.getLayoutParams();
                int btnW = paramsBtn.width;
                int btnH = paramsBtn.height;

                if (substyle == 4) {
                    btnW = showW * 3 / 7;
                    btnH = btnW * 4 / 9;
                } else if (substyle == 5) {
                    btnH = showH / 6;
                } else if (substyle == 6) {
                    btnW = showW * 3 / 7;
                    btnH = btnW * 4 / 9;
                    try {
                        // Substyle 6 expects a RelativeLayout parent for the media frame. Any
                        // exception from the cast or the update is printed, and layout continues
                        // without the top margin.
                        RelativeLayout.LayoutParams paramsMedia = (RelativeLayout.LayoutParams) mediaLayout.getLayoutParams();
                        paramsMedia.topMargin = showH / 20;
                        mediaLayout.setLayoutParams(paramsMedia);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The XML height is only ever reduced, never enlarged.
                if (paramsBtn.height > btnH) {
                    paramsBtn.height = btnH;
                }

                paramsBtn.width = btnW;
                // The text size is two fifths of the button height converted to dip, so a 133 px
                // button gives 53 px before conversion. setTextSize(float) treats the result as
                // sp. The description uses the uncapped size, and the title uses it plus 5.
                float btnTextSize = DipUtils.px2dip(getContext(), (paramsBtn.height * 2) / 5);

                // 按钮文字最大18
                buttonView.setTextSize(btnTextSize > 18 ? 18 : btnTextSize);
                buttonView.setLayoutParams(paramsBtn);
                textView.setTextSize(btnTextSize);

                TextView textViewTitle = dialogView.findViewById(R.id.title_text);

                if (textViewTitle != null) {
                    textViewTitle.setTextSize(btnTextSize + 5);
                }
            } else if (substyle == 1) {
                //自适应屏幕
                layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                layoutParams.topMargin = 0;
                layoutParams.leftMargin = 0;
                showW = screenW;
                showH = screenH;
                showX = 0;
                showY = 0;
                mediaLayout.setRatio(1.7777778F);
            } else if (substyle == 3) {
                // For example, a width of 720 gives a height of 540. Text sizes scale against a
                // 720 px reference: at showW 720 the title is 40 px and the description 33 px.
                layoutParams.height = layoutParams.width * 3 / 4;
                showH = layoutParams.height;

                if (titleView != null) {
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (40 * showW) / 720);
                }

                if (textView != null) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (33 * showW) / 720);
                }
                // 按钮设置
                if (buttonView != null) {
                    ViewGroup.LayoutParams paramsBtn =  buttonView.getLayoutParams();
                    // The button is half the width and 110/598 of the width tall; for example,
                    // showW 598 gives 299x110. Its text is 40% of that height in dip.
                    paramsBtn.width = showW / 2;
                    paramsBtn.height = 110 * showW / 598;
                    buttonView.setTextSize(DipUtils.px2dip(getContext(), 110.0F * showW / 598.0F) * 4 / 10);
                    buttonView.setLayoutParams(paramsBtn);
                }

                // Layouts reaching this branch must contain gif_image, into which Glide loads the
                // animated border drawable.
                ImageView gifView = dialogView.findViewById(R.id.gif_image);
                Glide.with(getContext()).load(R.drawable.native_msg_gif_border).into(gifView);
            } else if (substyle != 2) {
                // 标题设置
                if (titleView != null) {
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (30 * showW) / 720);
                }
                // 描述设置
                if (textView != null) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (33 * showW) / 720);
                }
                // 一般icon设置
                if (iconView != null) {
                    ViewGroup.LayoutParams paramsIcon =  iconView.getLayoutParams();
                    // The icon is 54/720 of the width, so showW 720 gives a 54 px square.
                    paramsIcon.width = 18 * 3 * showW / 720;
                    paramsIcon.height = paramsIcon.width;
                    iconView.setLayoutParams(paramsIcon);
                }
                // 按钮设置
                if (buttonView != null) {
                    ViewGroup.LayoutParams paramsBtn =  buttonView.getLayoutParams();
                    paramsBtn.width = showW / 2;
                    paramsBtn.height = 110 * showW / 598;
                    buttonView.setTextSize(DipUtils.px2dip(getContext(), 110.0F * showW / 598.0F) * 4 / 10);
                    buttonView.setLayoutParams(paramsBtn);
                }

                ImageView gifView = dialogView.findViewById(R.id.gif_image);
                Glide.with(getContext()).load(R.drawable.native_msg_gif_border).into(gifView);
            }

            // 设置广告开始显示
            setLayoutParams(layoutParams);

            // Later readers of adParam see the adjusted geometry, such as clamped or full-screen
            // values, in place of the requested ones.
            adParam.setValue("width", showW + "");
            adParam.setValue("height", showH + "");
            adParam.setValue("x", showX + "");
            adParam.setValue("y", showY + "");

            return true;
        } catch (Exception e) {
            adParam.openFail("-19", "add view failed", "", "");
            LogUtil.e(TAG, "showAd id=" + adParam.getId() + " error", e);
            return false;
        }
    }
}
