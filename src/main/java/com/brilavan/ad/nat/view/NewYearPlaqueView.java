/*
 * Shows an interstitial native ad as a dimmed full-screen dialog. The dialog is one of two layouts
 * picked by substyle, with title, description, a pulsing call-to-action button and a close button
 * that appears after a delay. createView inflates the layout and wires views, text and listeners.
 * The media callbacks put a background image with a blur overlay, the ad media and an ad-logo
 * strip into mediaLayout. addAdView then reveals the close button and starts the button animation.
 * bgBitmap is the background bitmap held by this view, and closeAd recycles it.
 */
package com.brilavan.ad.nat.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.appcleaner.applock.msg_style.R;
import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.NativeData;
import com.brilavan.ad.nat.ViewBinder;
import com.brilavan.ad.nat.base.BaseNativeView;
import com.brilavan.ad.widget.RatioFrameLayout;
import com.brilavan.core.common.img.NewPictureLoader;
import com.brilavan.core.common.utils.LogUtil;

public class NewYearPlaqueView extends BaseNativeView {

    public static final String TAG = "NewYearPlaqueView";

    public TextView callActionButton;
    public View dialogView;
    public RatioFrameLayout mediaLayout;
    public TextView titleView;
    public TextView descView;
    public ImageView closeView;
    public LinearLayout logoView;


    /**
     * Layout resource chosen from substyle in initViewBySubtype.
     */
    public int viewId;
    /**
     * Normalised substyle: either 16 or 17 after initViewBySubtype; twoLinesText depends on it.
     */
    public int substyle;
    /**
     * Background bitmap owned by this view: a copy made in setImageViewParams or the image loaded
     * in setMediaBG. closeAd recycles it.
     */
    public Bitmap bgBitmap;


    public NewYearPlaqueView(@NonNull Context context, @NonNull NativeAdData nativeAdData) {
        super(context, nativeAdData);
    }

    @Override
    public String adType() {
        return "plaque";
    }

    /**
     * Substyle 17 gets its own layout; 0 and any unknown value fall back to 16, and the fallback
     * is written back to the ad parameters as "subStyle". The chosen layout is inflated and added
     * centred over a semi-transparent dark background.
     */
    private void initViewBySubtype() {
        substyle = adParam.getSubstyle();
        switch (substyle) {
            case 16:
                viewId = R.layout.native_plaque_dialog16;
                break;
            case 17:
                viewId = R.layout.native_plaque_dialog17;
                break;
            case 0:
            default:
                substyle = 16;
                adParam.setValue("subStyle", "16");
                viewId = R.layout.native_plaque_dialog16;
                break;
        }
        FrameLayout.LayoutParams params16 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params16.gravity = Gravity.CENTER;
        addView(LayoutInflater.from(getContext()).inflate(viewId, null), params16);
        setBackgroundColor(Color.parseColor("#80000000"));
    }

