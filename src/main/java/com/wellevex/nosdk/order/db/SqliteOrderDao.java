/*
 * Stores orders in the SQLite table created by OrderDbHelper, with column names as the shared
 * contract. Writes turn an Order into ContentValues, and reads turn a Cursor row back into an
 * Order. Each call asks the helper for the database afresh. Writes report success from the row id
 * or the changed-row count, and lookups read every column and close the cursor before returning.
 */
package com.wellevex.nosdk.order.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wellevex.common.utils.LogUtils;
import com.wellevex.nosdk.bean.Order;

import java.util.ArrayList;
import java.util.List;

public class SqliteOrderDao implements OrderDao {

    private OrderDbHelper dbHelper;

    public SqliteOrderDao(OrderDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    private ContentValues toContentValues(Order order) {
        // Keys must match the column names in OrderDbHelper.onCreate; a key with no matching
        // column makes the write fail.
        ContentValues values = new ContentValues();
        values.put("order_id", order.getOrderId());
        values.put("order_state", order.getOrderState());
        values.put("account_id", order.getAccountId());
        values.put("game_ext_info", order.getGameExtInfo());

        values.put("game_goods_id", order.getGameGoodsId());
        values.put("game_goods_count", order.getGameGoodsCount());

        values.put("pay_channel", order.getPayChannel());
        values.put("pay_channel_id", order.getPayChannelId());
        values.put("pay_channel_product_id", order.getChannelProductId());
        values.put("pay_channel_order_info", order.getChannelOrderInfo());
        values.put("pay_channel_order_id", order.getChannelOrderId());

        values.put("price", order.getPrice());
        values.put("price_currency_code", order.getPriceCurrencyCode());
        return values;
    }

    private Order fromCursor(Cursor cursor) {
        Order order = new Order();
        // getColumnIndexOrThrow throws IllegalArgumentException for a column absent from the
        // cursor. The queries below pass null for the column list, so every column is present.
        order.setOrderId(cursor.getString(cursor.getColumnIndexOrThrow("order_id")));
        order.setAccountId(cursor.getString(cursor.getColumnIndexOrThrow("account_id")));
        order.setOrderState(cursor.getInt(cursor.getColumnIndexOrThrow("order_state")));
        order.setGameExtInfo(cursor.getString(cursor.getColumnIndexOrThrow("game_ext_info")));

        order.setGameGoodsId(cursor.getLong(cursor.getColumnIndexOrThrow("game_goods_id")));
        order.setGameGoodsCount(cursor.getInt(cursor.getColumnIndexOrThrow("game_goods_count")));

        order.setPayChannel(cursor.getString(cursor.getColumnIndexOrThrow("pay_channel")));
        order.setPayChannelId(cursor.getInt(cursor.getColumnIndexOrThrow("pay_channel_id")));
        order.setChannelProductId(cursor.getString(cursor.getColumnIndexOrThrow("pay_channel_product_id")));
        order.setChannelOrderInfo(cursor.getString(cursor.getColumnIndexOrThrow("pay_channel_order_info")));
        order.setChannelOrderId(cursor.getString(cursor.getColumnIndexOrThrow("pay_channel_order_id")));

        order.setPrice(cursor.getLong(cursor.getColumnIndexOrThrow("price")));
        order.setPriceCurrencyCode(cursor.getString(cursor.getColumnIndexOrThrow("price_currency_code")));
        return order;
    }

    @Override
    public boolean insert(Order order) {
        if (order == null) return false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = toContentValues(order);
        // insert reports an error as -1 instead of throwing, for example when the order_id already
        // exists under the primary key.
        long rows = db.insert(OrderDbHelper.TABLE_NAME, null, values);
        return rows != -1;
    }

    @Override
    public boolean update(Order order) {
        if (order == null) return false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = toContentValues(order);
        String where = "order_id = ?";
        // Matches on order_id and rewrites every column, so the key itself stays the same and all
        // other fields take the Order's current values.
        String[] whereArgs = {order.getOrderId()};
        int count = db.update(OrderDbHelper.TABLE_NAME, values, where, whereArgs);
        // 0 changed rows, which happens when no stored order has this id, returns false.
        return count != 0;
    }

    @Override
    public boolean delete(Order order) {
        if (order == null) return false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String where = "order_id = ?";
        String[] whereArgs = {order.getOrderId()};
        // Same rule as update: false when no row had this order_id.
        int rows = db.delete(OrderDbHelper.TABLE_NAME, where, whereArgs);
        return rows != 0;
    }

    @Override
    public Order findByChannelOrderId(String channelOrderId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selection = "pay_channel_order_id = ?";
        String[] whereArgs = {channelOrderId};
        // Passing null for the columns selects all of them, which fromCursor needs.
        Cursor cursor = db.query(OrderDbHelper.TABLE_NAME, null, selection, whereArgs, null, null, null);
        Order localOrder = null;
        // Only the first row is read. With no ORDER BY, SQLite decides which row comes first when
        // several share the channel order id.
        if (cursor.moveToNext()) {
            localOrder = fromCursor(cursor);
        }
        cursor.close();
        // Logs the result at error level whether or not an order was found.
        LogUtils.e("findOrderWithChannelOrderId = " + (localOrder == null ? "null" : localOrder.toString()));
        return localOrder;
    }

    @Override
    public Order findOrder(String accountId, String channelProductId, int state) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selection = "account_id = ? AND " +
                "pay_channel_product_id = ? AND " +
                "order_state = ?";
        // state is bound as text, and the INTEGER column affinity turns "2" back into 2 for the
        // comparison, so the match still works.
        String[] selectionArgs = {accountId, channelProductId, String.valueOf(state)};
        Cursor cursor = db.query(OrderDbHelper.TABLE_NAME, null, selection, selectionArgs, null, null, null);
        Order localOrder = null;
        if (cursor.moveToNext()) {
            localOrder = fromCursor(cursor);
        }
        cursor.close();
        LogUtils.e("findOrder = " + (localOrder == null ? "null" : localOrder.toString()));
        return localOrder;
    }

    @Override
    public List<Order> findOrdersByAccountAndState(String accountID, int state) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selection = "account_id = ? AND order_state = ?";
        String[] selectionArgs = {accountID, String.valueOf(state)};
        Cursor cursor = db.query(OrderDbHelper.TABLE_NAME, null, selection, selectionArgs, null, null, null);
        List<Order> orders = new ArrayList<>();
        // Collects every matching row; no match gives an empty list, never null.
        while (cursor.moveToNext()) {
            Order order = fromCursor(cursor);
            orders.add(order);
        }
        cursor.close();
        return orders;
    }
}
