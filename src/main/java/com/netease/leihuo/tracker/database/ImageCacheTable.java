/*
 * Defines the ImageCache table: an autoincrement id, text url and path, and a BIGINT updateTime,
 * with url UNIQUE so each URL has one row. Upgrading from version 1 runs onCreate, and its
 * if-not-exists clause leaves an existing table alone.
 */
package com.netease.leihuo.tracker.database;

import android.database.sqlite.SQLiteDatabase;

import com.netease.leihuo.tracker.sql.Table;

/**
 * 本地图片表
 */
public final class ImageCacheTable implements Table {

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists ImageCache(" +
                "`id` INTEGER primary key AUTOINCREMENT," +
                "`url` TEXT," +
                "`path` TEXT," +
                "`updateTime` BIGINT" +
                ", UNIQUE (`url`)" +
                ")");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion) {
        if (oldVersion == 1) {
            onCreate(db);
        }
    }

    @Override
    public final void dropTable() {
        // do nothing
    }

    @Override
    public final String getTableName() {
        return "ImageCache";
    }
}
