/*
 * Opens the SQLite database that holds payment orders, creates its single order table, and hands
 * out one shared SqliteOrderDao bound to this helper.
 */
package com.wellevex.nosdk.order.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OrderDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "omni_sdk.db";
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_NAME = "order_table";
    private OrderDao orderDao;

    public OrderDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // order_id is the primary key, so inserting a second row with the same id fails and
        // SqliteOrderDao.insert returns false.
        sqLiteDatabase.execSQL("CREATE TABLE order_table (" +
                "order_id TEXT PRIMARY KEY UNIQUE," +
                "order_state INTEGER," +

                "account_id TEXT," +
                "game_ext_info TEXT," +

                "game_goods_id INTEGER," +
                "game_goods_count INTEGER," +

                "pay_channel_product_id TEXT," +
                "pay_channel_order_info TEXT," +
                "pay_channel_order_id TEXT," +
                "pay_channel_id INTEGER," +
                "pay_channel TEXT," +
                "price INTEGER," +
                "price_currency_code TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Raising DATABASE_VERSION runs this and discards every stored order, since the table is
        // dropped and recreated empty.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    public OrderDao getOrderDao() {
        // Created on first request and reused, so every caller of this helper shares the same DAO.
        if (orderDao == null) {
            orderDao = new SqliteOrderDao(this);
        }
        return orderDao;
    }
}
