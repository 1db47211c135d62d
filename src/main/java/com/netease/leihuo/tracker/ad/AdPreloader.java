/*
 * Fetches ads for a placement, downloads their video material ahead of display, and records each
 * cached file in SQLite so the ad can be served offline later. loadAd builds device info and sends
 * the request on a single-thread request executor. The response is parsed, reported to AdTracker
 * and, for ad types 1 and 2, handed to a PreloadTask on a single-thread download executor. An
 * in-memory per-placement flag refuses a second preload while one is marked as running. AdOffline
 * rows (file path, url, placement, raw ad JSON, create time) are read back by getOfflineAd and
 * isPreloaded, and the cleanup methods delete the file before its row on a four-thread executor.
 */
package com.netease.leihuo.tracker.ad;

import android.content.Context;

import com.netease.leihuo.tracker.PreloadCallback;
import com.netease.leihuo.tracker.database.AdOfflineDao;
import com.netease.leihuo.tracker.database.DatabaseManager;
import com.netease.leihuo.tracker.image.PreloadTask;
import com.netease.leihuo.tracker.json.JsonUtil;
import com.netease.leihuo.tracker.meta.AdOffline;
import com.netease.leihuo.tracker.meta.DeviceInfo;
import com.netease.leihuo.tracker.ad2.AdTracker;
import com.netease.leihuo.tracker.net.HttpRequest;
import com.netease.leihuo.tracker.net.HttpResponse;
import com.netease.leihuo.tracker.request.GetAdRequest;
import com.netease.leihuo.tracker.sql.SQLiteDataSource;
import com.netease.leihuo.tracker.view.Ad;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AdPreloader {
    private static final String TAG = "PreloadService";
    /**
     * Age limit for cached ads: 3,600,000 ms is one hour, compared against each row's createTime
     * in removeExpiredAds.
     */
    private static final long EXPIRE_MS = 3600000;

    /**
     * Per-placement "preload running" flag, kept in a ConcurrentHashMap so it can be touched from
     * several threads; ConcurrentHashMap rejects null keys, which is why every access first
     * screens out null or empty placement ids.
     */
    private static final Map<String, Boolean> preloadState;
    /**
     * Each executor has equal core and maximum size over an unbounded queue, so extra tasks wait
     * in line instead of adding threads; with a single download thread, preloads run one at a time
     * in submission order.
     */
    private static final Executor downloadExecutor;
    private static final Executor requestExecutor;
    private static final Executor cleanupExecutor;



    /**
     * Looks up the cached file path by source URL. Returns null for an empty URL, an unavailable
     * database helper or no matching row, and does not check that the file still exists.
     */
    public static String getCachedFilePath(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        SQLiteDataSource dataSource = DatabaseManager.getInstance().helper;
        AdOffline offline;
        if (dataSource == null) {
            offline = null;
        } else {
            offline = dataSource.queryOne("select * from AdOffline where url=?", new String[]{url}, AdOffline.class);
        }
        if (offline == null) {
            return null;
        }
        return offline.getFilePath();
    }

    public static void clearAllOffline() {
        // The row list is read on the calling thread and only the deletions run on the cleanup
        // executor; nothing is queued when the table is empty.
        final List<AdOffline> offlines = AdOfflineDao.queryAll();
        if (offlines != null && !offlines.isEmpty()) {
            cleanupExecutor.execute(new Runnable() {
                @Override
                public final void run() {
                    for (AdOffline offline : offlines) {
                        if (offline != null) {
                            // Deleting the file before its row means a leftover row at worst
                            // points to a missing file, which getOfflineAd treats as not ready.
                            deleteFile(offline.getFilePath());
                            AdOfflineDao.deleteOffline(offline);
                        }
                    }
                }
            });
        }
    }

    public static void removeExpiredAds(final Context context) {
        cleanupExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                List<AdOffline> offlineList = AdOfflineDao.queryAll();
                if (offlineList != null && !offlineList.isEmpty()) {
                    for (AdOffline offline : offlineList) {

                        if (offline == null) {
                            continue;
                        }
                        // Strict comparison: a row created 3,700,000 ms ago is removed, while one
                        // created exactly 3,600,000 ms ago is kept until a later run.
                        boolean expired = System.currentTimeMillis() - offline.getCreateTime() > EXPIRE_MS;
                        if (expired) {
                            StringBuilder sb = new StringBuilder("video,");
                            sb.append("id:");
                            sb.append(offline.getId());
                            sb.append(",url:");
                            sb.append(offline.getUrl());

                            sb.append(",cachePath:");
                            sb.append(offline.getFilePath());
                            sb.append(" is expired,prepared to deleted");
                            // deleteOffline catches its own exceptions, so one failing row does
                            // not stop the loop over the rest.
                            deleteOffline(offline);
                        }
                    }
                    // After expiry removal, files in the cache directory with no remaining row are
                    // deleted; this sweep runs only when the table had at least one row.
                    cleanIllegalFiles(context);
                }
            }
        });
    }

    public static void loadAd(final Context context, final String placementId, final boolean isPreload, final PreloadCallback callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                // Device info is built on the request thread from the application context, using
                // the adult and GDPR settings current at that moment.
                DeviceInfo deviceInfo = EventParamBuilder.getDeviceInfo(context.getApplicationContext());
                GetAdRequest getAd = new GetAdRequest(placementId, deviceInfo, new HttpRequest.Callback() {
                    @Override
                    public void onComplete(String requestId, HttpResponse response) {
                        try {
                            Ad ad = AdService.parseAd(response);
                            AdTracker.getInstance().reportAdReceive(requestId, placementId, ad);
                            preloadVideo(context, requestId, placementId, ad, isPreload, callback);
                        } catch (Exception e) {
                            new StringBuilder("parse ad failed:").append(e.getMessage());
                            callback.callback(1);
                        }
                    }
                });
                getAd.send();
            }
        });
    }

    /**
     * Deletes each file directly inside dir whose absolute path has no AdOffline row with an equal
     * filePath. The match is exact string equality, so a row stored under a different form of the
     * same path does not protect the file. When the database helper is unavailable, every lookup
     * yields null and every file in the directory is deleted. Subdirectories also reach
     * File.delete, which only removes empty ones.
     */
    public static void removeIllegalAdFiles(File dir) {
        try {
            if (!dir.exists() || !dir.isDirectory()) {
                return;
            }

            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }

            for (File file : files) {
                if (file != null) {
                    String path = file.getAbsolutePath();

                    SQLiteDataSource dataSource = DatabaseManager.getInstance().helper;
                    AdOffline offline = dataSource == null ? null
                            : dataSource.queryOne("select * from AdOffline where filePath=?", new String[]{path},
                            AdOffline.class);

                    if (offline == null) {
                        new StringBuilder("remove illegal ad file ,path:").append(file.getAbsolutePath()).append(" is not useful");
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            new StringBuilder("remove illegal ad file failed,e:").append(e);
        }
    }

    /**
     * Records a cached ad file for a placement and stamps createTime with now, so the one-hour
     * expiry counts from this call; nothing is written when the database helper is unavailable.
     */
    public static void saveAdData(String placementId, String url, String adData, String filePath) {
        StringBuilder sb = new StringBuilder("save ad data placementId:");
        sb.append(placementId);
        sb.append(",url:");
        sb.append(url);
        sb.append(",filePath:").append(filePath);
        AdOffline adOffline = new AdOffline();
        adOffline.setCreateTime(System.currentTimeMillis());
        adOffline.setFilePath(filePath);
        adOffline.setUrl(url);
        adOffline.setPlacementId(placementId);
        adOffline.setRaw(adData);
        SQLiteDataSource dataSource = DatabaseManager.getInstance().helper;
        if (dataSource != null) {
            dataSource.execute("insert or replace into `AdOffline`(`filePath`,`url`,`createTime`,`placementId`,`raw`)values(?,?,?,?,?)",
                    new Object[]{adOffline.getFilePath(), adOffline.getUrl(), adOffline.getCreateTime(),
                            adOffline.getPlacementId(), adOffline.getRaw()});
        }
    }

    /**
     * Setting true makes preloadVideo refuse further preloads for the placement with code 2; only
     * a later call with false lets a new preload start.
     */
    public static void setPreloadState(String placementId, boolean isLoading) {
        if (placementId == null || placementId.length() == 0) {
            return;
        }
        preloadState.put(placementId, isLoading);
    }

    /**
     * Returns the placement's cached ad only when its file is readable and the stored JSON parses
     * to an Ad with a non-empty material URL and a non-zero ad id. Age is not checked here, so an
     * expired row still serves until removeExpiredAds runs.
     */
    public static Ad getOfflineAd(String placementId) {
        if (placementId == null || placementId.length() == 0) {
            return null;
        }
        AdOffline adOffline = AdOfflineDao.findByPlacementId(placementId);
        if (adOffline == null) {
            return null;
        }

        boolean isFileReady = isFileReady(adOffline);

        if (isFileReady) {
            Ad ad = JsonUtil.fromJson(adOffline.getRaw(), Ad.class);
            if (ad != null && ad.getMaterialUrl() != null && ad.getMaterialUrl().length() != 0 && ad.getAdId() != 0) {
                return ad;
            }
        }
        return null;
    }

    /**
     * Callback codes set here: 1 for a null ad or an ad type other than 1 or 2, and 2 when the
     * placement is already flagged as loading; otherwise the outcome is left to PreloadTask. For
     * example, an ad of type 3 gets 1 and nothing is downloaded.
     */
    private static void preloadVideo(Context context, String requestId, String placementId, Ad ad, boolean isPreload, PreloadCallback callback) {
        if (ad == null) {
            callback.callback(1);
            return;
        }

        int adType = ad.getAdType();
        if (adType != 1 && adType != 2) {
            new StringBuilder("ad is not video type,no necessary to preload,type:").append(ad.getAdType());
            callback.callback(1);
            return;
        }
        boolean isLoading = false;

        if (placementId != null && placementId.length() != 0) {
            Boolean state = preloadState.get(placementId);
            if (state != null) {
                isLoading = state.booleanValue();
            }
        }

        if (isLoading) {
            callback.callback(2);
            return;
        }
        // The flag is set before the task is queued, so a second response for the same placement
        // gets 2 while the first still waits for the single download thread.
        setPreloadState(placementId, true);
        // Runs on downloadExecutor rather than a default executor, which keeps preloads
        // serialized.
        new PreloadTask(context, requestId, placementId, ad, isPreload, callback).executeOnExecutor(downloadExecutor, new String[0]);
    }

    /**
     * Used by the expiry loop; it catches any exception from the file or row deletion so the
     * caller keeps going.
     */
    private static void deleteOffline(final AdOffline adOffline) {
        if (adOffline == null) {
            return;
        }
        try {
            new StringBuilder("delete local file:").append(adOffline.getFilePath());
            deleteFile(adOffline.getFilePath());
            new StringBuilder("delete db record ").append(adOffline.getId());
            AdOfflineDao.deleteOffline(adOffline);
        } catch (Exception e) {
            new StringBuilder("remove expired failed,").append(e.getMessage());
        }
    }

    private static File getCacheDir(Context context) {
        return PreloadTask.getCacheDir(context);
    }

    /**
     * A null filePath makes the File constructor throw NullPointerException, and the catch turns
     * that into false, as it does for any other failure.
     */
    private static boolean isFileReady(AdOffline adOffline) {
        if (adOffline == null) {
            return false;
        }
        String localPath = null;
        try {
            localPath = adOffline.getFilePath();
            File file = new File(localPath);
            return file.exists() && file.canRead();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unlike getOfflineAd, ad types other than 1 and 2 count as preloaded whenever a row with
     * parsable JSON exists, because preloadVideo never downloads a file for them. Types 1 and 2
     * need an existing, readable file. The placement id goes to the DAO without a null or empty
     * check.
     */
    public static boolean isPreloaded(String placementId) {
        AdOffline adOffline = AdOfflineDao.findByPlacementId(placementId);
        if (adOffline == null) {
            return false;
        }

        Ad ad = JsonUtil.fromJson(adOffline.getRaw(), Ad.class);
        if (ad == null) {
            return false;
        }

        int adType = ad.getAdType();
        boolean isPic = adType != 1 && adType != 2;
        if (isPic) {
            new StringBuilder("not video type,default setting loaded,type:").append(ad.getAdType());
            return true;
        }
        return isFileReady(adOffline);
    }

    private static void cleanIllegalFiles(Context context) {
        File dir = getCacheDir(context);
        removeIllegalAdFiles(dir);
    }

    /**
     * The row is looked up on the calling thread, and the method returns early when there is none;
     * the file and the row are removed later on the cleanup executor.
     */
    public static void deleteAd(String placementId) {
        final AdOffline offline = AdOfflineDao.findByPlacementId(placementId);
        if (offline == null) {
            return;
        }
        cleanupExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                deleteFile(offline.getFilePath());
                AdOfflineDao.deleteOffline(offline);
            }
        });
    }

    /**
     * Performs the same lookup that preloadVideo does inline: a missing entry or an empty id reads
     * as not loading.
     */
    private static boolean getPreloadState(String placementId) {
        boolean state = false;
        if (placementId == null || placementId.length() == 0) {
            return false;
        }
        Boolean storedState = preloadState.get(placementId);
        if (storedState != null) {
            state = storedState.booleanValue();
        }
        return state;
    }

    /**
     * A missing file is skipped, and the result of File.delete is not checked, so a failed delete
     * goes unreported.
     */
    private static void deleteFile(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return;
        }
        File file;
        try {
            file = new File(filePath);
            if (!file.exists()) {
                new StringBuilder("file:").append(filePath).append(" not exists");

                return;
            }
            file.delete();
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder("file deleted failed:");
            sb.append(filePath);
            sb.append(",").append(e.getMessage());
        }
    }

    static {
        preloadState = new ConcurrentHashMap();


        downloadExecutor = new ThreadPoolExecutor(1, 1,
                10000L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue());
        requestExecutor = new ThreadPoolExecutor(1, 1,
                10000L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue());
        cleanupExecutor = new ThreadPoolExecutor(4,
                4, 10000L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue());
    }
}
