/*
 * Downloads an ad's material URL into a private cache folder on a background thread, records it
 * with AdPreloader, loads the end-page image and app icon, and reports timing. The constructor
 * fixes the target file and creates a PreloadTimeInfo, which download() and preloadImages() fill
 * in as each stage starts and ends. The collected times are enqueued through AdTracker when
 * tracking is enabled. doInBackground returns 0 on success and 1 when the ad or URL is missing, a
 * cached copy is skipped, or the transfer fails. onPostExecute then clears the request's preload
 * state and hands that code to the callback.
 */
package com.netease.leihuo.tracker.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.netease.leihuo.tracker.PreloadCallback;
import com.netease.leihuo.tracker.ad.AdPreloader;
import com.netease.leihuo.tracker.ad2.AdTracker;
import com.netease.leihuo.tracker.json.JsonUtil;
import com.netease.leihuo.tracker.meta.PreloadTimeInfo;
import com.netease.leihuo.tracker.util.HexUtil;
import com.netease.leihuo.tracker.view.Ad;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * URL资源加载任务
 * 
 */
public final class PreloadTask extends AsyncTask<Object, Long, Integer> {

	private static final String TAG = "LoadTask";

	/**
	 * 默认的缓存文件夹名称
	 * 
	 */
	private static final String DIR_NAME = "tracker";

	/**
	 * 连接超时的时间
	 */
	private static final int CONNECT_TIMEOUT_MS = 60 * 1000;

	/**
	 * 读取超时的时间
	 */
	private static final int READ_TIMEOUT_MS = 60 * 1000;

	/**
	 * 总共下载允许等待的时长
	 */
	private static final int STALL_TIMEOUT_MS = 180 * 1000;

	/**
	 * 缓存大小 64K
	 */
	private static final int BUFFER_SIZE = 64 * 1024;

	private PreloadCallback callback;

	/**
	 * Percent last computed in onProgressUpdate; -1 means no progress yet, and download() resets
	 * it to -1 before each transfer.
	 */
	private int lastPercent = -1;

	private File videoFile;

	private Ad ad;

	private String requestKey;

	private File cacheDir;

	private boolean useCache;

	private PreloadTimeInfo timeInfo;

	public PreloadTask(Context context, String requestId, String requestKey, Ad ad, boolean useCache,
			PreloadCallback callback) {
		this.callback = callback;
		this.ad = ad;
		this.requestKey = requestKey;
		this.cacheDir = getCacheDir(context);
		this.cacheDir.mkdirs();
		// The name mixes the URL with the current time before hashing, so each task writes a new
		// file even for a repeated URL; cacheDir is created first so the output stream can open
		// the file.
		this.videoFile = new File(cacheDir, buildFileName(this.ad.getMaterialUrl()));
		this.useCache = useCache;

		// 预下载时间统计
		timeInfo = new PreloadTimeInfo();
		timeInfo.setAd(ad);
		timeInfo.setRequestId(requestId);
	}

	/**
	 * Integer percentage of current over total, e.g. 50 of 200 bytes gives 25; a total of 0 or
	 * below, as when the server sends no length (-1), yields 0 instead of dividing by zero.
	 */
	private static int computePercent(long total, long current) {
		return total <= 0 ? 0 : (int) ((current * 100) / total);
	}

