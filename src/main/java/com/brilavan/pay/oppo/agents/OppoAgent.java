/*
 * Connects the payment manager to GameCenterSDK and enforces play-time and spending rules for
 * minors. init builds four non-cancelable dialogs, starts a one-second tracking task, registers a
 * core listener that initializes the SDK at most once when the login switch is open, and installs
 * a more-games callback. onPause and onResume measure play time and, for real-named users under
 * 18, show a limit dialog whose button exits the process. pay runs a chain of gates before
 * doSinglePay: SDK initialized, logged in, real name, age, then per-payment and monthly caps.
 * Every reported outcome goes through onPayFinish, and login and identity state is read from
 * static fields of OppoApplicationAgent.
 */
package com.brilavan.pay.oppo.agents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.MMKVUtils;
import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.pay.manager.BasePayAgent;
import com.brilavan.pay.manager.PayManager;
import com.brilavan.pay.manager.PayManagerImpl;
import com.brilavan.pay.manager.PayParams;
import com.brilavan.pay.oppo.config.OppoConfig;
import com.brilavan.pay.oppo.config.OppoUtils;
import com.brilavan.pay.oppo.config.TrackRunnable;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.LoginSwitch;

public class OppoAgent extends BasePayAgent {
    public final static String TAG = "pay-oppo";
    /**
     * Returned unchanged by getPayType.
     */
    public final static int PAYTYPE = 104;
    /**
     * Returned unchanged by getPayAttribute.
     */
    public final static int PAYATTR = 3;
    /**
     * Returned by getFeeInfoFileName as the name of the fee data file for this agent.
     */
    public final static String PAYFILE = "feedata_oppo.xml";


    /**
     * Set by the first firstOnResume call so that the exit callback is registered only once.
     */
    public boolean isFirstOnResume = false;

    /**
     * Time of the last onResume in milliseconds; the time from it to the next onPause is added to
     * today's play time at the next resume.
     */
    public long resumeTime = 0l;
    /**
     * Set in onPause; the next onResume subtracts resumeTime from it to get the played time.
     */
    public long pauseTime = 0l;
    /**
     * Cleared by the first onResume with a non-negative gap. Before any pause both times are 0, so
     * that first save is 0 either way.
     */
    public boolean isFirstsetTime = true;

    /**
     * Built in init, non-cancelable, and dismissed on every onPause. The button of each limit
     * dialog calls System.exit(0).
     */
    public AlertDialog finishDialog;
    public AlertDialog realNameVerifyDialog;
    public AlertDialog threeHoursDialog;
    public AlertDialog oneAndAHalfHoursDialog;

    /**
     * Only read for logging in this class.
     */
    public volatile boolean isExcuteLoginRunnable = false;
    /**
     * Created lazily by initTrack with a single thread, so tracking runs never overlap.
     */
    public ScheduledExecutorService mTrackExecutor;
    public TrackRunnable mTrackRunnable = new TrackRunnable();
    /**
     * Set before initSDK is called, so later listener results skip initialization even if initSDK
     * returned false.
     */
    public AtomicBoolean isExcInit = new AtomicBoolean(false);


    @Override
    public int getPayType() {
        return PAYTYPE;
    }

    @Override
    public int getPayAttribute() {
        return PAYATTR;
    }

    /**
     * Dialogs are built first with the given context because onResume may show them. initFeeInfo
     * decides the return value, and onInitFinish runs only when it succeeds. The listener, the
     * tracking task and the exit callback are set up in either case.
     */
    @Override
    public boolean init(Context context) {

        initFinishDialog(context);
        initRealNameVerifyDialog(context);
        initThreeHoursDialog(context);
        initOnePointFiveDialog(context);

        LogUtil.d(TAG, "oppo agent init");

        initTrack();

        CoreManager.getInstance().addMMCListener(mMmcListener);

        addExitListener();

        if (initFeeInfo(context)) {
            onInitFinish();
            return true;
        } else {
            return false;
        }
    }


    /**
     * The more-games action uses the market page from openMore while OppoApplicationAgent.sOpInit
     * is false, and the SDK's own jumpLeisureSubject once it is true.
     */
    private void addExitListener(){
        PayManagerImpl.getInstance().setOpenMoreGameCallback(new Runnable() {
            @Override
            public void run() {
                if(!OppoApplicationAgent.sOpInit){
                    LogUtil.d(TAG, "open market sf");
                    openMore();
                }else{
                    LogUtil.d(TAG, "open market origin");
                    GameCenterSDK.getInstance().jumpLeisureSubject();
                }
            }
        });
    }

