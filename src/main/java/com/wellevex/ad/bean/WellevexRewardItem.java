package com.wellevex.ad.bean;

/**
 * The reward a rewarded ad granted: type and amount from the ad's RewardItem.
 */
public class WellevexRewardItem {

    /**
     * 奖励类型
     */
    private String type;

    /**
     * 奖励数量
     */
    private int amount;

    public WellevexRewardItem(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return "WellevexRewardItem{" +
                "type='" + type + '\'' +
                ", amount=" + amount +
                '}';
    }
}
