/*
 * Builds a full-screen native splash ad with a four-second skip countdown. createView inflates a
 * portrait or landscape layout by the configured screen orientation, binds title, description,
 * button, media and ad-flag ids through a ViewBinder builder, fills in texts with fallbacks and
 * attaches the layout. A later call to setImageViewParams or setMediaViewParams puts the creative
 * into mediaLayout, with the ad flag on top. addAdView starts the countdown; its end, or a tap on
 * the skip text, calls closeAd, which cancels the timer before the base class closes the ad.
 */
package com.brilavan.ad.nat.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appcleaner.applock.msg_style.R;
import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.ViewBinder;
import com.brilavan.ad.nat.base.BaseNativeView;
import com.brilavan.ad.widget.DYButtonView;
import com.brilavan.ad.widget.RatioFrameLayout;
import com.brilavan.core.common.img.NewPictureLoader;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.kinetic.config.ConfigVigame;

public class NativeSplashView extends BaseNativeView {
    public ViewGroup rootLayout;
    public RatioFrameLayout mediaLayout;
    public TextView skipView;
    public LinearLayout logoView;
    /**
     * Created in createView and started only in addAdView, so the countdown begins once the ad is
     * added to its container.
     */
    public CountDownTimer countDownTimer;
    public boolean doShowed;
    public boolean canShow;
    public static final String TAG = "NativeSplashView";

    public NativeSplashView(Context context, NativeAdData nativeAdData) {
        super(context, nativeAdData);
    }

    @Override
    public void addAdView(ADContainer adContainer, String type) {
        super.addAdView(adContainer, type);
        // The timer starts after the base class has added the view, so the countdown runs while
        // the ad is shown.
        if (countDownTimer != null) {
            countDownTimer.start();
        }
    }

    @Override
    public void closeAd() {
        // Cancelling first stops pending ticks and the onFinish callback, so a manual close is not
        // followed by a second closeAd from the timer.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.closeAd();
    }



