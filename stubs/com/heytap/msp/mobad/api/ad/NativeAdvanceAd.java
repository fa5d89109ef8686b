// Stand-in for the mobile ad SDK (com.heytap.msp.mobad.api).
package com.heytap.msp.mobad.api.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.heytap.msp.mobad.api.listener.INativeAdvanceInteractListener;
import com.heytap.msp.mobad.api.listener.INativeAdvanceLoadListener;
import com.heytap.msp.mobad.api.listener.INativeAdvanceMediaListener;
import com.heytap.msp.mobad.api.params.INativeAdFile;
import com.heytap.msp.mobad.api.params.INativeAdvanceData;
import com.heytap.msp.mobad.api.params.MediaView;
import com.heytap.msp.mobad.api.params.NativeAdvanceContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A native advance ad: one image ad (PNG files in the cache) or video ad per load. */
public class NativeAdvanceAd extends AdStandIn {
    public static final int CREATIVE_IMAGE = 6;
    public static final int CREATIVE_VIDEO = 13;
    /** Set false by a test or example: the ads answered then come with no icon and no image. */
    public static boolean withPictures = true;
    /** Set true by a test or example: the ads answered then are video creatives. */
    public static boolean video = false;

    private final Context context;
    private final INativeAdvanceLoadListener listener;

    public NativeAdvanceAd(Context context, String posId, INativeAdvanceLoadListener listener) {
        super(posId);
        this.context = context;
        this.listener = listener;
    }

    public void loadAd() {
        post(fetchDelayMillis, new Runnable() {
            @Override
            public void run() {
                if (emptyPosId()) {
                    listener.onAdFailed(ERROR_EMPTY_POS_ID, MSG_EMPTY_POS_ID);
                    return;
                }
                List<INativeAdvanceData> list = new ArrayList<>();
                try {
                    list.add(!withPictures ? new AdvanceData(null, null)
                            : new AdvanceData(picture("icon", 96, 96, Color.rgb(0xf9, 0xa8, 0x25)),
                            picture("image", 640, 320, Color.rgb(0x28, 0x35, 0x93))));
                } catch (Exception e) {
                    listener.onAdFailed(ERROR_NOT_READY, "no creative: " + e.getMessage());
                    return;
                }
                listener.onAdSuccess(list);
            }
        });
    }

    public void destroyAd() {
        destroy();
    }

    private String picture(String name, int width, int height, int color) throws Exception {
        File file = new File(context.getCacheDir(), "standin_ad_" + name + ".png");
        if (!file.isFile()) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawColor(color);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return Uri.fromFile(file).toString();
    }

    private static INativeAdFile file(final String url) {
        return new INativeAdFile() {
            @Override
            public String getUrl() {
                return url;
            }
        };
    }

    private class AdvanceData implements INativeAdvanceData {
        private final String iconUrl;
        private final String imageUrl;
        private final int creativeType = video ? CREATIVE_VIDEO : CREATIVE_IMAGE;
        private INativeAdvanceInteractListener interactListener;

        AdvanceData(String iconUrl, String imageUrl) {
            this.iconUrl = iconUrl;
            this.imageUrl = imageUrl;
        }

        @Override
        public boolean isAdValid() {
            return !destroyed;
        }

        @Override
        public int getCreativeType() {
            return creativeType;
        }

        @Override
        public String getTitle() {
            return "Stand-in ad " + posId;
        }

        @Override
        public String getDesc() {
            return "A native ad of position " + posId;
        }

        @Override
        public String getClickBnText() {
            return "Open";
        }

        @Override
        public List<INativeAdFile> getIconFiles() {
            return Collections.singletonList(file(iconUrl));
        }

        @Override
        public List<INativeAdFile> getImgFiles() {
            return Collections.singletonList(file(imageUrl));
        }

        @Override
        public INativeAdFile getLogoFile() {
            return null;
        }

        @Override
        public void setInteractListener(INativeAdvanceInteractListener listener) {
            interactListener = listener;
        }

        @Override
        public void bindToView(Context context, NativeAdvanceContainer container, List<View> clickViews) {
            if (clickViews != null) {
                for (View view : clickViews) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!destroyed && interactListener != null) {
                                interactListener.onClick();
                            }
                        }
                    });
                }
            }
            post(0, new Runnable() {
                @Override
                public void run() {
                    if (interactListener != null) {
                        interactListener.onShow();
                    }
                }
            });
        }

        @Override
        public void bindMediaView(Context context, MediaView mediaView, final INativeAdvanceMediaListener listener) {
            mediaView.addView(creative(context, "Video of " + posId, Color.BLACK));
            post(0, new Runnable() {
                @Override
                public void run() {
                    listener.onVideoPlayStart();
                }
            });
        }
    }
}
