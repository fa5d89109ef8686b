/*
 * Builds a small fixed-size native ad tile. createView makes an outer frame, a media container and
 * an ad-flag strip, and hands their ids to a ViewBinder builder. Next, setImageViewParams or
 * setMediaViewParams fills the media container. setShowLayoutParams then reads x, y, width and
 * height from adParam, stacks media, ad flag, a GIF border and a close button in the frame, and
 * places the whole view by margins.
 */
package com.brilavan.ad.nat.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.appcleaner.applock.msg_style.R;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.ViewBinder;
import com.brilavan.ad.nat.base.BaseNativeView;
import com.brilavan.ad.widget.RatioFrameLayout;
import com.brilavan.core.common.ui.DipUtils;

import pl.droidsonroids.gif.GifImageView;

public class NativeIconView extends BaseNativeView {
    public static final String TAG = "NativeIconView";
    /**
     * Holds every child of the tile and is the one view put in the click list; it is attached in
     * createView but stays empty until setShowLayoutParams adds the children.
     */
    public FrameLayout layout;
    public RatioFrameLayout mMediaViewContainer;
    public LinearLayout logoView;


    public NativeIconView(@NonNull Context context, @NonNull NativeAdData data) {
        super(context, data);
    }

    @Override
    public void createView() {
        layout = new FrameLayout(getContext());
        //创建图片容器
        mMediaViewContainer = new RatioFrameLayout(getContext());
        //创建广告标识LOGO
        logoView = new LinearLayout(getContext());
        logoView.setOrientation(LinearLayout.HORIZONTAL);
        //设置id
        layout.setId(R.id.dialog_layout);
        mMediaViewContainer.setId(R.id.fl_mediaViewContainer);
        logoView.setId(R.id.logo_view);
        addView(layout);

        mClickViewlist.add(layout);

        builder =  new ViewBinder.Builder(layout)
                .mediaViewId(R.id.fl_mediaViewContainer)
                .adFlagViewId(R.id.logo_view);
    }

    /**
     * Fills the media container with the bitmap, scaled to fit inside without cropping and keeping
     * its aspect ratio.
     */
    @Override
    public void setImageViewParams(Bitmap bitmap) {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        mMediaViewContainer.addView(imageView,new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setMediaViewParams(View view) {
        mMediaViewContainer.addView(view,new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean setShowLayoutParams() {
        // parseInt throws NumberFormatException when any of these four values is missing or not a
        // whole number, so adParam must carry all four.
        int px = Integer.parseInt(adParam.getValue("x"));
        int py = Integer.parseInt(adParam.getValue("y"));
        int width = Integer.parseInt(adParam.getValue("width"));
        int height = Integer.parseInt(adParam.getValue("height"));
        // Converts dp to pixels: 2dp is the margin for the media box and the close button, and
        // 15dp is the side of the square close button.
        int marginValue = DipUtils.dip2px(getContext(),2);
        int layoutHeight = DipUtils.dip2px(getContext(),15);
        // A 5:6 box (width 100 gives height 120), centred with a 2dp margin.
        FrameLayout.LayoutParams layout_params = new FrameLayout.LayoutParams(width,6*width/5);
        layout_params.gravity = Gravity.CENTER;
        layout_params.setMargins(marginValue,marginValue,marginValue,marginValue);
        layout.addView(mMediaViewContainer, layout_params);


        // A FrameLayout draws later children on top, so the ad flag sits over the media's
        // bottom-right corner, the GIF border covers both, and the close button, added last, stays
        // above everything.
        FrameLayout.LayoutParams logo_params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        logo_params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        layout.addView(logoView, logo_params);
        setGGLogo(logoView);

        GifImageView gifImageView = new GifImageView(getContext());
        gifImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        gifImageView.setBackgroundResource(R.drawable.native_msg_gif_border);
        layout.addView(gifImageView,new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView closeView = new ImageView(getContext());
        closeView.setImageResource(R.drawable.native_close);
        FrameLayout.LayoutParams close_params = new FrameLayout.LayoutParams(layoutHeight, layoutHeight);
        close_params.gravity = Gravity.RIGHT | Gravity.TOP;
        close_params.setMargins(marginValue,marginValue,marginValue,marginValue);
        layout.addView(closeView,close_params);

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });

        // The tile itself takes the configured width and height and is placed by margins; for
        // example, x 20 and y 300 put its top-left corner 20px from the left and 300px from the
        // top of the parent frame.
        FrameLayout.LayoutParams layout_params1 = new FrameLayout.LayoutParams(width,height);
        layout_params1.topMargin = py;
        layout_params1.leftMargin = px;
        setLayoutParams(layout_params1);
        setBackgroundColor(Color.WHITE);
        return true;
    }

    @Override
    public String adType() {
        return "icon";
    }
}