    /**
     * Calls initByCfg on every result, whatever the value of result.
     */
    public CoreManager.MMCListener mMmcListener = new CoreManager.MMCListener() {
        @Override
        public void onResult(int result) {
            LogUtil.d(TAG, "oppo agent MMCListener isExcuteLogin =" + isExcuteLoginRunnable);
            initByCfg();
        }
    };

    /**
     * SDK setup needs both conditions: isExcInit still false and LoginSwitch reporting login open.
     * A closed switch leaves isExcInit false, so a later listener result can still start it.
     */
    private void initByCfg() {
        boolean loginOpen = LoginSwitch.loginOpen();
        LogUtil.d(TAG, "exc = " + isExcInit.get() + " loginOpen = " + loginOpen);
        if (!isExcInit.get() && loginOpen) {
            isExcInit.set(true);
            initSDK(CoreManager.getInstance().getContext());
        }
    }

    /**
     * Returns false before any setup if the configured app secret is missing or empty. Otherwise
     * it installs a second-pay callback. That callback builds a new PayParams with the id, price
     * and description of the given one, sets payTimes to 2 and this agent, and runs pay again on
     * the current activity.
     */
    private boolean initSDK(Context context) {
        String appkey = PayManagerImpl.getInstance().modifyMeta("wb_oppo_app_secret");
        if (appkey == null || appkey.length() <= 0) {
            return false;
        }

        OppoUtils.getInstance().init(context);
        PayManagerImpl.getInstance().setSecondPay(2);
        PayManagerImpl.getInstance().setPaySecondCallback(new PayManagerImpl.PaySecondCallback() {
            @Override
            public void onPay(PayParams params) {
                PayParams payParams = new PayParams();
                payParams.setPayId(params.getPayId());
                payParams.setPayPrice(params.getPayPrice());
                payParams.setPayDesc(params.getPayDesc());
                payParams.setPayTimes(2);
                payParams.setPayAgent(OppoAgent.this);
                pay(CoreManager.getInstance().getActivity(), payParams);
            }
        });
        return true;
    }

    // 定时任务
    private void initTrack() {
        LogUtil.d(TAG, "initTrack");
        if (mTrackExecutor == null) {
            mTrackExecutor = Executors.newScheduledThreadPool(1);
        }

        ScheduledFuture scheduledFuture = mTrackExecutor.scheduleWithFixedDelay(mTrackRunnable, 0, 1, TimeUnit.SECONDS);
        mTrackRunnable.setFuture(scheduledFuture);
    }

    /**
     * Opens the store page only if one of the two market packages is installed. The NEW_TASK and
     * MULTIPLE_TASK flags start it as a separate task. Without either package, only a log line is
     * written.
     */
    private void openMore() {
        if (checkInstalled(CoreManager.getInstance().getContext(), "com.heytap.market") || checkInstalled(CoreManager.getInstance().getContext(), "com.oppo.market")) {
            Uri uri = Uri.parse("oaps://mk/cardstyle?p=/card/store/v3/subject/50003756");
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            CoreManager.getInstance().getActivity().startActivity(intent);
        } else {
            LogUtil.d(TAG, "no install op");
        }
    }

    /**
     * An empty name or null context gives false. Any exception from getPackageInfo, such as a
     * package that is not found, also gives false.
     */
    private boolean checkInstalled(Context context, String name) {
        if (TextUtils.isEmpty(name) || context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(name, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Night-hours dialog chosen by onResume for minors; confirming ends the process.
     */
    private void initFinishDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage("未成年人于每日22时到次日8时禁止登录");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });
        finishDialog = builder.create();
        finishDialog.setCancelable(false);
    }

