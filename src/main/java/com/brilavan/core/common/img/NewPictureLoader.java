package com.brilavan.core.common.img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Fetches and decodes pictures (URLs, file: URIs, paths) off the main thread; answers on it. */
public class NewPictureLoader {
    private static NewPictureLoader instance;

    public interface PictureBitmapListener {
        void onLoadSuccess(String url, Bitmap bitmap);

        void onLoadFail(String url, String errMsg);
    }

    /**
     * Two worker threads, so at most two fetches run at once; the rest wait in the queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Results are posted here so listeners always run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized NewPictureLoader getInstance() {
        if (instance == null) {
            instance = new NewPictureLoader();
        }
        return instance;
    }

    public void getPictureBitmap(Context context, String url, PictureBitmapListener listener) {
        getPictureBitmap(context, url, 0, listener);
    }

    /** The int is a loader option; callers pass 0, the plain fetch. */
    public void getPictureBitmap(Context context, final String url, int option, final PictureBitmapListener listener) {
        // Neither the context nor the option is read; every call queues the same fetch.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                String error = null;
                try {
                    bitmap = decode(url);
                    if (bitmap == null) {
                        error = "decode failed";
                    }
                } catch (Exception e) {
                    // A null exception message becomes the string "null".
                    error = String.valueOf(e.getMessage());
                }
                final Bitmap result = bitmap;
                final String errMsg = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null listener is allowed; the fetch still runs and its result is
                        // dropped.
                        if (listener == null) {
                            return;
                        }
                        if (result != null) {
                            listener.onLoadSuccess(url, result);
                        } else {
                            listener.onLoadFail(url, errMsg);
                        }
                    }
                });
            }
        });
    }

    public void downPictureBitmap(Context context, String url, PictureBitmapListener listener) {
        // The same as getPictureBitmap; nothing extra is stored.
        getPictureBitmap(context, url, 0, listener);
    }

    private static Bitmap decode(String url) throws Exception {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("empty url");
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 10 s each for connect and read; a timeout throws and reaches the listener as a
            // failure.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null for bytes that are not an image, which the caller
                // reports as "decode failed".
                return BitmapFactory.decodeStream(in);
            } finally {
                // try-with-resources closes the stream before this disconnect runs.
                connection.disconnect();
            }
        }
        String path = url.startsWith("file:") ? Uri.parse(url).getPath() : url;
        // A missing file or a directory fails here, with the path as the message.
        if (!new java.io.File(path).isFile()) {
            throw new java.io.FileNotFoundException(path);
        }
        return BitmapFactory.decodeFile(path);
    }
}
