/*
 * Loads a bitmap for a URL, first from a locally cached file and otherwise by downloading it over
 * HTTP, then shows it in an ImageView or returns it to the caller. On the async path,
 * doInBackground fetches and decodes, onProgressUpdate records the download percentage, and
 * onPostExecute sets the view and notifies the optional callback. Downloaded images are saved as
 * PNG in an "image" folder, named by the MD5 hex of the URL. The URL and file path are then
 * recorded in the ImageCache table.
 */
package com.netease.leihuo.tracker.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.netease.leihuo.tracker.ad.ImageCacheManager;
import com.netease.leihuo.tracker.database.DatabaseManager;
import com.netease.leihuo.tracker.sql.SQLiteDataSource;
import com.netease.leihuo.tracker.util.HexUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ImageLoadTask extends AsyncTask<Void, Integer, Bitmap> {
  private static final String TAG = "ImageLoadTask";
  private static final int CONNECT_TIMEOUT = 60000;
  private static final int READ_TIMEOUT = 60000;
  /**
   * Caps the total time of the read loop, separately from the per-read READ_TIMEOUT. It is checked
   * only after each chunk arrives, so a single blocked read is bounded by READ_TIMEOUT instead.
   */
  private static final int STALL_TIMEOUT = 180000;
  private static final int BUFFER_SIZE = 64 * 1024;
  private static final String IMAGE_DIR = "image";

  /**
   * A soft reference so a pending task does not keep the view alive. It stays null when the task
   * is built from the File constructor, and onPostExecute handles that.
   */
  private SoftReference<ImageView> imageViewRef;
  private String url;
  private ImageLoadCallback callback;
  private File cacheDir;
  /**
   * Last percentage computed from progress updates; reset to -1 before each download.
   */
  private int lastPercent = -1;

  public ImageLoadTask(ImageView imageView, String url) {
    this(imageView, url, null);
  }

  public ImageLoadTask(ImageView imageView, String url, ImageLoadCallback callback) {
    this.url = url;
    this.imageViewRef = new SoftReference<>(imageView);
    this.callback = callback;
    if (imageView != null) {
      cacheDir = cacheDirOf(imageView.getContext());
    }
  }

  /**
   * For use without a view, such as with loadBitmap: callback and view stay null, so the result
   * comes only from the return value.
   */
  public ImageLoadTask(File cacheDir, String url) {
    this.url = url;
    this.cacheDir = cacheDirOf(cacheDir);
  }

  /**
   * Integer percent: 500 of 2000 bytes gives 500*100/2000 = 25. An unknown length, where
   * getContentLength returns -1, gives 0.
   */
  private static int calculatePercent(int total, int finished) {
    return total > 0 ? finished * 100 / total : 0;
  }

  private static File cacheDirOf(Context context) {
    return context != null ? new File(context.getFilesDir(), IMAGE_DIR) : null;
  }

  private static File cacheDirOf(File filesDir) {
    return (filesDir != null ? new File(filesDir, IMAGE_DIR) : null);
  }

  /**
   * The hex MD5 of the URL bytes gives a stable file name per URL. If MD5 is unavailable a
   * time-based name is used, so the same URL gets a new file each time.
   */
  private static String hashKey(String toHash) {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      return new String(HexUtil.encodeHex(digest.digest(toHash.getBytes())));
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return IMAGE_DIR + System.currentTimeMillis();
  }

  @Override
  protected Bitmap doInBackground(Void... voids) {
    if (url == null || url.length() == 0) {
      return null;
    }
    // A cached path whose file fails to decode falls through to a fresh download.
    String localPath = ImageCacheManager.getLocalImagePath(url);
    if (localPath != null && localPath.length() != 0) {
      Bitmap bitmap = BitmapFactory.decodeFile(localPath);
      if (bitmap != null) {
        return bitmap;
      }
    }
    lastPercent = -1;
    URL u;
    HttpURLConnection connection = null;
    BufferedInputStream inputStream = null;
    ByteArrayOutputStream bytesOS = null;
    try {
      u = new URL(url);
      connection = (HttpURLConnection) u.openConnection();
      connection.setConnectTimeout(CONNECT_TIMEOUT);
      connection.setReadTimeout(READ_TIMEOUT);
      connection.connect();
      // Any status other than 200, including redirects, yields null without reading the body.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return null;
      }
      int contentSize = connection.getContentLength();
      long time = System.currentTimeMillis();
      inputStream = new BufferedInputStream(connection.getInputStream());
      byte[] data = new byte[BUFFER_SIZE];
      bytesOS = new ByteArrayOutputStream();
      int bytesRead;
      while ((bytesRead = inputStream.read(data)) > 0) {
        bytesOS.write(data, 0, bytesRead);
        // When the length is unknown (-1), readSize never matches it, so only elapsed time
        // decides.
        int readSize = bytesOS.size();
        // give up when the whole download takes too long
        if (readSize != contentSize && System.currentTimeMillis() - time > STALL_TIMEOUT) {
          throw new SocketTimeoutException("reach read timeout");
        }
        publishProgress(contentSize, readSize);
      }
      // The whole body is held in memory before decoding; a failed decode returns null and nothing
      // is cached.
      Bitmap bitmap = BitmapFactory.decodeByteArray(bytesOS.toByteArray(), 0, bytesOS.size(), new BitmapFactory.Options());
      if (bitmap != null) {
        saveBitmap(hashKey(url), bitmap);
      }
      return bitmap;
    } catch (Exception e) {
      // load image data failed
      return null;
    } finally {
      if (bytesOS != null) {
        try {
          bytesOS.close();
        } catch (IOException e) {
          // close byte stream failed
        }
      }
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          // close input stream failed
        }
      }
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Runs the fetch synchronously on the calling thread, so it must be called off the main thread.
   * onPostExecute does not run, so neither the view nor the callback is updated.
   */
  public Bitmap loadBitmap() {
    return doInBackground();
  }

  @Override
  protected void onPostExecute(Bitmap bitmap) {
    super.onPostExecute(bitmap);
    // Null stands for every failure in doInBackground, so the callback receives one generic
    // reason.
    if (bitmap == null) {
      if (callback != null) {
        callback.onLoadFailed("no bitmap to display");
      }
      return;
    }
    // The view may have been collected or cleared by release; the bitmap is then dropped and a
    // failure reported.
    ImageView imageView = imageViewRef == null ? null : imageViewRef.get();
    if (imageView != null) {
      imageView.setImageBitmap(bitmap);
      if (callback != null) {
        callback.onLoadSuccess();
      }
    } else {
      if (callback != null) {
        callback.onLoadFailed("image view is not exists");
      }
    }
  }

  @Override
  protected void onProgressUpdate(Integer... values) {
    super.onProgressUpdate(values);
    // Expects exactly the (contentSize, readSize) pair published by doInBackground.
    if (values != null && values.length == 2) {
      int total = values[0];
      int progress = values[1];
      lastPercent = calculatePercent(total, progress);
    }
  }

  private static BitmapFactory.Options newDecodeOptions() {
    return new BitmapFactory.Options();
  }

  private void saveBitmap(String nameKey, Bitmap bitmap) {
    if (bitmap == null || nameKey == null) {
      return;
    }
    BufferedOutputStream outputStream = null;
    try {
      File cacheDir = this.cacheDir;
      if (cacheDir != null) {
        if (!cacheDir.exists()) {
          cacheDir.mkdirs();
        }
        // An existing file of the same name is overwritten, so re-downloading a URL replaces its
        // cached image.
        File imageFile = new File(cacheDir.getAbsolutePath(), nameKey);
        if (!imageFile.exists()) {
          imageFile.createNewFile();
        }
        outputStream = new BufferedOutputStream(new FileOutputStream(imageFile));
        // PNG is lossless, so the quality argument has no effect; the file keeps the decoded
        // pixels but may be larger than the download.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        outputStream.flush();
        String url = this.url;
        String absolutePath = imageFile.getAbsolutePath();
        // remember the local copy of this url in the image cache table
        if (url != null && url.length() != 0 && absolutePath != null && absolutePath.length() != 0) {
          long updateTime = System.currentTimeMillis();
          if (url != null && url.length() != 0 && absolutePath != null) {
            // Without a database helper the file is still written, but no row is recorded.
            SQLiteDataSource dataSource = DatabaseManager.getInstance().helper;
            if (dataSource != null) {
              dataSource.execute("insert or replace into `ImageCache`(`url`,`path`,`updateTime`)values(?,?,?)",
                  new Object[]{url, absolutePath, updateTime});
            }
          }
        }
      }
    } catch (Exception e) {
      // save image failed
    } finally {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Drops the view reference and callback so the task holds neither; a later onPostExecute then
   * reports nothing.
   */
  public void release() {
    if (imageViewRef != null) {
      imageViewRef.clear();
    }
    this.callback = null;
  }

  public interface ImageLoadCallback {
    void onLoadSuccess();

    void onLoadFailed(String reason);
  }
}
