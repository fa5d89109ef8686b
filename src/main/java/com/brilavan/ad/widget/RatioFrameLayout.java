package com.brilavan.ad.widget;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A FrameLayout keeping width / height = ratio (in portrait the height follows; 0: no ratio). */
public class RatioFrameLayout extends FrameLayout {
    /**
     * 0 or less turns the ratio off and measures normally.
     */
    private float ratio;
    /**
     * Compared only with SCREEN_ORIENTATION_PORTRAIT; any other value, including 0, measures from
     * the height.
     */
    private int screenOrientation;

    public RatioFrameLayout(Context context) {
        super(context);
    }

    public RatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        requestLayout();
    }

    public float getRatio() {
        return ratio;
    }

    public void setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (ratio > 0) {
            if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                // An UNSPECIFIED spec has size 0 here, which gives 0 for both sides.
                int width = MeasureSpec.getSize(widthMeasureSpec);
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                // Height = width / ratio; for example, 1080 / 1.78 truncates to 606.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width / ratio), MeasureSpec.EXACTLY);
            } else {
                int height = MeasureSpec.getSize(heightMeasureSpec);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                // Width = height * ratio; for example, 1080 * 1.78 truncates to 1922.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (height * ratio), MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
