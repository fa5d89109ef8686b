package com.brilavan.ad.nat.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appcleaner.applock.msg_style.R;
import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.ViewBinder;
import com.brilavan.ad.nat.base.BaseNativeView;
import com.brilavan.ad.widget.RatioFrameLayout;
import com.brilavan.core.common.img.NewPictureLoader;
import com.brilavan.core.common.ui.DipUtils;
import com.brilavan.core.common.utils.LogUtil;

/**
 * Banner view that builds either an inflated layout (defaultStyle) or a bare frame with only the
 * media view and a close button (newStyle, for substyles 9 to 11). It also sets the height per
 * substyle.
 */
public class MixNativeBannerView extends BaseNativeView {

  public final String TAG = "MixNativeBannerView";
  public TextView mTittle;
  public TextView mDesc;
  public TextView button;
  public ImageView mClose;
  public RatioFrameLayout mediaLayout;

  public int substyle;
  public int mHeight;
  public ViewGroup rootLayout;
  public LinearLayout logoView;
  public Bitmap bgBitmap;

  public MixNativeBannerView(Context context, NativeAdData nativeAdData) {
    super(context, nativeAdData);
  }

  private void defaultStyle() {
    rootLayout = (ViewGroup) LayoutInflater.from(getContext())
        .inflate(R.layout.mix_native_all_banner, null);
    addView(rootLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    mTittle = findViewById(R.id.mix_tv_tittle);
    mDesc = findViewById(R.id.mix_tv_desc);
    mClose = findViewById(R.id.mix_img_close);
    logoView = findViewById(R.id.logo_view);
    mediaLayout = findViewById(R.id.fl_mediaViewContainer);
    View mix_title_layout = findViewById(R.id.mix_title_layout);

    builder = new ViewBinder.Builder(rootLayout).mediaViewId(R.id.fl_mediaViewContainer)
        .adFlagViewId(R.id.logo_view);
    // Fallback call-to-action text for when the ad gives no button text.
    String btnText = "立即查看";
    if (!TextUtils.isEmpty(nativeAdData.getButtonText())) {
      btnText = nativeAdData.getButtonText();
    }
    if (!TextUtils.isEmpty(nativeAdData.getTitle())) {
      mTittle.setVisibility(VISIBLE);
      mTittle.setText(nativeAdData.getTitle());
    } else {
      mTittle.setVisibility(GONE);
    }
    if (!TextUtils.isEmpty(nativeAdData.getDesc())) {
      mDesc.setVisibility(VISIBLE);
      mDesc.setText(nativeAdData.getDesc());
    } else {
      mDesc.setVisibility(GONE);
    }

    // An empty title is replaced by a fallback caption, so the title stays visible. This overrides
    // the GONE set just above.
    if (TextUtils.isEmpty(nativeAdData.getTitle())) {
      mTittle.setVisibility(VISIBLE);
      mTittle.setText("猜你喜欢");
    }
    ViewGroup.LayoutParams params = mix_title_layout.getLayoutParams();
    // Substyle 4 uses the full-width button and a full-width title row; every other style uses the
    // dialog button with a wrap-content title.
    if (substyle == 4) {
      button = findViewById(R.id.mix_tv_btn1);
      builder.callToActionId(R.id.mix_tv_btn1);
      params.width = ViewGroup.LayoutParams.MATCH_PARENT;
    } else {
      button = findViewById(R.id.dialog_btn);
      builder.callToActionId(R.id.dialog_btn);
      params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    }
    button.setVisibility(VISIBLE);
    button.setText(btnText);
    mix_title_layout.setLayoutParams(params);

    String platform = adParam.getPlatformName();
    // On the vivo platform the close icon is pinned to the parent's right edge.
    if (!TextUtils.isEmpty(platform) && "vivo".equals(platform)) {
      RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) mClose
          .getLayoutParams();
      relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, mClose.getId());
    }
  }

  private void newStyle() {
    FrameLayout root = new FrameLayout(getContext());
    rootLayout = root;
    addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    builder = new ViewBinder.Builder(root)
        .mediaViewId(R.id.fl_mediaViewContainer);

    // 18dp close icon. The media container is offset by half of it, so 9dp, to sit under the
    // icon's centre.
    int closePx = DipUtils.dip2px(getContext(), 18);
    if (nativeAdData.getMediaView() != null) {
      View mediaView = nativeAdData.getMediaView();
      try {
        if (mediaView.getParent() != null) {
          ((ViewGroup) mediaView.getParent()).removeView(mediaView);
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }

      // The container gets the media view id so the ViewBinder built above can find it. It is only
      // 2dp square.
      FrameLayout mediaViewContainerLayout = new FrameLayout(getContext());
      mediaViewContainerLayout.setId(R.id.fl_mediaViewContainer);
      int mediaPx = DipUtils.dip2px(getContext(), 2);
      FrameLayout.LayoutParams flLayoutParams = new FrameLayout.LayoutParams(mediaPx, mediaPx);
      flLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
      flLayoutParams.leftMargin = closePx / 2;
      flLayoutParams.topMargin = closePx / 2;
      mediaViewContainerLayout.addView(mediaView);
      root.addView(mediaViewContainerLayout, flLayoutParams);
    }

    mClose = new ImageView(getContext());
    mClose.setImageResource(R.drawable.native_close);
    FrameLayout.LayoutParams flLayoutParams = new FrameLayout.LayoutParams(closePx, closePx);
    flLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
    root.addView(mClose, flLayoutParams);
  }

  /**
   * With a bitmap, the bitmap is shown centre-cropped under a blur overlay. Without one, the image
   * URL is loaded asynchronously, and a failure or empty URL falls back to a 50% black background.
   */
  private void setMediaBG(final RatioFrameLayout mediaViewContainer, Bitmap bitmap) {
    if (bitmap != null) {
      ImageView mediaBG = createBGImageView(getContext(), bitmap);
      mediaBG.setScaleType(ImageView.ScaleType.CENTER_CROP);
      mediaViewContainer.addView(mediaBG, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      ImageView blurBg = new ImageView(getContext());
      blurBg.setScaleType(ImageView.ScaleType.FIT_XY);
      blurBg.setImageResource(R.drawable.blur);
      mediaViewContainer.addView(blurBg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    } else {
      String imgUrl = getImageUrl();
      if (!TextUtils.isEmpty(imgUrl)) {
        final ImageView bgImage = createBGImageView(getContext(), null);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayoutParams.gravity = Gravity.CENTER;
        mediaViewContainer.addView(bgImage, frameLayoutParams);

        ImageView blurBg = new ImageView(getContext());
        blurBg.setScaleType(ImageView.ScaleType.FIT_XY);
        blurBg.setImageResource(R.drawable.blur);
        mediaViewContainer.addView(blurBg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadImage(imgUrl, new NewPictureLoader.PictureBitmapListener() {

          @Override
          public void onLoadFail(String url, String msg) {
            // The callback can arrive after the view has been torn down; a null adParam is the
            // signal to skip touching the view.
            if (adParam == null) {
              LogUtil.e("ad-manager", "loadImage error adParam is null");
              return;
            }
            LogUtil.i(TAG, "load bgimg failed: " + msg);
            mediaViewContainer.setBackgroundColor(Color.parseColor("#80000000"));
          }

          @Override
          public void onLoadSuccess(String url, Bitmap bitmap) {
            if (adParam == null) {
              LogUtil.e("ad-manager", "loadImage error adParam is null");
              return;
            }
            if (bitmap == null) {
              LogUtil.i(TAG, "load bgimg failed: bitmap is null");
              mediaViewContainer.setBackgroundColor(Color.parseColor("#80000000"));
            } else {
              LogUtil.i(TAG, "load bgimg Success");
              bgBitmap = bitmap;
              bgImage.setImageBitmap(bgBitmap);
            }
          }
        });
      } else {
        mediaViewContainer.setBackgroundColor(Color.parseColor("#80000000"));
      }
    }

    LogUtil.i(TAG, "setMediaBG end");
  }

  private void setViewListener() {
    if (mClose != null) {
      mClose.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          closeAd();
        }
      });
    }
    // An empty listener makes the whole banner clickable, so taps do not pass through to views
    // beneath it.
    setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      }
    });
    if (button != null) {
      setDownloadListener(button);
    }
  }

  @Override
  public void addAdView(ADContainer adContainer, String type) {
    super.addAdView(adContainer, type);
    if (button == null) {
      return;
    }
    // The button pulses from 1.0 to 0.8 to 1.0 scale every second, repeating forever, and is kept
    // in animator.
    AnimatorSet animatorSet = new AnimatorSet();  //组合动画
    ObjectAnimator scaleX = ObjectAnimator
        .ofFloat(button, "scaleX", 1f, 0.8f, 1f); //设置动画
    ObjectAnimator scaleY = ObjectAnimator
        .ofFloat(button, "scaleY", 1f, 0.8f, 1f);
    scaleX.setRepeatCount(ValueAnimator.INFINITE);
    scaleY.setRepeatCount(ValueAnimator.INFINITE);
    animatorSet.setDuration(1000);
    animatorSet.play(scaleX).with(scaleY);//两个动画同时开始
    animator = animatorSet;
    animator.start();

  }

  @Override
  public void closeAd() {
    super.closeAd();
    // Releases the copied background bitmap on close. It is nulled so a second close does not
    // recycle it twice.
    if (bgBitmap != null && !bgBitmap.isRecycled()) {
      bgBitmap.recycle();
      bgBitmap = null;
    }
  }

  @Override
  public void createView() {
    this.substyle = adParam.getSubstyle();
    if (substyle == 9 || substyle == 10 || substyle == 11) {
      newStyle();
    } else {
      defaultStyle();
    }
    mClickViewlist.add(this);
    setViewListener();
  }

  @Override
  public void setImageViewParams(Bitmap bitmap) {
    ImageView bigImage = new ImageView(getContext());
    bigImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
    bigImage.setImageBitmap(bitmap);
    bigImage.setId(R.id.img_big);
    // Aspect ratio from the bitmap, for example 1280x720 gives about 1.78. A zero-height bitmap
    // would give infinity.
    float ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
    mediaLayout.setRatio(ratio);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    params.gravity = Gravity.CENTER;
    // Mutable RGB_565 copy used as the background; it is recycled in closeAd.
    bgBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
    setMediaBG(mediaLayout, bgBitmap);
    mediaLayout.addView(bigImage, params);
    setGGLogo(logoView);
  }

  @Override
  public void setMediaViewParams(View mediaView) {
    // A media view has no known size, so a fixed 1.6 width-to-height ratio is used.
    mediaLayout.setRatio(1.6f);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.rightMargin = DipUtils.dip2px(getContext(), 4);
    params.gravity = Gravity.CENTER;
    setMediaBG(mediaLayout, nativeAdData.getBigBitmap());
    mediaLayout.addView(mediaView, params);
    setGGLogo(logoView);
  }

  /**
   * Height in dp per substyle. For example, substyle 3 is 120dp with a 3-line description. Returns
   * false only for substyles 9 to 11 (newStyle), because mDesc and mTittle do not exist there and
   * no resources are loaded.
   */
  @Override
  public boolean setShowLayoutParams() {
    boolean ret = false;
    int heightDp = 100;
    switch (substyle) {
      case 1: {
        heightDp = 80;
        mDesc.setLines(2);
        ret = true;
        break;
      }
      case 2: {
        heightDp = 100;
        mDesc.setLines(2);
        ret = true;
        break;
      }
      case 3: {
        heightDp = 120;
        mDesc.setLines(3);
        ret = true;
        break;
      }
      case 4: {
        heightDp = 150;
        mDesc.setLines(3);
        ret = true;
        break;
      }
      case 9: {
        heightDp = 50;
        break;
      }
      case 10: {
        heightDp = 80;
        break;
      }
      case 11: {
        heightDp = 100;
        break;
      }
      default: {
        ret = true;
        heightDp = 50;
        mTittle.setLines(1);
        mDesc.setLines(1);
        break;
      }
    }
    mHeight = DipUtils.dip2px(getContext(), heightDp);
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, mHeight);
    setLayoutParams(layoutParams);
    return ret;
  }
  @Override
  public String adType() {
    return "banner";
  }

  @Override
  public void showAd(ADContainer adContainer) {
    // A view that already has a parent cannot be added again, so the open is reported as failed.
    if (getParent() != null) {
      LogUtil.e("IBaseNativeView", "不知道从哪里来的parent：" + this);
      adParam.openFail("-10", "Please check that the view has a parent view", "", "");
      return;
    }
    boolean layoutOk = setShowLayoutParams();
    if (layoutOk) {
      setAdResources(adContainer);
    } else {
      adResourcesReady = true;
      if (builder != null) {
        registerView(builder.build());
      }
      addAdView(adContainer, adType());
    }
  }
}
