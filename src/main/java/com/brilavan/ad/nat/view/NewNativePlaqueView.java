/*
 * Builds a full-screen dimmed overlay that hosts a dialog-style native ad, with the dialog layout
 * picked by a numeric substyle read from adParam. createView inflates that layout, binds its
 * views, fills in the texts, wires the listeners, sizes the close button, fits the layout to the
 * screen orientation and adds the dialog as this view's child. Media is filled in later:
 * setImageViewParams handles a bitmap and setMediaViewParams handles a media view. Both put a
 * blurred backdrop behind the media and a logo strip on top of it. addAdView reveals the close
 * button and starts an animation. The fields createView sets, such as substyle, screenOrientation,
 * mediaLayout, closeLayout and dialogLayout, are read by every later step, so createView has to
 * run first.
 */
package com.brilavan.ad.nat.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.appcleaner.applock.msg_style.R;
import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.ViewBinder;
import com.brilavan.ad.nat.base.BaseNativeView;
import com.brilavan.ad.widget.DYButtonView;
import com.brilavan.ad.widget.RatioFrameLayout;
import com.brilavan.core.common.img.NewPictureLoader;
import com.brilavan.core.common.ui.DipUtils;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.NotchUtil;

/**
 * Most of the public fields are set once in createView and its helpers, then read again by the
 * media setters, the pre-draw listener, addAdView and onClick.
 */
public class NewNativePlaqueView extends BaseNativeView {
    public static final String TAG = "NewNativePlaqueView";

    /**
     * Layout resource chosen in initViewBySubtype; it is used only to inflate dialogView.
     */
    public int viewId;

    /**
     * Drives nearly every branch below. Any value not handled in initViewBySubtype is rewritten to
     * 3 there.
     */
    public int substyle;
    /**
     * Top margin in pixels taken from the "y" ad parameter; zero or less keeps the dialog centred.
     */
    public int layoutY;
    public int screenW;
    public int screenH;
    /**
     * Derived in setScreanOrientation by comparing display width and height, not from any activity
     * setting; a square display counts as portrait.
     */
    public int screenOrientation;
    /**
     * Reset to 0 each time the landscape pre-draw listener is registered; it lets the listener
     * remove itself after a few passes.
     */
    public int globalLinstenerTimes;//OnPreDrawListener 执行次数

    /**
     * Hidden at the end of setCloseViewLayout and made visible again in addAdView.
     */
    public FrameLayout closeLayout;
    public RatioFrameLayout mediaLayout;
    public TextView titleView;
    public TextView descView;
    public TextView buttonView;
    public View dialogView;
    public View closeView;
    public View dialogLayout;

    /**
     * Built in code and given the logo_view id, which the builder registers as the ad flag view.
     * It is added to mediaLayout's bottom-right corner after the media.
     */
    public LinearLayout logoView;


    public NewNativePlaqueView(@NonNull Context context, @NonNull NativeAdData nativeAdData) {
        super(context, nativeAdData);
    }

    @Override
    public boolean setShowLayoutParams() {
        // A non-numeric "y" value makes Integer.parseInt throw NumberFormatException; an empty
        // value leaves layoutY at its previous value.
        if (!TextUtils.isEmpty(adParam.getValue("y"))) {
            layoutY = Integer.parseInt(adParam.getValue("y"));
        }

        // This view itself always fills its parent; only the child's position changes.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT
                , FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;

        // The single child is the dialogView added in createView. With y=200 its gravity becomes
        // horizontal-centre only and it sits 200px below this view's top.
        if (getChildCount() == 1) {
            if (layoutY > 0) {//需要设置布局的y坐标
                // The child's params are FrameLayout params because createView adds dialogView
                // with a FrameLayout.LayoutParams.
                FrameLayout.LayoutParams cLp = (FrameLayout.LayoutParams) getChildAt(0).getLayoutParams();
                cLp.gravity = Gravity.CENTER_HORIZONTAL;
                cLp.topMargin = layoutY;
            }
        }

        setLayoutParams(lp);
        return true;
    }

    @Override
    public String adType() {
        return "plaque";
    }

