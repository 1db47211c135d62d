/*
 * Holds the one process-wide DatabaseManager whose public helper field every DAO reads.
 * createHelper opens ux_tracker.db with the Event, Config, AdOffline and ImageCache table
 * definitions, and until helper is set each DAO finds it null and skips its work.
 */
package com.netease.leihuo.tracker.database;

import android.content.Context;

import com.netease.leihuo.tracker.sql.SQLiteDataSource;
import com.netease.leihuo.tracker.sql.Table;

/**
 * 管理器管理数据库
 */
public final class DatabaseManager {
    private static final int DB_VERSION = 2;
    /* sql */
    public SQLiteDataSource helper;
    private static DatabaseManager INSTANCE = new DatabaseManager();

    public static DatabaseManager getInstance() {
        return INSTANCE;
    }
    private void createHelper(Context context) {
        helper = new SQLiteDataSource(
                context,
                "ux_tracker.db",
                new Table[]{
                        new EventTable(),
                        new ConfigTable(),
                        new AdOfflineTable(),
                        new ImageCacheTable(),
                }
        );

    }

    private SQLiteDataSource getHelper() {
        return helper;
    }

    /**
     * Closes the database and releases a reference to it; nothing happens when no helper was
     * created.
     */
    private void close() {
        if (helper != null) {
            helper.database.close();
            helper.database.releaseReference();
        }
    }

}
