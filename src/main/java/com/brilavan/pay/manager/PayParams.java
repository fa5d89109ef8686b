package com.brilavan.pay.manager;

import java.util.UUID;

/**
 * One payment request and its outcome: the pay point (id, price in cents, description), the
 * attempt number, the agent that handles it, and the result with its reason once finished.
 */
public class PayParams {
    /** Result before the agent has finished the payment. */
    public static final int RESULT_NONE = -1;

    private int payId;
    /**
     * Price in cents, e.g. 600 is 6.00.
     */
    private int payPrice;
    private String payDesc;
    /**
     * Starts at 1 for the first attempt.
     */
    private int payTimes = 1;
    private BasePayAgent payAgent;
    /**
     * Stays RESULT_NONE until the agent sets the outcome.
     */
    private int payResult = RESULT_NONE;
    private String userdata;
    /**
     * Each instance gets its own 32-character hex id, a 36-character UUID minus its 4 dashes;
     * setTradeId replaces it.
     */
    private String tradeId = UUID.randomUUID().toString().replace("-", "");
    private String reason;
    private String reasonCode;

    public int getPayId() { return payId; }
    public void setPayId(int payId) { this.payId = payId; }
    public int getPayPrice() { return payPrice; }
    public void setPayPrice(int payPrice) { this.payPrice = payPrice; }
    public String getPayDesc() { return payDesc; }
    public void setPayDesc(String payDesc) { this.payDesc = payDesc; }
    public int getPayTimes() { return payTimes; }
    public void setPayTimes(int payTimes) { this.payTimes = payTimes; }
    public BasePayAgent getPayAgent() { return payAgent; }
    public void setPayAgent(BasePayAgent payAgent) { this.payAgent = payAgent; }
    public int getPayResult() { return payResult; }
    public void setPayResult(int payResult) { this.payResult = payResult; }
    public String getUserdata() { return userdata; }
    public String getTradeId() { return tradeId; }
    public void setTradeId(String tradeId) { this.tradeId = tradeId; }
    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
    public void setReasonCode(String reasonCode) { this.reasonCode = reasonCode; }
}
