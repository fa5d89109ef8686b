package com.brilavan.ad.common;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Where an ad is shown: the content FrameLayout of the host activity; a banner goes at the bottom. */
public class ADContainer {
    private final Activity activity;

    public ADContainer(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Returns false and adds nothing when the activity, the view or the content view is missing.
     */
    public boolean addADView(View view, String type) {
        if (activity == null || view == null) {
            return false;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return false;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // FrameLayout params are kept as they are, even for a banner. Any other params are
        // replaced: a banner always becomes full width at the bottom centre; other views get their
        // width and height copied, or fill the parent when they have none.
        if (!(lp instanceof FrameLayout.LayoutParams)) {
            if ("banner".equals(type)) {
                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            } else if (lp == null) {
                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                lp = new FrameLayout.LayoutParams(lp);
            }
        }
        // A view may have only one parent; addView throws IllegalStateException otherwise.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        content.addView(view, lp);
        return true;
    }
}
