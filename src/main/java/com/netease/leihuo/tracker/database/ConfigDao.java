/*
 * Keeps string settings as key-value rows in the Config table, reached through DatabaseManager's
 * shared data source. getValue returns null for an empty key, a missing data source or a missing
 * row, and getValueOrDefault turns that null into the caller's default.
 */
package com.netease.leihuo.tracker.database;

import com.netease.leihuo.tracker.sql.SQLiteDataSource;
import com.netease.leihuo.tracker.meta.Config;

public class ConfigDao {
    private static final String querySql = "select * from `Config` where `key`=?";

    private static final String insertSql = "insert or replace into `Config`(`key`,`value`)values(?,?)";

    public static String getValue(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        SQLiteDataSource helper = DatabaseManager.getInstance().helper;
        if (helper == null) {
            return null;
        }
        Config config = helper.queryOne(querySql, new String[]{ key }, Config.class);
        if (null == config) {
            return null;
        }
        return config.getValue();
    }

    /**
     * Empty keys and null values are dropped silently; because key is UNIQUE, insert-or-replace
     * overwrites any earlier value for the same key.
     */
    public static void putValue(String key, String value) {
        if (key.length() == 0) {
            return;
        }
        if (value == null) {
            return;
        }
        SQLiteDataSource helper = DatabaseManager.getInstance().helper;
        if (helper == null) {
            return;
        }
        helper.execute(insertSql, new Object[]{ key, value });
    }

    public static String getValueOrDefault(String key, String defaultValue) {
        String value = getValue(key);
        return value == null ? defaultValue : value;
    }
}
