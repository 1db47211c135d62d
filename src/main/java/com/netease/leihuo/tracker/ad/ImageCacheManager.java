/*
 * Maps remote image URLs to local files through the ImageCache table. saveImage records or
 * replaces a URL's path with the current time as updateTime. getLocalImagePath returns the path
 * only while the file is readable. deleteExpired removes files and rows whose updateTime is at
 * least five days old.
 */
package com.netease.leihuo.tracker.ad;

import com.netease.leihuo.tracker.database.DatabaseManager;
import com.netease.leihuo.tracker.database.ImageCacheDao;
import com.netease.leihuo.tracker.meta.ImageCache;
import com.netease.leihuo.tracker.sql.SQLiteDataSource;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ImageCacheManager {
    /**
     * 432,000,000 ms is five days.
     */
    private static final long EXPIRE_MS = 432000000;


    
    /**
     * Returns null for an empty URL, a missing database helper, no row or an empty stored path. It
     * also returns null when the file no longer exists or cannot be read.
     */
    public static String getLocalImagePath(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        SQLiteDataSource dataSource = DatabaseManager.getInstance().helper;
        ImageCache imageCache;
        if (dataSource != null) {
            imageCache = dataSource.queryOne("select * from `ImageCache` where `url`=?", new String[]{url},
                    ImageCache.class);
        } else {
            imageCache = null;
        }
        if (imageCache == null || imageCache.getPath() == null || imageCache.getPath().length() == 0) {
            return null;
        }
        try {
            File localFile = new File(imageCache.getPath());
            if (localFile.exists() && localFile.canRead()) {
                return imageCache.getPath();
            }
        } catch (Exception e) {
            new StringBuilder("get local image file failed,").append(e);
        }
        return null;
    }

    private static void deleteExpired() {
        // Rows at or before this cutoff qualify: with now at 500,000,000 ms the cutoff is
        // 68,000,000, and a row updated exactly then is deleted. The cutoff is bound as a string
        // parameter.
        long expireTime = System.currentTimeMillis() - EXPIRE_MS;
        SQLiteDataSource dataSource = DatabaseManager.getInstance().helper;
        List<ImageCache> list;
        if (dataSource == null) {
            list = null;
        } else {
            list = dataSource.queryList("select * from `ImageCache` where `updateTime` <= ?",
                    new String[]{String.valueOf(expireTime)}, ImageCache.class);
        }
        if (list != null && !list.isEmpty()) {
            new StringBuilder("find expired image cache,size:").append(list.size());
            Set<Integer> ids = new HashSet();
            // Files are deleted one by one, then all collected row ids are removed in a single DAO
            // call; null rows are skipped and the Set drops duplicate ids.
            for (ImageCache imageCache : list) {
                if (imageCache != null) {
                    deleteFile(imageCache.getPath());
                    ids.add(imageCache.getId());
                }
            }
            ImageCacheDao.deleteByIds(ids);
        }
    }

    private static void saveImage(String url, String filePath) {
        if (url == null || url.length() == 0 || filePath == null || filePath.length() == 0) {
            StringBuilder sb = new StringBuilder("add image to file failed,url or path is illegal,");
            sb.append("url:");
            sb.append(url);
            sb.append(",").append("local path:");
            sb.append(filePath);
            return;
        }
        new StringBuilder("add image cache,url:").append(url).append(",local path:").append(filePath);

        // updateTime is reset on every save, so saving a URL again restarts its five-day expiry.
        long time = System.currentTimeMillis();
        if (url != null && url.length() != 0 && filePath != null) {
            SQLiteDataSource dataSource = DatabaseManager.getInstance().helper;
            if (dataSource != null) {
                dataSource.execute("insert or replace into `ImageCache`(`url`,`path`,`updateTime`)values(?,?,?)",
                        new Object[]{url, filePath, time});
            }
        }
    }

    /**
     * The result of File.delete is not checked, so a missing or undeletable file is passed over
     * without notice.
     */
    private static void deleteFile(String filePath) {
        if (filePath == null || filePath.length() == 0) {
            return;
        }
        try {
            File file = new File(filePath);
            file.delete();
        } catch (Exception e) {
            new StringBuilder("delete file failed,").append(filePath).append(",").append(e);
        }
    }
}
