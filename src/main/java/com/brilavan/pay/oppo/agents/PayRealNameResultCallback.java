/*
 * Calls pay again with the handler's agent, activity and params only when isFcm is true; isSuc and
 * state are not read.
 */
package com.brilavan.pay.oppo.agents;

public class PayRealNameResultCallback implements OppoLoginCallback {
    private final PayRealNameHandler handler;
    public PayRealNameResultCallback(PayRealNameHandler handler){
        this.handler = handler;
    }

    @Override
    public void onResult(boolean isSuc, int state, boolean isFcm) {
        if (isFcm) {
            this.handler.agent.pay(this.handler.activity, this.handler.params);
        }
    }
}
