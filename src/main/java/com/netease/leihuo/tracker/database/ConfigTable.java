/*
 * Defines the Config table: an autoincrement id plus text key and value, with key UNIQUE so each
 * key holds at most one row and a replacing insert overwrites it; upgrades change nothing.
 */
package com.netease.leihuo.tracker.database;

import android.database.sqlite.SQLiteDatabase;

import com.netease.leihuo.tracker.sql.Table;

public final class ConfigTable implements Table {

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists Config(" +
                "`id` INTEGER primary key AUTOINCREMENT," +
                "`key` TEXT," +
                "`value` TEXT" +
                ", UNIQUE (`key`)" +
                ")");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion) {
    }

    @Override
    public final void dropTable() {
    }

    @Override
    public final String getTableName() {
        return "Config";
    }
}
