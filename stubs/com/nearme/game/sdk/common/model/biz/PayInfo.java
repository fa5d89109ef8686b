// Stand-in for the game-center SDK's payment order (com.nearme.game.sdk.common.model.biz.PayInfo).
package com.nearme.game.sdk.common.model.biz;

public class PayInfo {
    private final String order;
    private final String attach;
    private final int amount;
    private String productDesc;
    private String productName;
    private boolean showCpSmsChannel = true;
    private String callbackUrl;

    public PayInfo(String order, String attach, int amount) {
        this.order = order;
        this.attach = attach;
        this.amount = amount;
    }

    public void setProductDesc(String productDesc) { this.productDesc = productDesc; }
    public void setProductName(String productName) { this.productName = productName; }
    public void setShowCpSmsChannel(boolean show) { this.showCpSmsChannel = show; }
    public void setCallbackUrl(String callbackUrl) { this.callbackUrl = callbackUrl; }

    public String getOrder() { return order; }
    public String getAttach() { return attach; }
    public int getAmount() { return amount; }
    public String getProductDesc() { return productDesc; }
    public String getProductName() { return productName; }
    public boolean isShowCpSmsChannel() { return showCpSmsChannel; }
    public String getCallbackUrl() { return callbackUrl; }
}
