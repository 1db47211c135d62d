/*
 * Gives callers an asynchronous, callback-based front over the order DAO. Each operation does its
 * database work off the main thread and posts a Result to the main thread through ThreadUtils.
 * Lookups check their arguments first and report a bad state or an empty id at once, on the
 * calling thread, without touching the database. Writes report success as a Boolean, and lookups
 * report the data they found.
 */
package com.wellevex.nosdk.order.db;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.wellevex.nosdk.bean.Order;
import com.wellevex.nosdk.identity.ThreadUtils;

import java.util.List;

public class OrderManager {

    private OrderDbHelper dbHelper;
    private OrderDao orderDao;

    public OrderManager(Context context) {
        dbHelper = new OrderDbHelper(context);
        orderDao = dbHelper.getOrderDao();
    }

    /**
     * The DAO is dropped together with the helper it depends on, so it is not used after the
     * database is closed. Work still queued then, or asked for later, answers false or null.
     */
    public void close() {
        if (dbHelper != null) {
            dbHelper.close();
        }
        if (orderDao != null) {
            orderDao = null;
        }
    }

    public void insert(final Order order, final Callback<Boolean> callback) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // The field is read once, so the null check and the insert use the same DAO even
                // if close() clears the field in between.
                final OrderDao dao = orderDao;
                final boolean inserted = dao != null && dao.insert(order);
                // With no callback the insert still runs; only the result is dropped.
                if (callback == null) return;

                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Result<Boolean> result = new Result<>();
                        result.data = inserted;
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    public void update(final Order order, final Callback<Boolean> callback) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                final OrderDao dao = orderDao;
                // false also comes back when no row has the order's order_id, because the DAO
                // counts the rows it changed.
                final boolean updated = dao != null && dao.update(order);
                if (callback == null) return;

                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Result<Boolean> result = new Result<>();
                        result.data = updated;
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    public void delete(final Order order, final Callback<Boolean> callback) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                final OrderDao dao = orderDao;
                // false covers both a closed manager and a missing row, and the callback cannot
                // tell the two apart.
                final boolean deleted = dao != null && dao.delete(order);
                if (callback == null) return;

                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Result<Boolean> result = new Result<>();
                        result.data = deleted;
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    public void findOrdersByAccountAndState(final String accountId, final int state,
                                            final Callback<List<Order>> callback) {
        // A lookup without a callback does nothing at all, unlike the writes above.
        if (callback == null) return;
        // Created on the calling thread and filled in by the worker before it is posted.
        final Result<List<Order>> result = new Result<>();

        // Only states 0 to 3 are accepted. A state of 4 or -1 reports an error synchronously on
        // the calling thread, which may not be the main thread.
        if (state < 0 || state > 3) {
            result.error = "state 不合法";
            callback.onResult(result);
            return;
        }

        runInBackground(new Runnable() {
            @Override
            public void run() {
                final OrderDao dao = orderDao;
                // data is null only when the manager is closed; a valid query with no match gives
                // an empty list.
                result.data = dao != null ? dao.findOrdersByAccountAndState(accountId, state) : null;

                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    public void findByChannelOrderId(final String channelOrderId,
                                     final Callback<Order> callback) {

        if (callback == null) return;

        // An empty or null id is reported at once, without a query.
        if (TextUtils.isEmpty(channelOrderId)) {
            Result<Order> result = new Result<>();
            result.error = "orderID为空";
            callback.onResult(result);
            return;
        }

        runInBackground(new Runnable() {
            @Override
            public void run() {
                final Result<Order> result = new Result<>();
                final OrderDao dao = orderDao;
                // null when no row has this channel order id or when the manager is closed.
                result.data = dao != null ? dao.findByChannelOrderId(channelOrderId) : null;
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    public void findOrder(final String accountId, final String channelProductId,
                          final int state,
                          final Callback<Order> callback) {

        if (callback == null) return;
        // Shared by both argument checks; the background path builds its own Result.
        Result<Order> result = new Result<>();

        // Only the product id is checked for emptiness; accountId is passed to the query as given.
        if (TextUtils.isEmpty(channelProductId)) {
            result.error = "channelProductID为空";
            callback.onResult(result);
            return;
        }

        // Uses the same 0 to 3 range as findOrdersByAccountAndState.
        if (state < 0 || state > 3) {
            result.error = "state 不合法";
            callback.onResult(result);
            return;
        }

        runInBackground(new Runnable() {
            @Override
            public void run() {
                final Result<Order> result = new Result<>();
                final OrderDao dao = orderDao;
                // Returns the first matching row only, or null.
                result.data = dao != null ? dao.findOrder(accountId, channelProductId, state) : null;
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    // Runs directly when already off the main thread, otherwise hands the work to a background thread.
    private void runInBackground(Runnable runnable) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runnable.run();
        } else {
            ThreadUtils.runInBackground(runnable);
        }
    }

    /**
     * An inner class, so each Result holds a reference to its OrderManager. error is set only by
     * the argument checks, and data stays null whenever error is set.
     */
    public class Result<T> {
        String error;
        T data;

        public T getData() {
            return data;
        }
    }

    public interface Callback<T> {
        void onResult(Result<T> result);
    }
}
