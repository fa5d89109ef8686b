/*
 * Plain data holder for an order record. Every field is a public String, reachable directly or
 * through matching getters and setters, and toString prints all seven fields.
 */
package com.brilavan.pay.bean;

public class UnshippedOrder {
    public String orderId;
    /**
     * Stored as text; nothing here parses it into a time value.
     */
    public String expireTime;
    public String tradeState;
    public String payDesc;
    public String payId;
    /**
     * Stored as text as well, so any arithmetic on the price needs parsing by the caller.
     */
    public String payPrice;
    public String payType;

    public String getExpireTime() {
        return expireTime;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPayDesc() {
        return payDesc;
    }

    public String getPayId() {
        return payId;
    }

    public String getPayPrice() {
        return payPrice;
    }

    public String getPayType() {
        return payType;
    }

    public String getTradeState() {
        return tradeState;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPayDesc(String payDesc) {
        this.payDesc = payDesc;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    public void setPayPrice(String payPrice) {
        this.payPrice = payPrice;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public void setTradeState(String tradeState) {
        this.tradeState = tradeState;
    }

    @Override
    public String toString() {
        // Wraps each value in single quotes, so a null field prints as orderId='null' rather than
        // an empty value.
        return "UnshippedOrder{" +
                "orderId='" + orderId + '\'' +
                ", expireTime='" + expireTime + '\'' +
                ", tradeState='" + tradeState + '\'' +
                ", payDesc='" + payDesc + '\'' +
                ", payId='" + payId + '\'' +
                ", payPrice='" + payPrice + '\'' +
                ", payType='" + payType + '\'' +
                '}';
    }
}