    /**
     * Confirming starts login if OppoApplicationAgent.sLogined is false, otherwise the real-name
     * check, both with a null callback so their results are ignored; then the dialog closes.
     * Cancel ends the process.
     */
    private void initRealNameVerifyDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage("请完成实名认证后重试");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!OppoApplicationAgent.sLogined) {
                    oppoLogin(null);
                } else {
                    oppoRealNameVerified(null);
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });

        realNameVerifyDialog = builder.create();
        realNameVerifyDialog.setCancelable(false);
    }


    /**
     * Holiday limit dialog chosen by onResume once today's saved time reaches 3 hours; confirming
     * ends the process.
     */
    private void initThreeHoursDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage("未成年法定节假日每日游戏时间不得超过3小时");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });
        threeHoursDialog = builder.create();
        threeHoursDialog.setCancelable(false);
    }

    /**
     * Non-holiday limit dialog chosen by onResume once today's saved time reaches 1.5 hours;
     * confirming ends the process.
     */
    private void initOnePointFiveDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage("未成年人非法定节假日每日游戏时间不得超过1.5小时");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });
        oneAndAHalfHoursDialog = builder.create();
        oneAndAHalfHoursDialog.setCancelable(false);
    }

    @Override
    public String getFeeInfoFileName() {
        return PAYFILE;
    }

    /**
     * 欧珀登录
     */
    private void oppoLogin(final IHandleProcess callback) {
        final Activity activity = CoreManager.getInstance().getActivity();
        MMKVUtils.putBoolean(OppoConfig.K_LN_H_S, true);
        GameCenterSDK.getInstance().doLogin(activity, new ApiCallback() {
            @Override
            public void onSuccess(String resultMsg) {
                if (callback != null) {
                    callback.whenSuccess();
                }
            }

            @Override
            public void onFailure(String resultMsg, int resultCode) {
                if (callback != null) {
                    callback.whenFaild();
                }
            }
        });
    }

    /**
     * 欧珀实名认证
     */
    private void oppoRealNameVerified(final IHandleProcess callback) {
        MMKVUtils.putBoolean(OppoConfig.K_RN_H_S, true);
        GameCenterSDK.getInstance().doGetVerifiedInfo(new ApiCallback() {
            @Override
            public void onSuccess(String resultMsg) {
                if (callback != null) {
                    callback.whenSuccess();
                }
            }

            @Override
            public void onFailure(String resultMsg, int resultCode) {
                if (callback != null) {
                    callback.whenFaild();
                }
            }
        });
    }

    /**
     * The null checks cover calls before init has built the dialogs.
     */
    private void dismissAllDialog() {
        if (finishDialog != null) {
            finishDialog.dismiss();
        }
        if (realNameVerifyDialog != null) {
            realNameVerifyDialog.dismiss();
        }
        if (threeHoursDialog != null) {
            threeHoursDialog.dismiss();
        }
        if (oneAndAHalfHoursDialog != null) {
            oneAndAHalfHoursDialog.dismiss();
        }
    }

    /**
     * Closes any shown dialog while the activity is paused and stamps pauseTime for the next
     * onResume.
     */
    @Override
    public void onPause(Activity activity) {
        dismissAllDialog();
        pauseTime = System.currentTimeMillis();
    }

    /**
     * Example: resume at 10:00:00 and pause at 10:20:00 give a gap of 1,200,000 ms, saved at the
     * next resume. Two resumes without a pause between them give a negative gap, so nothing is
     * saved.
     */
    @Override
    public void onResume(Activity activity) {
        firstOnResume(activity);

        // Only the time played before the last pause counts, not the time in the background. A
        // negative gap, such as after a clock change, is not saved; the first resume saves 0.
        long appednTime = pauseTime - resumeTime;
        if (appednTime >= 0) {
            if (isFirstsetTime) {
                isFirstsetTime = false;
                appednTime = 0;
            }
            LogUtil.d(TAG, "saveTotalGameTimeToday, ssoid:" + OppoApplicationAgent.sUserSsoid + " appendTime:" + appednTime);
            OppoUtils.getInstance().saveTotalGameTimeToday(OppoApplicationAgent.sUserSsoid, appednTime);
        }
        resumeTime = System.currentTimeMillis();
        LogUtil.d(TAG, "onResume, resumeTime:" + resumeTime);
        // Minors: no play 22:00-08:00, at most 3 h a day on holidays and 1.5 h on other days.
        if (OppoApplicationAgent.sRealName && OppoApplicationAgent.sUserAge < 18) {
            // The check reads the saved total, so the session that just started is not counted
            // until the next resume. Hour 22 or 23, or 0 to 7, picks the night dialog whatever the
            // time played. Otherwise a holiday needs 10,800,000 ms (3 h) and any other day
            // 5,400,000 ms (1.5 h). For example, 6,000,000 ms at 15:00 on a working day shows the
            // 1.5-hour dialog.
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            long played = OppoUtils.getInstance().getTotalGameTimeToday(OppoApplicationAgent.sUserSsoid);
            AlertDialog limit = hour >= 22 || hour < 8 ? finishDialog : OppoUtils.isHoliday(new Date())
                    ? (played >= 3 * 3600000L ? threeHoursDialog : null) : (played >= 5400000L ? oneAndAHalfHoursDialog : null);
            if (limit != null) {
                limit.show();
                // The K_AI_H_S flag is stored only when a limit dialog was actually shown.
                MMKVUtils.putBoolean(OppoConfig.K_AI_H_S, true);
            }
        }
    }

    /**
     * The exit callback keeps the activity from the first resume. Without SDK init it uses the
     * manager's default exit; otherwise the SDK exit flow runs, and its exitGame callback
     * force-exits the app.
     */
    public void firstOnResume(final Activity activity) {
        if (isFirstOnResume) {
            return;
        }
        isFirstOnResume = true;

        PayManager.getInstance().setOpenExitGameCallback(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "firstOnResume setOpenExitGameCallback run");
                if(!OppoApplicationAgent.sOpInit){
                    PayManagerImpl.getInstance().openDefaultExit();
                }else{
                    GameCenterSDK.getInstance().onExit(activity, new GameExitCallback() {
                        @Override
                        public void exitGame() {
                            LoginSwitch.forceExitApp(activity);
                        }
                    });
                }

            }
        });
    }

    /**
     * Reads the saved monthly total twice, once for the log and once for the return value.
     */
    private int getThisMonthAmount() {
        LogUtil.d(TAG, "getThisMonthAmount:" + OppoUtils.getInstance().getThisMonthAmount(OppoApplicationAgent.sUserSsoid));
        return OppoUtils.getInstance().getThisMonthAmount(OppoApplicationAgent.sUserSsoid);
    }

    /**
     * Each step that triggers login or the identity check returns at once. Those handlers call pay
     * again after success, so the gates below run again from the top.
     */
    @Override
    public void pay(final Activity activity, final PayParams payParams) {
        // An agent that is not initialized, or a null activity, is reported at the end with result
        // -2.
        if (isInited() && null != activity) {

            // Returns without any result while the SDK is not initialized.
            if(!OppoApplicationAgent.sOpInit){
                LogUtil.d(TAG, "pay not init" );
                return ;
            }

            LogUtil.d(TAG, "sLogined = " + OppoApplicationAgent.sLogined);
            if (!OppoApplicationAgent.sLogined) {// 先登录再检查
                oppoLogin(new PayLoginHandler(this, activity, payParams));
                return;
            }

            LogUtil.d(TAG, "sRealName = " + OppoApplicationAgent.sRealName);
            if (!OppoApplicationAgent.sRealName) {// 实名认证
                oppoRealNameVerified(new PayRealNameHandler(this, activity, payParams));
                return;
            }

            LogUtil.d(TAG, "sUserAge = " + OppoApplicationAgent.sUserAge);

            //8周岁以下不能提供付费
            if (OppoApplicationAgent.sUserAge <= 8) {
                Toast.makeText(activity, "不得为未满8周岁的用户提供游戏付费服务", Toast.LENGTH_SHORT).show();
                payParams.setPayResult(1);
                onPayFinish(payParams);
                return;
            }

            // Returns without reporting a result when the description is empty.
            if (TextUtils.isEmpty(payParams.getPayDesc())) {
                return;
            }


            //8周岁以上不满16周岁
            if (OppoApplicationAgent.sUserAge >= 8 && OppoApplicationAgent.sUserAge < 16) {
                //每次充值金额不得超过一定数额（以人民币计价，下同）
                if (payParams.getPayPrice() > 5000) {
                    Toast.makeText(activity, "8周岁以上未满16周岁未成年人，单次充值不得超过50元人民币", Toast.LENGTH_SHORT).show();
                    payParams.setPayResult(1);
                    onPayFinish(payParams);
                    return;
                }

            }//16周岁以上
            else if (OppoApplicationAgent.sUserAge >= 16 && OppoApplicationAgent.sUserAge < 18) {
                //每次充值金额不得超过100元人民币
                if (payParams.getPayPrice() > 10000) {
                    Toast.makeText(activity, "16周岁以上未成年人，单次充值不得超过100元人民币", Toast.LENGTH_SHORT).show();
                    payParams.setPayResult(1);
                    onPayFinish(payParams);
                    return;
                }
            }

            // Compares the total already saved this month, without the new price, against 20000 or
            // 40000 (200 or 400 yuan per the messages).
            if (OppoApplicationAgent.sUserAge >= 8 && OppoApplicationAgent.sUserAge < 16) {
                //每月累计充值金额不得超过200元人民币
                if (getThisMonthAmount() >= 20000) {
                    Toast.makeText(activity, "8周岁以上未满16周岁未成年人，每月充值累计不得超过200元人民币", Toast.LENGTH_SHORT).show();
                    payParams.setPayResult(1);
                    onPayFinish(payParams);
                    return;
                }
            } else if (OppoApplicationAgent.sUserAge >= 16 && OppoApplicationAgent.sUserAge < 18) {
                //每月累计充值金额不得超过400元人民币
                if (getThisMonthAmount() >= 40000) {
                    Toast.makeText(activity, "16周岁以上未成年人，每月充值累计不得超过400元人民币", Toast.LENGTH_SHORT).show();
                    payParams.setPayResult(1);
                    onPayFinish(payParams);
                    return;
                }
            }

            // The JSON carries appid and userdata, with null userdata sent as "". A JSONException
            // is only printed, so the payload may be partial.
            JSONObject object = new JSONObject();
            try {
                object.put("appid", Utils.get_appid());
                object.put("userdata", payParams.getUserdata()==null?"":payParams.getUserdata());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String node = "/oppo/pay/v2/check";
            // Server check URL built from host key "p" and the path above. It is passed to the SDK
            // as the callback URL.
            String callbackurl = Utils.getHostUrl("p", node);


            // The trade id is the order number, the JSON is the attach string, and the price uses
            // the same unit as the caps above.
            PayInfo payInfo = new PayInfo(payParams.getTradeId(), object.toString(), payParams.getPayPrice());
            payInfo.setProductDesc(payParams.getPayDesc());
            payInfo.setProductName(payParams.getPayDesc());
            payInfo.setShowCpSmsChannel(false);
            payInfo.setCallbackUrl(callbackurl);
            payParams.setTradeId(payParams.getTradeId());
            LogUtil.d(TAG, "tradeid = " + payParams.getTradeId());
            // Results map to 0 for success, 1 for failure with the SDK code and message, and -4
            // when the SDK falls back to carrier pay. The monthly total grows only on success,
            // after onPayFinish.
            GameCenterSDK.getInstance().doSinglePay(activity, payInfo, new SinglePayCallback() {
                @Override
                public void onSuccess(String resultMsg) {
                    payParams.setReason("支付成功");
                    payParams.setReasonCode("");
                    payParams.setPayResult(0);
                    onPayFinish(payParams);
                    LogUtil.d(TAG, "pay success, ssoid:" + OppoApplicationAgent.sUserSsoid + " payPrice:" + payParams.getPayPrice());
                    OppoUtils.getInstance().saveThisMonthAmount(OppoApplicationAgent.sUserSsoid, payParams.getPayPrice());
                }

                @Override
                public void onFailure(String resultMsg, int resultCode) {
                    LogUtil.d(TAG, "doSinglePay, resultMsg:" + resultMsg + " resultCode:" + resultCode);
                    payParams.setReason("支付失败：code：" + resultCode + "， des：" + resultMsg);
                    payParams.setReasonCode(resultMsg);
                    payParams.setPayResult(1);
                    onPayFinish(payParams);
                }

                @Override
                public void onCallCarrierPay(PayInfo payInfo, boolean isFallBack) {
                    payParams.setReason("OPPO支付失败，尚未开通该地区支付");
                    payParams.setPayResult(-4);
                    onPayFinish(payParams);
                }
            });
        } else {
            payParams.setPayResult(-2);
            onPayFinish(payParams);
        }
    }
}
