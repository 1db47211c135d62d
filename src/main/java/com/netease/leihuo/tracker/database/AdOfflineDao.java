/*
 * Stores and reads offline ad records in the AdOffline table, one whole row per save. Every method
 * first takes the shared SQLiteDataSource from the DatabaseManager singleton and does nothing, or
 * returns null, when it is not set. Writes use insert-or-replace, so with the table's UNIQUE
 * placementId a save for a placement already stored replaces its earlier row, while deletes go by
 * the row id.
 */
package com.netease.leihuo.tracker.database;

import com.netease.leihuo.tracker.sql.SQLiteDataSource;
import com.netease.leihuo.tracker.meta.AdOffline;

import java.util.List;

/**
 * Just save the entire object (single row record) each time
 */
public final class AdOfflineDao {
    private static final String insertSql = "insert or replace into `AdOffline`(`filePath`,`url`,`createTime`,`placementId`,`raw`)values(?,?,?,?,?)";

    private static final String queryByUrlSql = "select * from AdOffline where url=?";

    private static final String queryByPlacementIdSql = "select * from AdOffline where placementId=?";

    private static final String queryByFilePathSql = "select * from AdOffline where filePath=?";

    private static final String queryAllSql = "select * from AdOffline";

    private static final String deleteSql = "delete from AdOffline where id=? ";

    private static AdOffline findByFilePath(String filePath) {
        SQLiteDataSource helper = DatabaseManager.getInstance().helper;
        if (helper == null) {
            return null;
        }
        return helper.queryOne(queryByFilePathSql, new String[]{ filePath }, AdOffline.class);
    }

    private static AdOffline findByUrl(String url) {
        SQLiteDataSource helper = DatabaseManager.getInstance().helper;
        if (helper == null) {
            return null;
        }
        return helper.queryOne(queryByUrlSql, new String[]{ url }, AdOffline.class);
    }

    /**
     * At most one row can match, because placementId is UNIQUE in the table.
     */
    public static AdOffline findByPlacementId(String placementId) {
        SQLiteDataSource helper = DatabaseManager.getInstance().helper;
        if (helper == null) {
            return null;
        }
        return helper.queryOne(queryByPlacementIdSql, new String[]{ placementId }, AdOffline.class);
    }

    private static void insert(AdOffline ad) {
        SQLiteDataSource helper = DatabaseManager.getInstance().helper;
        if (helper == null) {
            return;
        }
        // Argument order must match the column list in insertSql: filePath, url, createTime,
        // placementId, raw; the id is left to AUTOINCREMENT.
        helper.execute(insertSql, new Object[]{ ad.getFilePath() , ad.getUrl(), ad.getCreateTime() ,ad.getPlacementId(), ad.getRaw() });
    }

    /**
     * Returns null rather than an empty list when no data source is set, so callers must handle
     * both a null and an empty result.
     */
    public static List<AdOffline> queryAll() {
        SQLiteDataSource helper = DatabaseManager.getInstance().helper;
        if (helper == null) {
            return null;
        }
        return helper.queryList(queryAllSql, new String[]{}, AdOffline.class);
    }

    public static void deleteOffline(AdOffline ad) {
        SQLiteDataSource helper = DatabaseManager.getInstance().helper;
        if (helper == null) {
            return;
        }
        if (ad == null) {
            return;
        }
        helper.execute(deleteSql, new Integer[]{ ad.getId() });
    }

}
