/*
 * Defines the Event table schema used by EventDao: an autoincrement id, event id, name, JSON data,
 * device info, a BIGINT tWhen, text eventTime, integer type and guid. No column is unique, so
 * every insert adds a row, and upgrades change nothing.
 */
package com.netease.leihuo.tracker.database;

import android.database.sqlite.SQLiteDatabase;

import com.netease.leihuo.tracker.sql.Table;

public final class EventTable implements Table {

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists Event(" +
                "`id` INTEGER primary key AUTOINCREMENT," +
                "`eventId` TEXT," +
                "`eventName` TEXT," +
                "`eventData` TEXT," +
                "`deviceInfo` TEXT," +
                "`tWhen` BIGINT," +
                "`eventTime` TEXT," +
                "`type` INT," +
                "`guid` TEXT)");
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
        return "Event";
    }
}