    /**
     * 根据子类型变化布局
     */
    private void initViewBySubtype() {
        //先获取样式的子样式
        substyle = adParam.getSubstyle();
        // Several substyles share a layout: 9/10, 11/12 and 13/14 each use one file, 19–23 reuse
        // dialog3 and 24–26 reuse dialog1112. 16–18 and every other value fall to the default
        // case.
        switch (substyle) {
            case 1:
                viewId = R.layout.native_plaque_dialog1;
                break;
            case 2:
                viewId = R.layout.native_plaque_dialog2;
                break;
            case 3:
                viewId = R.layout.native_plaque_dialog3;
                break;
            case 4:
                viewId = R.layout.native_plaque_dialog4;
                break;
            case 5:
                viewId = R.layout.native_plaque_dialog5;
                break;
            case 6:
                viewId = R.layout.native_plaque_dialog6;
                break;
            case 7:
                viewId = R.layout.native_plaque_dialog7;
                break;
            case 8:
                viewId = R.layout.native_plaque_dialog8;
                break;
            case 9:
            case 10:
                viewId = R.layout.native_plaque_dialog910;
                break;
            case 11:
            case 12:
                viewId = R.layout.native_plaque_dialog1112;
                break;
            case 13:
            case 14:
                viewId = R.layout.native_plaque_dialog1314;
                break;
            case 15:
                viewId = R.layout.native_plaque_dialog15;
                break;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                viewId = R.layout.native_plaque_dialog3;
                break;
            case 24:
            case 25:
            case 26:
                viewId = R.layout.native_plaque_dialog1112;
                break;
            default:
                // Writes "3" under the "subStyle" key of adParam and sets the field to 3, so every
                // later branch treats the ad as style 3.
                adParam.setValue("subStyle", "3");
                substyle = 3;
                viewId = R.layout.native_plaque_dialog3;
                break;
        }
        // Inflating with a null parent means the root's layout_ attributes from XML are ignored;
        // createView supplies its own params when it adds the view.
        dialogView = LayoutInflater.from(getContext()).inflate(viewId, null);
        // Half-transparent black tint over the whole overlay, behind the dialog.
        setBackgroundColor(Color.parseColor("#80000000"));
    }