    @Override
    public void createView() {
        int orientation = ConfigVigame.getInstance().getScreenOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            // Inflated without a parent; the root gets MATCH_PARENT params when it is added at the
            // end of this method.
            rootLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.native_splash_view_landscape, null);
        }
        else {
            rootLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.native_splash_view, null);
        }
        TextView titleView =rootLayout.findViewById(R.id.title_text);
        skipView = rootLayout.findViewById(R.id.close_view);
        mediaLayout = rootLayout.findViewById(R.id.fl_mediaViewContainer);

        TextView descView = rootLayout.findViewById(R.id.desc_text);
        DYButtonView nativeBtn = rootLayout.findViewById(R.id.dialog_dy_btn);
        // The inner button receives the id that callToActionId binds, so the binder resolves to
        // the actual button view inside the custom button.
        nativeBtn.getButtonView().setId(R.id.dialog_btn);
        //创建广告标识LOGO
        logoView = new LinearLayout(getContext());
        logoView.setOrientation(LinearLayout.HORIZONTAL);
        logoView.setId(R.id.logo_view);
        builder =  new ViewBinder.Builder(rootLayout)
                .callToActionId(R.id.dialog_btn)
                .titleId(R.id.title_text)
                .descId(R.id.desc_text)
                .mediaViewId(R.id.fl_mediaViewContainer)
                .adFlagViewId(R.id.logo_view);

        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            mediaLayout.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            mediaLayout.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        countDownTimer = new CountDownTimer(4000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks every 100 ms over 4000 ms, and the label shows whole seconds rounded up:
                // 3950 ms gives 3 and shows 4s, while 999 ms gives 0 and shows 1s. A tick at
                // exactly 4000 ms gives 4 and keeps the skip view hidden, so the label appears on
                // the first tick below that.
                long time = millisUntilFinished / 1000;
                if (skipView != null) {
                    if (time < 4) {
                        skipView.setVisibility(View.VISIBLE);
                        skipView.setText("跳过" + (time + 1) + "s");
                    }
                }
            }

            @Override
            public void onFinish() {
                closeAd();
            }
        };


        // Removes padding and margins so the white card fills the root; the cast requires the
        // parent of dialog_layout in both layout files to be a FrameLayout.
        View childLayout = rootLayout.findViewById(R.id.dialog_layout);
        childLayout.setBackgroundColor(Color.WHITE);
        childLayout.setPadding(0,0,0,0);
        FrameLayout.LayoutParams childLp = (FrameLayout.LayoutParams)childLayout.getLayoutParams();
        childLp.setMargins(0,0,0,0);
        childLayout.setLayoutParams(childLp);
        mClickViewlist.add(childLayout);

        // With no ad data the method stops here: no texts, colours or listeners are set, and
        // rootLayout is never added to this view.
        if (nativeAdData == null) {
            return;
        }

        if (nativeBtn != null) {
            nativeBtn.setButtonColor(Color.parseColor("#0099FF"));
            // The ripple uses the button colour at alpha 0x80, about half transparent.
            nativeBtn.setRipplesColor(Color.parseColor("#800099FF"));
        }

        // Title and button text fall back to fixed strings when the data field is null or empty;
        // desc has no fallback.
        String desc = "";
        String title = "猜你喜欢";
        String callToAction = "点击查看";
        if (!TextUtils.isEmpty(nativeAdData.getDesc())) {
            desc = nativeAdData.getDesc();
        }
        if (!TextUtils.isEmpty(nativeAdData.getTitle())) {
            title = nativeAdData.getTitle();
        }
        if (!TextUtils.isEmpty(nativeAdData.getButtonText())) {
            callToAction = nativeAdData.getButtonText();
        }

        if (titleView != null) {
            if (!TextUtils.isEmpty(title))
                titleView.setText(title);
        }

        // Title always ends up non-empty, so this branch always runs: the description view shows
        // desc, or the title when desc is empty.
        if (!TextUtils.isEmpty(desc) || !TextUtils.isEmpty(title)) {
            String showStr = desc;
            if (TextUtils.isEmpty(desc)) {
                showStr = title;
            }
            descView.setVisibility(VISIBLE);
            descView.setText(showStr);
        }

        mClickViewlist.add(mediaLayout);
        mClickViewlist.add(nativeBtn);
        nativeBtn.getButtonView().setText(callToAction);
        setIconAppNameVer();
        setListener(nativeBtn);
        FrameLayout.LayoutParams layout_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addView(rootLayout, layout_params);
    }

    @Override
    public void setImageViewParams(Bitmap bitmap) {
        // A missing bitmap marks the ad as not showable and reports a load failure. The report
        // goes through openFail when adParam has an id other than -1, and through the static
        // splash tracking call with LOADFAIL otherwise.
        if (bitmap == null) {
            LogUtil.i(TAG, "load img failed: bitmap is null");
            canShow = false;
            if (adParam.getId() != -1) {
                adParam.openFail("-13", "");
            }
            else {
                ADParam.splashTrack(adParam.getValue("adAgentName"), ADParam.EVENTStatus.LOADFAIL, adParam.getCode());
            }
            adResourcesReady = false;
            return;
        }
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        imageView.setId(R.id.img_big);
        int imgWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();
        FrameLayout.LayoutParams layout_params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
                layout_params.gravity = Gravity.CENTER;
        // 小图按原始尺寸显示
        if (imgWidth < 150 || imgHeight < 150) {
            // For example, a 120x300 image stays 120x300 and is centred; an image fills the
            // container only when both sides are at least 150.
            layout_params.width = imgWidth;
            layout_params.height = imgHeight;
        }

        //横高
        if (imgWidth > imgHeight) {
            // Only wider-than-tall images change the container ratio, so a 600x300 image sets 2.0;
            // square and tall images leave the ratio as it was.
            mediaLayout.setRatio(imgWidth *1.0f / imgHeight);
        }
        mediaLayout.addView(imageView, layout_params);
       
        

        // Added after the image, so the ad flag draws over the image's bottom-right corner.
        FrameLayout.LayoutParams logo_params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        logo_params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        mediaLayout.addView(logoView, logo_params);
        setGGLogo(logoView);
    }




    @Override
    public void setMediaViewParams(View mediaView) {
        FrameLayout.LayoutParams layout_params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layout_params2.gravity = Gravity.CENTER;
        // Media views always get a fixed ratio of 1.6, whatever their own size.
        mediaLayout.setRatio(1.6f);
        LogUtil.i(TAG, "createView has mediaView, ratio=" + 1.6f);
        // Passing null makes setMediaBG take the background from getImageUrl; it is added before
        // the media view, so it lies underneath it.
        setMediaBG(mediaLayout, null);
        mediaLayout.addView(mediaView, layout_params2);

        FrameLayout.LayoutParams logo_params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        logo_params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        mediaLayout.addView(logoView, logo_params);
        setGGLogo(logoView);
    }

    @Override
    public boolean setShowLayoutParams() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        setLayoutParams(layoutParams);

        return true;
    }

    @Override
    public String adType() {
        return "natSplash";
    }

    /**
     * Adds a background image with a blur drawable laid over it. A given bitmap is shown at once.
     * With null and a non-empty image URL, the empty background view and the blur are added right
     * away, and the bitmap is loaded asynchronously into that view. The view stays blank if
     * loading fails or adParam has become null. With no bitmap and no URL, nothing is added.
     */
    private void setMediaBG(RatioFrameLayout mMediaViewContainer, Bitmap bitmap) {
        if (bitmap != null) {
            ImageView bgImage = createBGImageView(getContext(), bitmap);
            mMediaViewContainer.addView(bgImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            ImageView blur = new ImageView(getContext());
            blur.setScaleType(ImageView.ScaleType.FIT_XY);
            blur.setImageResource(R.drawable.blur);
            mMediaViewContainer.addView(blur, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        else {
            String bgImageUrl = getImageUrl();
            if (!TextUtils.isEmpty(bgImageUrl)) {
                ImageView bgImage = createBGImageView(getContext(), null);
                mMediaViewContainer.addView(bgImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                ImageView blur = new ImageView(getContext());
                blur.setScaleType(ImageView.ScaleType.FIT_XY);
                blur.setImageResource(R.drawable.blur);
                mMediaViewContainer.addView(blur, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                loadImage(bgImageUrl, new NewPictureLoader.PictureBitmapListener() {
                    @Override
                    public void onLoadSuccess(String url, Bitmap bitmap) {
                        if (adParam == null) {
                            LogUtil.e("ad-manager", "loadImage error adParam is null");
                            return;
                        }
                        if (bitmap == null) {
                            LogUtil.i(TAG, "load bgimg failed: bitmap is null");
                        }
                        else {
                            LogUtil.i(TAG, "load bgimg Success");
                            bgImage.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onLoadFail(String url, String msg) {
                        LogUtil.i(TAG, "load bgimg failed: " + msg);
                    }
                });
            }
        }
        LogUtil.i(TAG, "setMediaBG end");
    }

    /**
     * Fills the app name, version and icon views from this app's own PackageInfo; if the package
     * lookup throws, the exception is printed and the three views keep whatever the layout gave
     * them.
     */
    private void setIconAppNameVer() {
        //设置app_name
        TextView appName = rootLayout.findViewById(R.id.app_name);
        TextView appVer = rootLayout.findViewById(R.id.app_version);
        ImageView iconView = rootLayout.findViewById(R.id.app_icon);
        try {
            PackageManager packageManager = getContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getContext().getPackageName(), 0);
            // The name is read through the application's label resource id, which getString must
            // be able to resolve.
            int labelRes = packageInfo.applicationInfo.labelRes;
            appName.setText(getContext().getResources().getString(labelRes));
            appVer.setText(packageInfo.versionName);
            Drawable icon = packageInfo.applicationInfo.loadIcon(packageManager);
            iconView.setImageDrawable(icon);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置监听
     */
    private void setListener(DYButtonView buttonView) {

        // An empty listener still makes this view clickable, so taps on blank areas are consumed
        // here instead of reaching views beneath the splash.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        skipView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });
        // The download listener goes on the inner button, the same view whose id is bound as the
        // call to action.
        setDownloadListener(buttonView.getButtonView());
    }
}
