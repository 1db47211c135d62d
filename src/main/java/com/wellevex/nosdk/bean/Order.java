/*
 * Mutable holder for one purchase order: account, goods, channel product and order details, pay
 * channel, and price with its currency code. Every field has a plain getter and setter with no
 * validation. Identity rests on orderId alone: equals and hashCode use only that field, so orders
 * can serve as keys in hash maps and sets. toString prints every field for logging.
 */
package com.wellevex.nosdk.bean;

/**
 * 订单对象
 */
public class Order {
    /**
     * The only field used by equals and hashCode.
     */
    private String orderId; // 订单ID
    private String accountId; // 账号ID
    private int orderState; // 订单状态
    private String gameExtInfo; // 游戏扩展信息
    /**
     * gameGoodsId and price are longs, gameGoodsCount is an int; none of the setters checks ranges
     * or signs.
     */
    private long gameGoodsId; // 商品ID
    private int gameGoodsCount; // 商品数量
    private String channelProductId; // 渠道商品ID
    private String channelOrderInfo; // 渠道订单信息
    private String channelOrderId; // 渠道订单ID
    private int payChannelId; // 支付渠道ID
    private String payChannel; // 支付渠道名
    private long price; // 订单价格
    private String priceCurrencyCode;  // 订单价格货币代码

    public String getOrderId() {
        return orderId;
    }

    /**
     * hashCode depends on this value, so changing it while the order sits in a HashSet or HashMap
     * key leaves it in the wrong bucket and lookups miss it.
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public int getOrderState() {
        return orderState;
    }

    public void setOrderState(int orderState) {
        this.orderState = orderState;
    }

    public String getGameExtInfo() {
        return gameExtInfo;
    }

    public void setGameExtInfo(String gameExtInfo) {
        this.gameExtInfo = gameExtInfo;
    }

    public long getGameGoodsId() {
        return gameGoodsId;
    }

    public void setGameGoodsId(long gameGoodsId) {
        this.gameGoodsId = gameGoodsId;
    }

    public int getGameGoodsCount() {
        return gameGoodsCount;
    }

    public void setGameGoodsCount(int gameGoodsCount) {
        this.gameGoodsCount = gameGoodsCount;
    }

    public String getChannelProductId() {
        return channelProductId;
    }

    public void setChannelProductId(String channelProductId) {
        this.channelProductId = channelProductId;
    }

    public String getChannelOrderInfo() {
        return channelOrderInfo;
    }

    public void setChannelOrderInfo(String channelOrderInfo) {
        this.channelOrderInfo = channelOrderInfo;
    }

    public String getChannelOrderId() {
        return channelOrderId;
    }

    public void setChannelOrderId(String channelOrderId) {
        this.channelOrderId = channelOrderId;
    }

    public int getPayChannelId() {
        return payChannelId;
    }

    public void setPayChannelId(int payChannelId) {
        this.payChannelId = payChannelId;
    }

    public String getPayChannel() {
        return payChannel;
    }

    public void setPayChannel(String payChannel) {
        this.payChannel = payChannel;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    /**
     * Two Orders with the same orderId are equal even if their states, prices or channels differ.
     * This order's orderId must be set before it is compared with another Order, because
     * orderId.equals is called on it.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof Order) {
            Order otherOrder = (Order)other;
            return orderId.equals(otherOrder.orderId);
        }
        // For anything that is not an Order, including null, Object identity applies, so the
        // result is false.
        return super.equals(other);
    }

    /**
     * Follows equals: orders with the same orderId hash alike.
     */
    @Override
    public int hashCode() {
        // An order whose orderId is null hashes to 0.
        return orderId != null ? orderId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Order{" +
                "orderID='" + orderId + '\'' +
                ", accountID='" + accountId + '\'' +
                ", orderState=" + orderState +
                ", gameExtInfo='" + gameExtInfo + '\'' +
                ", gameGoodsID=" + gameGoodsId +
                ", gameGoodsCount=" + gameGoodsCount +
                ", channelProductID='" + channelProductId + '\'' +
                ", channelOrderInfo='" + channelOrderInfo + '\'' +
                ", channelOrderID='" + channelOrderId + '\'' +
                ", payChannelId=" + payChannelId +
                ", payChannel='" + payChannel + '\'' +
                ", price=" + price +
                ", priceCurrencyCode='" + priceCurrencyCode + '\'' +
                '}';
    }
}
