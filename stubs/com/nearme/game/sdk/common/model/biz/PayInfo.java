// Stand-in for the game-center SDK's payment order (com.nearme.game.sdk.common.model.biz.PayInfo).
package com.nearme.game.sdk.common.model.biz;

public class PayInfo {
    private final String order;
    private final String attach;
    private String productName;
    private String callbackUrl;

    /** The amount, description and SMS-channel choice are the real store's concern; nothing here reads them. */
    public PayInfo(String order, String attach, int amount) {
        this.order = order;
        this.attach = attach;
    }

    public void setProductDesc(String productDesc) { }
    public void setProductName(String productName) { this.productName = productName; }
    public void setShowCpSmsChannel(boolean show) { }
    public void setCallbackUrl(String callbackUrl) { this.callbackUrl = callbackUrl; }

    public String getOrder() { return order; }
    public String getAttach() { return attach; }
    public String getProductName() { return productName; }
    public String getCallbackUrl() { return callbackUrl; }
}
