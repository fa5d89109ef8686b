/*
 * Continues an interrupted pay attempt after the real-name step. On failure it shows a toast and
 * reports result 1 through the agent's onPayFinish. On success it marks
 * OppoApplicationAgent.sRealName and starts login tracking. The PayRealNameResultCallback it
 * passes calls pay again with the stored agent, activity and params.
 */
package com.brilavan.pay.oppo.agents;

import android.app.Activity;
import android.widget.Toast;

import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.pay.manager.PayParams;

public class PayRealNameHandler implements IHandleProcess {
    public final OppoAgent agent;
    public final Activity activity;
    public final PayParams params;
    public PayRealNameHandler(OppoAgent agent, Activity activity, PayParams params){
        this.agent = agent;
        this.activity = activity;
        this.params = params;
    }
    @Override
    public void whenFaild() {
        Toast.makeText(this.activity, "支付需登录且完成实名认证", Toast.LENGTH_SHORT).show();
        this.params.setPayResult(1);
        this.agent.onPayFinish(this.params);
    }

    @Override
    public void whenSuccess() {
        LogUtil.d("pay-oppo", "pay check do realname success -> continue pay");
        OppoApplicationAgent.sRealName = true;
        OppoApplicationAgent.doTrackLoginSuccess(new PayRealNameResultCallback(this));
    }
}
