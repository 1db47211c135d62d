/*
 * Carries the goods id, count and extra info for a payment request. Instances come only from
 * Builder, because the constructor is private, and build() copies the builder's values in one
 * step.
 */
package com.wellevex.nosdk.bean;

import android.text.TextUtils;

public class PaymentParams {

    private long goodsId;
    private int goodsCount;
    private String extInfo;

    private PaymentParams() {
    }

    public long getGoodsId() {
        return goodsId;
    }

    public int getGoodsCount() {
        return goodsCount;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        long goodsId;
        int goodsCount;
        String extInfo;

        public Builder() {
            // A builder that never calls setGoodsCount produces a count of 1; goodsId stays 0
            // unless set.
            goodsCount = 1;
        }

        public Builder setGoodsId(long goodsId) {
            this.goodsId = goodsId;
            return this;
        }

        public Builder setGoodsId(int goodsId) {
            this.goodsId = goodsId;
            return this;
        }

        public Builder setGoodsId(String goodsId) {
            // Throws NumberFormatException for text that is not a whole number, for example "12a".
            this.goodsId = Long.parseLong(goodsId);
            return this;
        }

        public Builder setGoodsCount(int goodsCount) {
            this.goodsCount = goodsCount;
            return this;
        }

        public Builder setExtInfo(String extInfo) {
            this.extInfo = extInfo;
            return this;
        }

        public PaymentParams build() {
            PaymentParams params = new PaymentParams();
            // extInfo is the one required value: null or "" makes build() throw
            // IllegalStateException before any field is copied.
            if (TextUtils.isEmpty(this.extInfo)) {
                throw new IllegalStateException("PaymentParams extInfo count'n null!");
            }
            params.extInfo = this.extInfo;
            params.goodsCount = this.goodsCount;
            params.goodsId = this.goodsId;
            return params;
        }
    }
}