    /**
     * Only substyles 19–26 get a fixed square close target, of 10, 11, 15 or 20 dp. For all other
     * substyles w stays 0 and the layout's own size is kept.
     */
    private void setCloseViewLayout() {
        int w = 0;
        if (substyle == 19) {
            w = DipUtils.dip2px(getContext(), 11);
            LogUtil.i(TAG, "19样式关闭按钮点击范围11dp");
        } else if (substyle == 20 || substyle == 23 || substyle == 25) {
            w = DipUtils.dip2px(getContext(), 15);
            LogUtil.i(TAG, "20、23和25样式关闭按钮点击范围15dp");
        } else if (substyle == 21 || substyle == 26) {
            w = DipUtils.dip2px(getContext(), 20);
            LogUtil.i(TAG, "21和26样式关闭按钮点击范围20dp");
        } else if (substyle == 22 || substyle == 24) {
            w = DipUtils.dip2px(getContext(), 10);
            LogUtil.i(TAG, "22和24样式关闭按钮点击范围10dp");
        } else {
            LogUtil.i(TAG, "关闭按钮点击范围按样式布局大小");
        }
        if (w > 0) {
            try {
                ViewGroup.LayoutParams layoutParams = closeView.getLayoutParams();
                layoutParams.width = w;
                layoutParams.height = w;
                closeView.setLayoutParams(layoutParams);
                // If getPlatformName returns null, toLowerCase throws, and the catch below absorbs
                // it together with any cast failure.
                String adName = adParam.getPlatformName().toLowerCase();
                if (!TextUtils.isEmpty(adName) && "vivo".equals(adName)
                        && closeLayout != null) {
                    // The cast assumes closeLayout's parent is a LinearLayout in these layouts.
                    LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) closeLayout.getLayoutParams();
                    layoutParams1.gravity = Gravity.RIGHT;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The close button always starts hidden, whatever the substyle; addAdView decides when it
        // shows.
        if (closeLayout != null) {
            closeLayout.setVisibility(INVISIBLE);
        }
    }

    /**
     * Substyle-15 only: pushes the media 44dp further down on top of its XML margin. It then drops
     * the top section's weight so it wraps its content and lets the bottom section fill the rest.
     * The casts assume the parent types used by the dialog15 layout.
     */
    private void setDialog15TopLayoutParams(RatioFrameLayout mediaLayout) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mediaLayout.getLayoutParams();
        lp.topMargin += DipUtils.dip2px(getContext(), 44);
        mediaLayout.setLayoutParams(lp);

        RelativeLayout topLayout = dialogView.findViewById(R.id.top_layout);
        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) topLayout.getLayoutParams();
        lp1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp1.weight = 0;
        topLayout.setLayoutParams(lp1);

        RelativeLayout bottomLayout = dialogView.findViewById(R.id.bottom_layout);
        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) bottomLayout.getLayoutParams();
        lp2.height = ViewGroup.LayoutParams.MATCH_PARENT;
        bottomLayout.setLayoutParams(lp2);
    }

    /**
     * Adds a backdrop of two full-size layers, the ad image and then a blur drawable over it.
     * Callers run this before adding the main image or media view, so the backdrop stays
     * underneath because later children draw on top.
     */
    private void setMediaBG(RatioFrameLayout mediaLayout, Bitmap bitmap) {
        if (bitmap != null) {
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();

            if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                // In portrait, substyles 9–26 always get the backdrop and keep their ratio.
                if (substyle >= 9 && substyle <= 26) {

                    ImageView imageView = createBGImageView(getContext(), bitmap);
                    mediaLayout.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                    ImageView bg = new ImageView(getContext());
                    bg.setScaleType(ScaleType.FIT_XY);
                    bg.setImageResource(R.drawable.blur);
                    mediaLayout.addView(bg, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                } else if (w / h < 1.25 || w < 150 || h < 150) {
                    float ratio = 1.25f;
                    LogUtil.i(TAG, "screenOrientation is SCREEN_ORIENTATION_PORTRAIT, ratio=" + ratio);
                    mediaLayout.setRatio(ratio);

                    ImageView imageView = createBGImageView(getContext(), bitmap);
                    imageView.setScaleType(ScaleType.CENTER_CROP);
                    mediaLayout.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                    ImageView bg = new ImageView(getContext());
                    bg.setScaleType(ScaleType.FIT_XY);
                    bg.setImageResource(R.drawable.blur);
                    mediaLayout.addView(bg, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                }
            } else {
                // In landscape every substyle gets the backdrop, whatever the bitmap size.
                ImageView imageView = createBGImageView(getContext(), bitmap);
                mediaLayout.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                ImageView bg = new ImageView(getContext());
                bg.setScaleType(ScaleType.FIT_XY);
                bg.setImageResource(R.drawable.blur);
                mediaLayout.addView(bg, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }

        } else {
            // With no bitmap, the URL from getImageUrl is fetched. The placeholder layer and blur
            // are added at once so the stacking order is fixed before the asynchronous result
            // arrives.
            String url = getImageUrl();
            if (!TextUtils.isEmpty(url)) {
                final ImageView imageView = createBGImageView(getContext(), null);
                mediaLayout.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                ImageView bg1 = new ImageView(getContext());
                bg1.setScaleType(ScaleType.FIT_XY);
                bg1.setImageResource(R.drawable.blur);
                mediaLayout.addView(bg1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                loadImage(url, new NewPictureLoader.PictureBitmapListener() {
                    @Override
                    public void onLoadFail(String imgUrl, String reason) {
                        // When adParam is null by the time the callback runs, the view is left
                        // untouched.
                        if (adParam == null) {
                            LogUtil.e("ad-manager", "loadImage error adParam is null");
                            return;
                        }
                        LogUtil.i(TAG, "load bgimg failed: " + reason);
                        // Falls back to the same half-transparent black used for the overlay.
                        mediaLayout.setBackgroundColor(Color.parseColor("#80000000"));
                    }

                    @Override
                    public void onLoadSuccess(String imgUrl, Bitmap bitmap) {
                        if (adParam == null) {
                            LogUtil.e("ad-manager", "loadImage error adParam is null");
                            return;
                        }
                        if (bitmap != null) {
                            LogUtil.i(TAG, "load bgimg Success");
                            // The downloaded bitmap is stored back on the ad data so later reads
                            // of getBigBitmap find it.
                            nativeAdData.setBigBitmap(bitmap);
                            imageView.setImageBitmap(bitmap);
                        } else {
                            LogUtil.i(TAG, "load bgimg failed: bitmap is null");
                            mediaLayout.setBackgroundColor(Color.parseColor("#80000000"));

                        }
                    }
                });

            } else {
                // No bitmap and no URL: only the tint is applied.
                mediaLayout.setBackgroundColor(Color.parseColor("#80000000"));
            }
        }

        LogUtil.i(TAG, "setMediaBG end");

    }

    /**
     * 设置屏幕适配，当前为横竖屏自适应
     */
    private void setScreanOrientation(final RatioFrameLayout mediaLayout, FrameLayout.LayoutParams lp) {
        // Reads the default display's pixel size; landscape is chosen only when width is strictly
        // greater than height.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        screenW = dm.widthPixels;
        screenH = dm.heightPixels;
        if (screenW > screenH) {
            //横屏视频和图片: 要高度撑满全屏
            LogUtil.i(TAG, "横屏");
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            // In landscape the media fills the dialog's height, and its width is worked out later
            // by the pre-draw listener.
            ViewGroup.LayoutParams layoutParams = mediaLayout.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mediaLayout.setLayoutParams(layoutParams);
        } else {
            LogUtil.i(TAG, "竖屏");
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        mediaLayout.setScreenOrientation(screenOrientation);

        // lp is the FrameLayout params that createView later uses to add dialogView, so landscape
        // makes the dialog wrap its width and fill the height.
        if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

            LogUtil.i(TAG, "mediaLayout.getViewTreeObserver");
            globalLinstenerTimes = 0;

            // Layouts 2 and 5 have an inner container that must also wrap its width, or the dialog
            // could not shrink to the media.
            if (substyle == 2 || substyle == 5) {

                View dialogLayout2 = dialogView.findViewById(R.id.dialog_layout_2);
                if (dialogLayout2 != null) {
                    ViewGroup.LayoutParams layoutParams = dialogLayout2.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    dialogLayout2.setLayoutParams(layoutParams);
                }
            }

            // Returning false cancels each drawing pass so the new params can be laid out first.
            // The check at the top removes the listener on its third call, once two passes have
            // finished, but that pass still runs the body.
            mediaLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (globalLinstenerTimes > 1) {
                        mediaLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    // w is the media width plus dialogLayout's horizontal padding, plus 20dp more
                    // for substyles 9–26. min_w is 90% of dialogView's height.
                    int min_w = 0, w = 0;
                    ViewGroup.LayoutParams layoutParams = dialogLayout.getLayoutParams(); //取控件当前的布局参数
                    if (layoutParams != null) {
                        int paddingLeft = dialogLayout.getPaddingLeft(), paddingRight = dialogLayout.getPaddingRight();
                        if (substyle >= 9 && substyle <= 26) {
                            w = mediaLayout.getWidth() + paddingLeft + paddingRight + DipUtils.dip2px(getContext(), 10) * 2;
                        } else {
                            w = mediaLayout.getWidth() + paddingLeft + paddingRight;
                        }
                        min_w = dialogView.getHeight() * 9 / 10;

                        ViewGroup.LayoutParams layoutParams1 = mediaLayout.getLayoutParams();
                        LogUtil.i(TAG, "mediaLayout.getWidth=" + w + " -- getHeight="
                                + mediaLayout.getHeight() + " -- ratio=" + mediaLayout.getRatio());

                        LogUtil.i(TAG, "w=" + w + " -- layoutMinWidth=" + min_w);

                        // Example for a substyle below 9: dialogView is 1000px high, so min_w is
                        // 900. A 600px-wide media with 20px padding on each side gives w = 640, so
                        // the media becomes 900-40 = 860px wide, its ratio becomes 860/height, and
                        // w becomes 900.
                        if (w < min_w) {
                            if (substyle >= 9 && substyle <= 26) {
                                layoutParams1.width = min_w - paddingLeft - paddingRight
                                        - DipUtils.dip2px(getContext(), 10) * 2;
                            } else {
                                layoutParams1.width = min_w - paddingLeft - paddingRight;
                            }
                            LogUtil.i(TAG, "mediaLayout.width=" + layoutParams1.width);
                            mediaLayout.setRatio((float) layoutParams1.width / mediaLayout.getHeight());
                            mediaLayout.setLayoutParams(layoutParams1);
                            w = min_w;
                        } else {
                            // If the measured width/height drifts more than 1 from the set ratio,
                            // the width is forced to height×ratio. For example, ratio 1.6, height
                            // 500 and width 1400 give 2.8 > 2.6, so the width becomes 800.
                            // Resetting the ratio to 0 makes later passes skip this branch unless
                            // a ratio is set again.
                            float ratio1 = (float) mediaLayout.getWidth() / mediaLayout.getHeight();
                            if (mediaLayout.getRatio() != 0 && (ratio1 > mediaLayout.getRatio() + 1 ||
                                    ratio1 < mediaLayout.getRatio() - 1)) {
                                layoutParams1.width = (int) (mediaLayout.getHeight() * mediaLayout.getRatio());
                                mediaLayout.setRatio(0f);
                                mediaLayout.setLayoutParams(layoutParams1);
                                if (substyle >= 9 && substyle <= 26) {
                                    w = layoutParams1.width + paddingLeft + paddingRight + DipUtils.dip2px(getContext(), 10) * 2;
                                } else {
                                    w = layoutParams1.width + paddingLeft + paddingRight;
                                }
                            }
                        }
                        // The dialog then wraps the media exactly, at full height.
                        layoutParams.width = w;
                        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        dialogLayout.setLayoutParams(layoutParams); //使设置好的布局参数应用到控件上
                    }
                    globalLinstenerTimes++;
                    return false;
                }
            });
        }
    }

    /**
     * Setting any click listener on the overlay makes it clickable, so taps on the dimmed area
     * outside the dialog are consumed here instead of reaching views below.
     */
    private void setViewListener() {
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAd();
            }
        });

        // The call-to-action button is handed to the inherited download handling, separate from
        // the click-view list.
        setDownloadListener(buttonView);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                //预防点击穿透
            }
        });
    }

    /**
     * Runs after createView, so closeLayout and substyle are already set. new Handler() posts on
     * the calling thread's looper; with a delay of 3000 the close button appears three seconds
     * after the ad is added.
     */
    @Override
    public void addAdView(ADContainer nativeContainer, String type) {
        super.addAdView(nativeContainer, type);
        int delay = getXDelay(adParam);
        if (delay > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (closeLayout != null) {
                        closeLayout.setVisibility(VISIBLE);
                    }
                }
            }, delay);
        } else {
            if (closeLayout != null) {
                closeLayout.setVisibility(VISIBLE);
            }
        }

        // Substyle 15 slides dialog_layout up from screenH pixels below into place over 500ms.
        // Every other substyle pulses the button instead.
        if (substyle == 15) {
            animator = ObjectAnimator.ofFloat(dialogView.findViewById(R.id.dialog_layout), "translationY"
                    , screenH, 0);
            animator.setDuration(500);
            animator.start();
        } else {
            //动画
            AnimatorSet animatorSet = new AnimatorSet();
            // Both axes scale 1 → 0.8 → 1 and repeat forever. The set's 1000ms duration applies to
            // each child, and the set is kept in the inherited animator field.
            ObjectAnimator scX = ObjectAnimator.ofFloat(buttonView, "scaleX", 1, 0.8f, 1);
            ObjectAnimator scY = ObjectAnimator.ofFloat(buttonView, "scaleY", 1, 0.8f, 1);
            scX.setRepeatCount(ValueAnimator.INFINITE);
            scY.setRepeatCount(ValueAnimator.INFINITE);
            animatorSet.setDuration(1000);
            animatorSet.play(scX).with(scY);
            animator = animatorSet;
            animator.start();
        }
    }

    /**
     * initViewBySubtype must come first, because every lookup below reads dialogView and every
     * branch reads substyle.
     */
    @Override
    public void createView() {
        //创建view，并添加监听
        initViewBySubtype();
        builder = new ViewBinder.Builder(dialogView)
                .mediaViewId(R.id.fl_mediaViewContainer)
                .adFlagViewId(R.id.logo_view)
                .callToActionId(R.id.dialog_btn)
                //标题、描述和按钮都记录id，用来加入点击事件
                .titleId(R.id.title_text)
                .descId(R.id.desc_text);

        titleView = dialogView.findViewById(R.id.title_text);
        closeView = dialogView.findViewById(R.id.close_view);
        closeLayout = dialogView.findViewById(R.id.close_layout);
        mediaLayout = dialogView.findViewById(R.id.fl_mediaViewContainer);

        descView = dialogView.findViewById(R.id.desc_text);

        // Layouts without a plain dialog_btn use a DYButtonView. Its inner button is given the
        // dialog_btn id so the builder's call-to-action id and the later lookups still match.
        buttonView = dialogView.findViewById(R.id.dialog_btn);
        if (buttonView == null) {
            DYButtonView dyButtonView = dialogView.findViewById(R.id.dialog_dy_btn);
            buttonView = dyButtonView.getButtonView();
            buttonView.setId(R.id.dialog_btn);
            dyButtonView.setButtonColor(Color.parseColor("#0099FF"));
            dyButtonView.setRipplesColor(Color.parseColor("#800099FF"));
        }

        logoView = new LinearLayout(getContext());
        logoView.setOrientation(LinearLayout.HORIZONTAL);
        logoView.setId(R.id.logo_view);

        View titleveiw = dialogView.findViewById(R.id.p_titleveiw);
        // The dialog container and the media area are always clickable ad regions; the title
        // header is added only when it stays visible.
        dialogLayout = dialogView.findViewById(R.id.dialog_layout);

        mClickViewlist.add(dialogLayout);
        mClickViewlist.add(mediaLayout);
        if (titleveiw != null) {
            // Substyles 10, 12 and 14 hide the header and drop dialogLayout's top margin so the
            // dialog closes the gap; the cast assumes a RelativeLayout parent.
            if (substyle == 10 || substyle == 12 || substyle == 14) {
                titleveiw.setVisibility(GONE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dialogLayout.getLayoutParams();
                lp.topMargin = 0;
                dialogLayout.setLayoutParams(lp);
            } else {
                mClickViewlist.add(titleveiw);
            }
        }

        // Substyle 15 shows the icon view at once and loads the icon asynchronously into the
        // inherited iconBitmap field; a failed load leaves the view empty.
        if (substyle == 15) {
            final String iconUrl = nativeAdData.getIconUrl();
            if (!TextUtils.isEmpty(iconUrl)) {
                final ImageView iconView = dialogView.findViewById(R.id.img_icon);
                iconView.setVisibility(VISIBLE);
                builder.iconImageId(R.id.img_icon);

                NewPictureLoader.getInstance().downPictureBitmap(getContext(), iconUrl, new NewPictureLoader.PictureBitmapListener() {
                    @Override
                    public void onLoadSuccess(String imgUrl, Bitmap bitmap) {
                        if (iconView != null) {
                            iconBitmap = bitmap;
                            iconView.setImageBitmap(iconBitmap);
                        }
                    }

                    @Override
                    public void onLoadFail(String imgUrl, String reason) {
                    }
                });
            }
        }

        // The description defaults to an empty string, while the title and button text default to
        // fixed strings.
        String desc;
        if (!TextUtils.isEmpty(nativeAdData.getDesc())) {
            desc = nativeAdData.getDesc();
        } else {
            desc = "";
        }

        String title;
        if (!TextUtils.isEmpty(nativeAdData.getTitle())) {
            title = nativeAdData.getTitle();
        } else {
            title = "猜你喜欢";
        }

        String btn_txt;
        if (!TextUtils.isEmpty(nativeAdData.getButtonText())) {
            btn_txt = nativeAdData.getButtonText();
        } else {
            btn_txt = "点击查看";
        }

        if (titleView != null) {
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
            }
            builder.titleId(R.id.title_text);
        }

        if (!TextUtils.isEmpty(desc) || !TextUtils.isEmpty(title)) {
            // Substyles 3 and 6, including any unknown substyle rewritten to 3, join title and
            // description with two spaces. A title "A" with an empty description gives "A  ".
            if (substyle == 3 || substyle == 6) {
                desc = title + "  " + desc;
            } else {
                //优先显示desc，如果desc为空则显示title
                if (TextUtils.isEmpty(desc)) {
                    desc = title;
                }
            }

            if (descView != null) {
                descView.setVisibility(VISIBLE);
                descView.setText(desc);
                builder.descId(R.id.desc_text);
            }
        }

        // The button's id is dialog_btn on both paths, so the builder keeps pointing at the same
        // view.
        if (buttonView != null) {
            mClickViewlist.add(buttonView);
            buttonView.setText(btn_txt);
            builder.callToActionId(buttonView.getId());
        }

        //设置关闭按钮监听
        setViewListener();
        //设置关闭按钮，当前有vivo
        setCloseViewLayout();

        // Starts as full width with wrapped height. setScreanOrientation switches it to wrapped
        // width and full height in landscape, before the substyle rules below are applied.
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setScreanOrientation(mediaLayout, fl);

        // Substyle 15 fills the height below the status bar, so its slide-in animation starts from
        // the bottom edge.
        if (substyle == 15) {
            fl.height = ViewGroup.LayoutParams.MATCH_PARENT;
            fl.topMargin = NotchUtil.getStatusBarHeight(getContext());
        } else {
            fl.gravity = Gravity.CENTER;
            if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                try {
                    // In portrait, four fixed platform names get 10dp side margins. A null
                    // platform name throws inside the try and leaves the margins at 0.
                    String adName = adParam.getPlatformName().toLowerCase();
                    if (TextUtils.equals(adName, "huawei")
                            || TextUtils.equals(adName, "oppo")
                            || TextUtils.equals(adName, "vivo")
                            || TextUtils.equals(adName, "mi")) {
                        fl.leftMargin = fl.rightMargin = DipUtils.dip2px(getContext(), 10);
                    }
                } catch (Exception e) {
                }
            }
        }
        // Adds dialogView as the single child that setShowLayoutParams looks for.
        addView(dialogView, fl);
    }

    /**
     * 广告点击后执行
     */
    @Override
    public void onClick() {
        // For substyles 19–21, the close target shrunk to 11, 15 or 20dp in setCloseViewLayout is
        // reset to 25dp once the ad has been clicked. Substyles 22–26 keep their reduced size.
        super.onClick();
        try {
            if (substyle == 19 || substyle == 20 || substyle == 21) {
                int w = DipUtils.dip2px(getContext(), 25);
                ViewGroup.LayoutParams layoutParams = closeView.getLayoutParams();
                layoutParams.width = w;
                layoutParams.height = w;
                closeView.setLayoutParams(layoutParams);
                LogUtil.i(TAG, "关闭按钮点击范围还原25dp");
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void setImageViewParams(Bitmap bitmap) {

        // FIT_CENTER keeps the whole bitmap visible inside the media box.
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        imageView.setId(R.id.img_big);

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        // Since w equals h, this applies only to square bitmaps under 150px, which are shown at
        // pixel size and centred. A 100x100 bitmap gets a 100px box, while a 120x80 bitmap still
        // fills the area.
        if (w == h && (w < 150 || h < 150)) {
            lp.width = w;
            lp.height = h;
        }
        // Substyles 9–26 keep the layout's own ratio, and only 15 also gets 2dp side and 4dp
        // vertical padding with a framed background. Below 9, the ratio follows the bitmap, so
        // 1200x600 gives 2.0.
        if (substyle >= 9 && substyle <= 26) {
            if (substyle == 15) {
                int bottom_padding = DipUtils.dip2px(getContext(), 4);
                int left_right_padding = DipUtils.dip2px(getContext(), 2);
                imageView.setPadding(left_right_padding, bottom_padding, left_right_padding, bottom_padding);
                imageView.setBackgroundResource(R.drawable.plaque_media_bg15);
            }
        } else {
            mediaLayout.setRatio((float) w / h);
        }
        LogUtil.i(TAG, "substyle=" + substyle + " -- Ratio=" + mediaLayout.getRatio());

        if (substyle != 15) {
            // The stored copy is a mutable RGB_565 bitmap, which has no alpha and uses 2 bytes per
            // pixel. It is built before setMediaBG so the backdrop and the stored data use the
            // same pixels, and substyle 15 gets no backdrop.
            bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
            nativeAdData.setBigBitmap(bitmap);
            setMediaBG(mediaLayout, bitmap);
        }

        // Added after the backdrop so the image draws above it.
        mediaLayout.addView(imageView, lp);

        FrameLayout.LayoutParams logoLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        logoLp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        // Added last so the logo sits above the image; setGGLogo fills the strip.
        mediaLayout.addView(logoView, logoLp);
        setGGLogo(logoView);
    }

    @Override
    public void setMediaViewParams(View mediaView) {

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        // The fixed 1.6 ratio can still be replaced. In portrait, substyles below 9 whose stored
        // bitmap is under 5:4 or smaller than 150px get 1.25 from setMediaBG, and with no bitmap
        // the URL path is taken.
        float ratio = 1.6f;
        mediaLayout.setRatio(ratio);
        LogUtil.i(TAG, "createView has mediaView, ratio=" + ratio);
        setMediaBG(mediaLayout, nativeAdData.getBigBitmap());

        mediaLayout.addView(mediaView, lp);

        FrameLayout.LayoutParams logoLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        logoLp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        mediaLayout.addView(logoView, logoLp);
        setGGLogo(logoView);

        // Only the media-view path moves substyle 15's media below its header; the bitmap path
        // leaves that layout as inflated.
        if (substyle == 15) {
            setDialog15TopLayoutParams(mediaLayout);
        }
    }
}
