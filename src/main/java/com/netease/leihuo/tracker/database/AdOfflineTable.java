/*
 * Defines the AdOffline table schema: an autoincrement id, file path, url, placement id, raw text
 * and creation time. The UNIQUE placementId constraint is what lets AdOfflineDao's
 * insert-or-replace keep one row per placement, and upgrades and dropTable leave the table
 * unchanged.
 */
package com.netease.leihuo.tracker.database;

import android.database.sqlite.SQLiteDatabase;

import com.netease.leihuo.tracker.sql.Table;

public final class AdOfflineTable implements Table {

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists AdOffline(" +
                "`id` INTEGER primary key AUTOINCREMENT," +
                "`filePath` TEXT," +
                "`url` TEXT," +
                "`placementId` TEXT," +
                "`raw` TEXT," +
                "`createTime` LONG" +
                ", UNIQUE (`placementId`)" +
                ")");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion) {
    }

    @Override
    public final void dropTable() {
        // do nothing
    }

    @Override
    public final String getTableName() {
        return "AdOffline";
    }
}
