package com.netease.leihuo.tracker.sql;

import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库表结构定义
 * 
 */
public interface Table {

    /**
     * 获取表名
     * 
     * @return 表名
     */
    String getTableName();

    /**
     * 创建表:创建该表的相关信息
     * 
     * @param db 数据库
     */
    void onCreate(SQLiteDatabase db);

    /**
     * 升级表
     * 
     * @param db 数据库
     * @param version 当前版本号
     */
    void onUpgrade(SQLiteDatabase db, int version);

    /**
     * 删除表
     */
    void dropTable();
}