    @Override
    public void addAdView(ADContainer container, String type) {
        super.addAdView(container, type);
        // The close button stays invisible from createView until this delay in milliseconds
        // passes; with no positive delay it shows at once.
        int x_delay = getXDelay(adParam);
        if (x_delay > 0) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeView.setVisibility(View.VISIBLE);
                }
            }, x_delay);
        } else {
            closeView.setVisibility(View.VISIBLE);
        }

        // The button area pulses from full size to 80% and back once per second, forever. The set
        // is kept in the inherited animator field.
        View animView = dialogView.findViewById(R.id.btn_layout);
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(animView, "scaleX", 1f, 0.8f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(animView, "scaleY", 1f, 0.8f, 1f);
        scaleX.setRepeatCount(ValueAnimator.INFINITE);
        scaleY.setRepeatCount(ValueAnimator.INFINITE);
        animatorSet.setDuration(1000);
        animatorSet.play(scaleX)//播放
                .with(scaleY);
        animator = animatorSet;
        animatorSet.start();

    }

    @Override
    public void closeAd() {
        super.closeAd();
        // Recycled only once and then cleared, so a second closeAd skips it.
        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            bgBitmap.recycle();
            bgBitmap = null;
        }
    }

    @Override
    public void createView() {
        // Must come first: the findViewById calls below search the layout this inflates.
        initViewBySubtype();
        dialogView = findViewById(R.id.dialog_layout);
        //插屏 对应 xml 控件 id
        builder = new ViewBinder.Builder(dialogView)
                .callToActionId(R.id.dialog_btn)
                .mediaViewId(R.id.fl_mediaViewContainer)
                .adFlagViewId(R.id.logo_view)
                .titleId(R.id.title_text)
                .descId(R.id.desc_text);

        closeView = findViewById(R.id.close_view);
        // Built in code and given the logo_view id, so the binder's ad-flag lookup can find it
        // once setMediaViewParams or setImageViewParams adds it to mediaLayout.
        logoView = new LinearLayout(getContext());
        titleView = findViewById(R.id.title_text);
        mediaLayout = findViewById(R.id.fl_mediaViewContainer);

        descView = findViewById(R.id.desc_text);
        callActionButton = findViewById(R.id.dialog_btn);
        logoView.setOrientation(LinearLayout.HORIZONTAL);
        logoView.setId(R.id.logo_view);
        mClickViewlist.add(dialogView);
        mClickViewlist.add(mediaLayout);
        mClickViewlist.add(callActionButton);

        String desc = "";
        if (!TextUtils.isEmpty(nativeAdData.getDesc())) {
            desc = nativeAdData.getDesc();
        }
        if (!TextUtils.isEmpty(desc)) {
            descView.setText(desc);
        } else {
            // INVISIBLE rather than GONE, so the description keeps its space and the layout does
            // not shift.
            descView.setVisibility(INVISIBLE);
        }
        String btnTxt;
        if (!TextUtils.isEmpty(nativeAdData.getButtonText())) {
            btnTxt = nativeAdData.getButtonText();
        } else {
            // Fixed fallback label when the ad supplies no button text.
            btnTxt = "点击查看";
        }
        callActionButton.setText(twoLinesText(btnTxt));

        if (titleView != null) {
            // Fixed fallback title used when the ad has none; a layout without a title view skips
            // this block.
            String title = "猜你喜欢";
            if (!TextUtils.isEmpty(nativeAdData.getTitle())) {
                title = nativeAdData.getTitle();
            }
            titleView.setText(title);
            mClickViewlist.add(titleView);
        }
        setViewListener(callActionButton);
        // Hidden until addAdView makes it visible after the configured delay.
        closeView.setVisibility(INVISIBLE);

    }

    /**
     * Only for substyle 16 and only for exactly four characters, the text is split into two lines
     * of two, e.g. "ABCD" becomes "AB\nCD". Any other length or substyle is returned unchanged.
     */
    private String twoLinesText(String txt) {
        String newStr = txt;
        if (!TextUtils.isEmpty(txt) && txt.length() == 4) {
            if (substyle == 16) {
                newStr = txt.substring(0, 2) + "\n" + txt.substring(2);
            }
        }
        return newStr;
    }

    private void setMediaBG(final RatioFrameLayout mediaView, Bitmap bmp) {
        // With a bitmap the background shows at once under a full-size blur overlay. Without one,
        // the same views are added empty and the ad's image URL is loaded into them.
        if (bmp != null) {
            View imgView = createBGImageView(getContext(), bmp);
            FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            mediaView.addView(imgView, imgParams);
            ImageView blurView = new ImageView(getContext());
            blurView.setScaleType(ImageView.ScaleType.FIT_XY);
            blurView.setImageResource(R.drawable.blur);
            FrameLayout.LayoutParams blurParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            mediaView.addView(blurView, blurParams);
        } else {
            final String mediaUrl = getImageUrl();
            if (!TextUtils.isEmpty(mediaUrl)) {
                final ImageView imgView = createBGImageView(getContext(), null);
                FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                mediaView.addView(imgView, imgParams);
                final ImageView blurView = new ImageView(getContext());
                blurView.setScaleType(ImageView.ScaleType.FIT_XY);
                blurView.setImageResource(R.drawable.blur);
                FrameLayout.LayoutParams blurParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                mediaView.addView(blurView, blurParams);
                // Loading is asynchronous. Failure, a null bitmap or an empty URL leaves a dark
                // translucent fill instead. The callbacks do nothing once adParam is null.
                loadImage(mediaUrl, new NewPictureLoader.PictureBitmapListener() {
                    @Override
                    public void onLoadFail(String url, String error) {
                        if (adParam == null) {
                            LogUtil.e("ad-manager", "loadImage error adParam is null");
                            return;
                        }
                        LogUtil.i(TAG, "load bgimg failed: " + error);
                        mediaView.setBackgroundColor(Color.parseColor("#80000000"));
                    }

                    @Override
                    public void onLoadSuccess(String url, final Bitmap bitmap) {
                        if (adParam == null) {
                            LogUtil.e("ad-manager", "loadImage error adParam is null");
                            return;
                        }
                        if (bitmap == null) {
                            LogUtil.i(TAG, "load bgimg failed: bitmap is null");
                            mediaView.setBackgroundColor(Color.parseColor("#80000000"));
                            return;
                        }
                        LogUtil.i(TAG, "load bgimg Success");
                        // Taken into bgBitmap so closeAd recycles the loaded image too.
                        bgBitmap = bitmap;
                        imgView.setImageBitmap(bitmap);
                    }
                });
            } else {
                mediaView.setBackgroundColor(Color.parseColor("#80000000"));
            }
        }
        LogUtil.i(TAG, "setMediaBG end");
    }

    @Override
    public void setMediaViewParams(View mediaView) {
        FrameLayout.LayoutParams mediaViewParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mediaViewParams.gravity = Gravity.CENTER;
        // Fixed ratio for the media container.
        float ratio = 1.6F;
        mediaLayout.setRatio(ratio);
        LogUtil.i(TAG, "createView has mediaView, ratio=" + ratio);
        setMediaBG(mediaLayout, nativeAdData.getBigBitmap());
        // A ConstraintLayout media view is added with its own layout params; any other view is
        // stretched to fill the container.
        if (mediaView instanceof ConstraintLayout) {
            mediaLayout.addView(mediaView);
        } else {
            mediaLayout.addView(mediaView, mediaViewParams);
        }
        // Added last, so the logo strip draws above the background and media in the bottom-right
        // corner.
        FrameLayout.LayoutParams logoParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        logoParam.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        mediaLayout.addView(logoView, logoParam);
        setGGLogo(logoView);
    }

    @Override
    public void setImageViewParams(Bitmap bitmap) {
        ImageView iv = new ImageView(getContext());
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageBitmap(bitmap);
        iv.setId(R.id.img_big);
        FrameLayout.LayoutParams mediaViewParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mediaViewParams.gravity = Gravity.CENTER;
        // The background uses a mutable RGB_565 copy held in bgBitmap, so recycling it in closeAd
        // leaves the bitmap shown in iv untouched.
        bgBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
        setMediaBG(mediaLayout, bgBitmap);
        mediaLayout.addView(iv, mediaViewParams);
        FrameLayout.LayoutParams logoParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        logoParam.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        mediaLayout.addView(logoView, logoParam);
        setGGLogo(logoView);
    }

    private void setViewListener(final TextView button) {
        // An empty listener makes the dimmed root clickable, so taps outside the dialog are
        // consumed and do nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Button text follows download progress only for ads that have their own button text; all
        // labels pass through twoLinesText.
        nativeAdData.setDownloadListener(new NativeData.DownloadListener() {
            @Override
            public void downloadActive(int percent) {

            }

            @Override
            public void downloadFailed(int totalBytes, String fileName) {
                if (!TextUtils.isEmpty(nativeAdData.getButtonText())) {
                    if (button != null) {
                        button.setText(twoLinesText(nativeAdData.getButtonText()));
                    }
                }
            }

            @Override
            public void downloadFinished() {
                if (!TextUtils.isEmpty(nativeAdData.getButtonText())) {
                    if (button != null) {
                        button.setText(twoLinesText("点击安装"));
                    }
                }
            }

            @Override
            public void appInstalled() {
                if (!TextUtils.isEmpty(nativeAdData.getButtonText())) {
                    if (button != null) {
                        button.setText(twoLinesText("点击打开"));
                    }
                }
            }
        });

        // After each layout pass, if the inner content is smaller than the dialog, it is given the
        // dialog's width and height by reusing the dialog's own params object. Once it is at least
        // that large, the listener removes itself.
        dialogView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) dialogView.getLayoutParams();
                int sw = dialogView.getWidth();
                int sh = dialogView.getHeight();
                View contentView = dialogView.findViewById(R.id.constraintLayout);
                int w = contentView.getWidth();
                int h = contentView.getHeight();
                if (w < sw || h < sh) {
                    lp.width = sw;
                    lp.height = sh;
                    contentView.setLayoutParams(lp);
                } else {
                    dialogView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        // close view
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });
    }

    @Override
    public boolean setShowLayoutParams() {

        // The view fills its parent, centred; this layout step always succeeds.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);

        return true;
    }
}
