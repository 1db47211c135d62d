/*
 * Fetches an image over HTTP on a small pool, decodes it to a Bitmap and sets it on the main
 * thread through ThreadUtils. load writes the URL into the tag before any work starts, and the
 * main-thread step compares it again, so only the latest request for a view can change its image.
 */
package com.wellevex.nosdk.identity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.wellevex.common.utils.LogUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image from a URL into an ImageView off the main thread. The view is tagged with its URL,
 * so a recycled row never shows the image of the row it held before.
 */
public class ImageLoader {
    /**
     * Two threads cap concurrent downloads, and further loads queue behind them.
     */
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2);

    public static void load(final ImageView imageView, final String url) {
        // The tag is set even for an empty or null URL. For example, a view tagged "a" and then
        // loaded with null has tag null, so the pending download of "a" fails the equals check and
        // is not shown.
        imageView.setTag(url);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        LOADER.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // 10000 ms applies to connecting and to each blocking read.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    InputStream in = connection.getInputStream();
                    // decodeStream returns null for data it cannot decode, and the null check
                    // below then skips the update.
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The tag is checked here and not before the download, because it can
                            // change while the download is running.
                            if (bitmap != null && url.equals(imageView.getTag())) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Failures are only logged, and the view keeps whatever image it already had.
                    LogUtils.e("image load failed: " + url + ", " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }
}
