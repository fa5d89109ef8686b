package com.brilavan.ad.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A rounded call-to-action button with a ring spreading out from it while it is on screen. */
public class DYButtonView extends FrameLayout {
    private final View ripplesView;
    private final TextView buttonView;
    private final GradientDrawable buttonBg = new GradientDrawable();
    private final GradientDrawable ripplesBg = new GradientDrawable();
    private AnimatorSet ripples;

    public DYButtonView(Context context) {
        this(context, null);
    }

    public DYButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both layers use 24dp corners so the ring follows the button's outline.
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        // Ring stroke in px; at density 3, 2dp gives 6px.
        int ring = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        ripplesBg.setCornerRadius(radius);
        // The 80 alpha byte makes the ring about half transparent.
        ripplesBg.setStroke(ring, Color.parseColor("#800099FF"));
        ripplesView = new View(context);
        ripplesView.setBackground(ripplesBg);
        // Added first so it is drawn behind the button.
        addView(ripplesView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        buttonBg.setCornerRadius(radius);
        buttonBg.setColor(Color.parseColor("#0099FF"));
        buttonView = new TextView(context);
        buttonView.setBackground(buttonBg);
        buttonView.setGravity(Gravity.CENTER);
        buttonView.setTextColor(Color.WHITE);
        buttonView.setTextSize(16);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The button is inset by two ring widths on each side (12px at density 3), so the resting
        // ring sits outside it.
        lp.setMargins(ring * 2, ring * 2, ring * 2, ring * 2);
        addView(buttonView, lp);
    }

    public TextView getButtonView() {
        return buttonView;
    }

    public void setButtonColor(int color) {
        buttonBg.setColor(color);
        buttonView.invalidate();
    }

    public void setRipplesColor(int color) {
        // Recomputes the same 2dp width, because setStroke takes the width together with the
        // color.
        int ring = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        ripplesBg.setStroke(ring, color);
        ripplesView.invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Scales only the ring: 15% wider, 30% taller, while it fades out.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(ripplesView, "scaleX", 1f, 1.15f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(ripplesView, "scaleY", 1f, 1.3f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(ripplesView, "alpha", 1f, 0f);
        // Repeat is set on each animator because AnimatorSet has no repeat count of its own.
        for (ObjectAnimator a : new ObjectAnimator[]{scaleX, scaleY, alpha}) {
            a.setRepeatCount(ValueAnimator.INFINITE);
        }
        // A new set is made on every attach; detach cancels the old one, so reattaching never
        // stacks pulses.
        ripples = new AnimatorSet();
        // 1200 ms per pulse, applied to all three animators.
        ripples.setDuration(1200);
        ripples.playTogether(scaleX, scaleY, alpha);
        ripples.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled here because the repeats are infinite and would otherwise keep running off
        // screen.
        if (ripples != null) {
            ripples.cancel();
            ripples = null;
        }
        super.onDetachedFromWindow();
    }
}
