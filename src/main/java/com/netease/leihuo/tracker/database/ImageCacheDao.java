/*
 * Maps image URLs to local file paths with an update time in the ImageCache table. save uses
 * insert-or-replace against the UNIQUE url, so saving a URL again replaces its path and time, and
 * findByUrl returns that single row. findOlderThan finds rows with updateTime at or before a
 * cutoff, and deleteByIds removes a set of ids in one statement, so the two can be paired to
 * expire entries. Every method works through DatabaseManager's shared data source and does
 * nothing, or returns null, when it is absent.
 */
package com.netease.leihuo.tracker.database;

import com.netease.leihuo.tracker.sql.SQLiteDataSource;
import com.netease.leihuo.tracker.meta.ImageCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ImageCacheDao {
    private static final String insertSql = "insert or replace into `ImageCache`(`url`,`path`,`updateTime`)values(?,?,?)";
    private static final String queryAllSql = "select * from `ImageCache`";
    private static final String queryByUrlSql = "select * from `ImageCache` where `url`=?";
    private static final String queryExpiredSql = "select * from `ImageCache` where `updateTime` <= ?";
    private static final String deleteSqlPrefix = "delete from `ImageCache` where ";

    private static ImageCache findByUrl(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        SQLiteDataSource helper = DatabaseManager.getInstance().helper;
        if (helper == null) {
            return null;
        }
        return helper.queryOne(queryByUrlSql, new String[]{ url }, ImageCache.class);
    }

    private static List<ImageCache> findOlderThan(long startMillis) {
        SQLiteDataSource helper = DatabaseManager.getInstance().helper;
        if (helper == null) {
            return null;
        }
        // The cutoff is inclusive: with startMillis 1000, rows stamped 1000 and 999 match and 1001
        // does not.
        return helper.queryList(queryExpiredSql, new String[]{ String.valueOf(startMillis), }, ImageCache.class);
    }

    private static List<ImageCache> queryAll() {
        SQLiteDataSource helper = DatabaseManager.getInstance().helper;
        if (helper == null) {
            return null;
        }
        return helper.queryList(queryAllSql, new String[]{}, ImageCache.class);
    }

    /**
     * Blank URLs and null paths are ignored, so no row is written without a key or a file.
     */
    private static void save(String url, String path, long updateTime) {
        if (url == null || url.length() == 0) {
            return;
        }
        if (path == null) {
            return;
        }
        SQLiteDataSource helper = DatabaseManager.getInstance().helper;
        if (helper == null) {
            return;
        }
        helper.execute(insertSql, new Object[]{ url, path, updateTime });
    }

    // --------------------------------------- DELETE ---------------------------------------

    public static void deleteByIds(Collection<Integer> ids) {
        SQLiteDataSource helper = DatabaseManager.getInstance().helper;
        if (helper == null) {
            return;
        }
        if (ids.isEmpty()) {
            return;
        }

        // build sql like: " id=?  or  id=?  or  id=? "
        StringBuilder builder = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (int id : ids) {
            args.add(id);
            builder.append(" id=? ");
            builder.append(" or ");
        }
        // Removes the final " or "; for example ids {3, 7} give "delete from `ImageCache` where
        // id=?  or  id=? ".
        builder.delete(builder.length() - 4, builder.length());
        String sql = deleteSqlPrefix.concat(String.valueOf(builder));

        helper.execute(sql, args.toArray());
    }
}
