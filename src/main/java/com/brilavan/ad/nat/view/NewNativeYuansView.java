/*
 * Builds a native ad view whose shape depends on the ad's open type: "banner" gets a plain white
 * frame holding only a media container, and every other type inflates a dialog layout with two
 * close buttons. createView builds the views and registers the clickable parts; the media
 * callbacks then place the ad's media into mediaLayout. setShowLayoutParams finally sizes and
 * positions the whole view for "plaque", "banner" or the default floating "msg" case. During that
 * step it turns on platform-specific padding, backgrounds and close buttons. msgType is read in
 * createView, and setShowLayoutParams switches on it, so createView has to run first.
 */
package com.brilavan.ad.nat.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.appcleaner.applock.msg_style.R;
import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.ViewBinder;
import com.brilavan.ad.nat.base.BaseNativeView;
import com.brilavan.ad.util.NativeYuansUtil;
import com.brilavan.ad.widget.RatioFrameLayout;
import com.brilavan.core.common.ui.DipUtils;
import com.brilavan.core.common.utils.DeviceUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.Size;
import com.brilavan.core.kinetic.config.ConfigVigame;

public class NewNativeYuansView extends BaseNativeView {

    /**
     * Open type captured in createView; setShowLayoutParams overwrites it with "msg" for any type
     * other than "plaque" or "banner".
     */
    public String msgType;

    /**
     * Root of the built content: a bare FrameLayout for banners, otherwise the inflated dialog
     * layout.
     */
    public ViewGroup dialogView;

    /**
     * Only set for the non-banner layout; setShowLayoutParams dereferences it in the plaque and
     * msg branches.
     */
    public RelativeLayout adLayout;
    public RatioFrameLayout mediaLayout;

    public ADContainer adContainer;
    /**
     * Close buttons exist only in the inflated dialog layout and stay null for banners, which is
     * why setViewListener checks them. Which one is made visible depends on platform and screen
     * orientation.
     */
    public ImageView closeView1;
    public ImageView closeView2;

    public String TAG = "NativeYuansView";

    public NewNativeYuansView(@NonNull Context context, NativeAdData nativeAdData) {
        super(context, nativeAdData);
    }


    @Override
    public String adType() {
        return adParam.getOpenType();
    }

    @Override
    public void createView() {
        // Cached here because setShowLayoutParams switches on this field rather than re-reading
        // the ad parameter.
        msgType = adParam.getOpenType();
        FrameLayout.LayoutParams params;
        if (TextUtils.equals(msgType, "banner")) {
            dialogView = new FrameLayout(getContext());
            dialogView.setBackgroundColor(Color.WHITE);
            mediaLayout = new RatioFrameLayout(getContext());
            dialogView.addView(mediaLayout);
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        } else {
            dialogView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.native_yuans_view, null);
            adLayout = dialogView.findViewById(R.id.dialog_layout);
            mediaLayout = dialogView.findViewById(R.id.fl_mediaViewContainer);
            closeView1 = dialogView.findViewById(R.id.close_view);
            closeView2 = dialogView.findViewById(R.id.close_view2);
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }

        // Binds the ad's media slot by the fl_mediaViewContainer id looked up inside dialogView.
        builder = new ViewBinder.Builder(dialogView).mediaViewId(R.id.fl_mediaViewContainer);
        setViewListener();