	public static File getCacheDir(Context context) {
		return new File(context.getFilesDir(), DIR_NAME);
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected final Integer doInBackground(Object... params) {
		return download();
	}

	private File buildVideoFile(File cacheDir) {
		cacheDir.mkdirs();
		return new File(cacheDir, buildFileName(ad.getMaterialUrl()));
	}

	/**
	 * Returns 0 only after the file is fully written and saved; each early exit and any exception
	 * return 1.
	 */
	private Integer download() {
		if (ad == null) {
			return 1;
		}
		String urlPath = ad.getMaterialUrl();
		// 错误的URL处理
		if (urlPath == null || urlPath.length() == 0 || videoFile == null) {
			return 1;
		}

		// 判断是否能进行预加载
		if (!useCache) {
			String path = AdPreloader.getCachedFilePath(urlPath);
			// No row yet for this URL gives a null path: nothing is cached then.
			File cachedFile = new File(path == null ? "" : path);
			if (cachedFile.exists() && cachedFile.canRead()) {
				return 1;
			}
		}

		BufferedInputStream input = null;
		BufferedOutputStream output = null;
		HttpURLConnection connection = null;
		try {
			lastPercent = -1;

			long t1 = System.currentTimeMillis();
			// 素材预加载开始时间
			timeInfo.setMaterialStartTime(t1);

			URL url = new URL(urlPath);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			connection.connect();

			// Any status other than 200 is thrown into the catch block so that the partial-file
			// cleanup and the anomaly report run.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new RuntimeException();
			}
			long totalSize = connection.getContentLength();
			long tDownloadBegin = System.currentTimeMillis();

			// 网络数据转化为文件
			input = new BufferedInputStream(connection.getInputStream());
			byte[] data = new byte[BUFFER_SIZE];
			output = new BufferedOutputStream(new FileOutputStream(videoFile));
			int count = 0;
			while ((count = input.read(data)) > 0) {
				output.write(data, 0, count);
				long downloadSize = videoFile.length();
				// The stall check runs only while the size on disk differs from the declared
				// length; with an unknown length (-1) it runs on every chunk, and it fails the
				// download once more than 180 seconds have passed since the body began.
				if (downloadSize != totalSize) {
					if (System.currentTimeMillis() - tDownloadBegin > STALL_TIMEOUT_MS) {
						throw new SocketTimeoutException("reach read timeout");
					}
				}
				publishProgress(totalSize, downloadSize);
			}
			// A failing final write counts as a failed download, not only the close below.
			output.flush();
			// A final report of total over total; with an unknown length this still computes 0
			// percent.
			publishProgress(totalSize, totalSize);

			// 素材预加载耗时
			long consumeTime = System.currentTimeMillis() - t1;
			timeInfo.setMaterialConsumeTime(consumeTime);
		} catch (Exception e) {
			e.printStackTrace();
			// 删除文件
			try {
				if (videoFile != null) {
					videoFile.delete();
				}
			} catch (Exception e2) {
			}
			// 素材预加载失败，耗时设置成-1
			timeInfo.setMaterialConsumeTime(-1);
			AdTracker.getInstance().reportAnomaly("preload_failed", e.getMessage());
			return 1;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

		// 记录缓存信息
		String adJson = JsonUtil.toJson(ad);
		AdPreloader.saveAdData(requestKey, urlPath, adJson, videoFile.getAbsolutePath());
		AdPreloader.removeIllegalAdFiles(cacheDir);

		// Image loading stays on the background thread and fills in the end-image and icon times
		// before the report below reads them.
		preloadImages();

		// 上报预加载耗时
		AdTracker tracker = AdTracker.getInstance();
		PreloadTimeInfo info = timeInfo;
		// Nothing is reported when tracking is disabled; in the map, a failed material, icon or
		// end-image stage shows -1 as its use time.
		if (tracker.enabled && info != null) {
			Ad preloadAd = info.getAd();
			if (preloadAd != null) {
				Map<String, Object> map = new HashMap<>();
				map.put("request_id", info.getRequestId());
				map.put("ad_app_id", preloadAd.getAdAppId());
				map.put("ad_id", preloadAd.getAdId());
				map.put("ad_creative_id", preloadAd.getAdCreativeId());
				map.put("material_start_time", info.getMaterialStartTime());
				map.put("material_use_time", info.getMaterialConsumeTime());
				map.put("icon_start_time", info.getIconStartTime());
				map.put("icon_use_time", info.getIconConsumeTime());
				map.put("end_img_start_time", info.getEndImageStartTime());
				map.put("end_img_use_time", info.getEndImageConsumeTime());
				tracker.reporter.enqueue("14", "cache_time", map, 0);
			}
		}
		return 0;
	}

	@Override
	protected final void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
		if (values == null || values.length != 2) {
			return;
		}
		long total = values[0];
		long current = values[1];
		// The value is only stored; no listener is notified of progress here.
		lastPercent = computePercent(total, current);
	}

	@Override
	protected final void onPostExecute(Integer result) {
		super.onPostExecute(result);
		// 设置预加载状态为false
		AdPreloader.setPreloadState(requestKey, false);
		if (callback != null && result != null) {
			callback.callback(result);
		}
	}

	/**
	 * Loads the end-page image first and then the app icon, each timed from its own start; a null
	 * bitmap records -1 as that stage's consume time.
	 */
	private void preloadImages() {
		// 结束页图片预加载开始时间
		long t1 = System.currentTimeMillis();
		timeInfo.setEndImageStartTime(t1);

		ImageLoadTask imageLoadTask = new ImageLoadTask(cacheDir, ad.getVideoEndImageUrl());
		Bitmap bitmap = imageLoadTask.loadBitmap();
		if (bitmap != null) {
			// 结束页图片耗时
			long endImageConsumeTime = System.currentTimeMillis() - t1;
			timeInfo.setEndImageConsumeTime(endImageConsumeTime);
		} else {
			// 结束页图片预加载失败标志
			timeInfo.setEndImageConsumeTime(-1);
		}

		// APP图标预加载开始时间
		t1 = System.currentTimeMillis();
		timeInfo.setIconStartTime(t1);

		imageLoadTask = new ImageLoadTask(cacheDir, ad.getAdAppIcon());
		bitmap = imageLoadTask.loadBitmap();
		if (bitmap != null) {
			// APP图标耗时
			long iconConsumeTime = System.currentTimeMillis() - t1;
			timeInfo.setIconConsumeTime(iconConsumeTime);
		} else {
			// APP图标预加载失败标志
			timeInfo.setIconConsumeTime(-1);
		}
	}

	private void deleteVideoFile() {
		try {
			if (videoFile != null) {
				videoFile.delete();
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * Hex MD5 of the URL plus the current millisecond; if MD5 is unavailable, falls back to
	 * "media" followed by the time.
	 */
	private static String buildFileName(String url) {
		String path = url + System.currentTimeMillis();
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest(path.getBytes());
			return new String(HexUtil.encodeHex(digest));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "media" + System.currentTimeMillis();
		}
	}

}
