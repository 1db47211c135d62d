/*
 * Defines the storage operations for orders: writes that return true on success, and lookups by
 * account and state, by channel order id, or by account, product and state.
 */
package com.wellevex.nosdk.order.db;

import com.wellevex.nosdk.bean.Order;

import java.util.List;

public interface OrderDao {
    boolean insert(Order order);

    boolean update(Order order);

    boolean delete(Order order);

    List<Order> findOrdersByAccountAndState(String accountId, int state);

    Order findByChannelOrderId(String channelOrderId);

    Order findOrder(String accountId, String channelProductId, int state);
}
