/*
 * Calls pay again with the handler's agent, activity and params only when isSuc is true; otherwise
 * nothing is reported.
 */
package com.brilavan.pay.oppo.agents;

public class PayLoginResultCallback implements OppoLoginCallback {
    private final PayLoginHandler handler;
    public PayLoginResultCallback(PayLoginHandler handler){
        this.handler = handler;
    }
    @Override
    public void onResult(boolean isSuc, int state, boolean isFcm) {
        if (isSuc) {
            this.handler.agent.pay(this.handler.activity, this.handler.params);
        }
    }
}
