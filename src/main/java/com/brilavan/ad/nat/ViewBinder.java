package com.brilavan.ad.nat;

import android.view.View;

/** The root view a native ad is shown in, with the ids of its parts. */
public class ViewBinder {
    /**
     * Ids that the builder never set are 0.
     */
    public final View layoutView;
    public final int mediaViewId;
    public final int adFlagViewId;
    public final int iconImageId;
    public final int titleId;
    public final int descId;
    public final int callToActionId;

    /**
     * Copies the values, so later calls on the builder do not change a binder already built.
     */
    private ViewBinder(Builder builder) {
        layoutView = builder.layoutView;
        mediaViewId = builder.mediaViewId;
        adFlagViewId = builder.adFlagViewId;
        iconImageId = builder.iconImageId;
        titleId = builder.titleId;
        descId = builder.descId;
        callToActionId = builder.callToActionId;
    }

    /**
     * Returns the same view as layoutView.
     */
    public View getLoayView() {
        return layoutView;
    }

    /**
     * Only the layout view is required. Each id setter returns the builder for chaining and may be
     * skipped.
     */
    public static class Builder {
        private final View layoutView;
        private int mediaViewId;
        private int adFlagViewId;
        private int iconImageId;
        private int titleId;
        private int descId;
        private int callToActionId;

        public Builder(View layoutView) {
            this.layoutView = layoutView;
        }

        public Builder mediaViewId(int id) {
            mediaViewId = id;
            return this;
        }

        public Builder adFlagViewId(int id) {
            adFlagViewId = id;
            return this;
        }

        public Builder iconImageId(int id) {
            iconImageId = id;
            return this;
        }

        public Builder titleId(int id) {
            titleId = id;
            return this;
        }

        public Builder descId(int id) {
            descId = id;
            return this;
        }

        public Builder callToActionId(int id) {
            callToActionId = id;
            return this;
        }

        public ViewBinder build() {
            // Each call makes a new binder from the builder's current values.
            return new ViewBinder(this);
        }
    }
}