        mClickViewlist.add(adLayout);
        mClickViewlist.add(mediaLayout);
        // The content is centred inside this view whatever size setShowLayoutParams later gives
        // it.
        params.gravity = Gravity.CENTER;
        addView(dialogView, params);
    }

    /**
     * Both close buttons share the same closeAd handler.
     */
    private void setViewListener() {
        if (closeView1 != null) {
            closeView1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeAd();
                }
            });
        }
        if (closeView2 != null) {
            closeView2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeAd();
                }
            });
        }
        // Setting a listener makes the root clickable, so taps on its empty area are consumed here
        // instead of reaching views beneath it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

    }

    @Override
    public void setMediaViewParams(View mediaView) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        // The media view is centred at its own wrapped size inside mediaLayout; NativeYuansUtil
        // then adjusts its width.
        mediaLayout.addView(mediaView, params);
        NativeYuansUtil.setWidth(mediaView);
    }

    @Override
    public void setImageViewParams(Bitmap bitmap) {
        ImageView iv = new ImageView(getContext());
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageBitmap(bitmap);
        // Full width with wrapped height, so FIT_CENTER keeps the bitmap's aspect ratio across the
        // container's width.
        FrameLayout.LayoutParams mediaViewParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mediaViewParams.gravity = Gravity.CENTER;
        mediaLayout.addView(iv, mediaViewParams);
    }

    @Override
    public boolean setShowLayoutParams() {
        Size displaySize = DeviceUtil.getDisplaySize(SDKManager.getInstance().getApplication());
        // Size and offset in pixels come from the ad parameters as numeric strings; the msg branch
        // may rewrite them and stores them back.
        int width = Integer.parseInt(adParam.getValue("width"));
        int height = Integer.parseInt(adParam.getValue("height"));
        int x = Integer.parseInt(adParam.getValue("x"));

        int y = Integer.parseInt(adParam.getValue("y"));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        LogUtil.i(TAG, "showAd id=" + adParam.getId());
        try {
            // Lower-cased so the platform comparisons below are case-insensitive; a missing name
            // stays empty and matches no platform branch.
            String platformName = "";
            if (!TextUtils.isEmpty(adParam.getPlatformName())) {
                platformName = adParam.getPlatformName().toLowerCase();
            }
            switch (msgType) {
                case "plaque": {
                    int padding = DipUtils.dip2px(getContext(), 10);
                    // A plaque fills the screen behind a semi-transparent dark backdrop, with the
                    // dialog centred by the gravity set in createView.
                    params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    setBackgroundColor(Color.parseColor("#80000000"));
                    if (TextUtils.equals(platformName, "kuaishou")) {
                        int displayWidth = displaySize.getWidth();
                        ViewGroup.LayoutParams layoutParams = adLayout.getLayoutParams();
                        // For this platform the dialog becomes a square whose side is the display
                        // width, e.g. 1080x1080 on a 1080-pixel-wide screen.
                        layoutParams.height = layoutParams.width = displayWidth;
                        adLayout.setLayoutParams(layoutParams);
                    }
                    if (TextUtils.equals(platformName, "headline") || TextUtils.equals(platformName, "gdt") || TextUtils.equals(platformName, "dnwx")) {
                        adLayout.setPadding(padding, padding, padding, padding);
                        adLayout.setBackgroundResource(R.drawable.plaque_bg9);
                        // Landscape shows the second close button; any other orientation shows the
                        // separator line and the first close button.
                        if (ConfigVigame.getInstance().getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                            closeView2.setVisibility(View.VISIBLE);
                        } else {
                            dialogView.findViewById(R.id.img_line).setVisibility(View.VISIBLE);
                            closeView1.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                }
                case "banner": {
                    // Replaces the generic params so the banner spans the width and is centred.
                    params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    break;
                }
                default:
                    msgType = "msg";
                    // If the box overruns the bottom edge but starts on screen, the width is
                    // shrunk to the room left below y and the box is re-centred horizontally;
                    // height is left as given. Example on 1080x1920: y=1500, height=600 gives 2100
                    // > 1920, so width = 420 and x = (1080-420)/2 = 330.
                    if (y + height > displaySize.getHeight() && y <= displaySize.getHeight()) {
                        width = displaySize.getHeight() - y;
                        x = (displaySize.getWidth() - width) / 2;
                    } else if (y > displaySize.getHeight()) {
                        adParam.openFail("-19", "y\u503c\u5927\u4e8e\u5c4f\u5e55\u9ad8", "", "");
                        return false;
                    }
                    params.width = width;
                    params.height = height;
                    params.topMargin = y;
                    params.leftMargin = x;
                    if (TextUtils.equals(platformName, "kuaishou")) {
                        FrameLayout.LayoutParams dialogParam = (FrameLayout.LayoutParams) dialogView.getLayoutParams();
                        // For this platform the height follows the width at 90%, on both the
                        // dialog and this view; e.g. width 420 gives 378.
                        dialogParam.height = (int) (width * 0.9);
                        params.height = (int) (width * 0.9);
                        dialogView.setLayoutParams(dialogParam);
                    }
                    // The adjusted geometry is written back into the ad parameters so later
                    // readers see the values actually used.
                    adParam.setValue("width", width + "");
                    adParam.setValue("height", height + "");
                    adParam.setValue("x", x + "");
                    adParam.setValue("y", y + "");

                    if (TextUtils.equals(platformName, "headline") || TextUtils.equals(platformName, "gdt")) {
                        int padding = DipUtils.dip2px(getContext(), 5);
                        adLayout.setPadding(padding, padding, padding, padding);
                        adLayout.setBackgroundResource(R.drawable.plaque_bg9);
                        closeView2.setVisibility(View.VISIBLE);
                    }
                    // Makes the media container fill the dialog's width.
                    ViewGroup.LayoutParams lp = mediaLayout.getLayoutParams();
                    lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    mediaLayout.setLayoutParams(lp);
            }
            setLayoutParams(params);
        } catch (Exception e) {
            adParam.openFail("-19", "add view failed", "", "");
            LogUtil.e(TAG, "showAd id=" + adParam.getId() + " error", e);
            return false;
        }
        return true;
    }

}
