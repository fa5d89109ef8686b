/*
 * Keeps per-user daily play-time and monthly amount totals in SharedPreferences, starts the game
 * center SDK once, and offers static helpers for a holiday lookup, a launch-component lookup and a
 * reflection tweak. The constructor seeds the "date" and "month" markers in the Common file on
 * first use. saveTotalGameTimeToday and saveThisMonthAmount compare those markers with the clock
 * to decide whether to add to the stored total or wipe the Day or Month file and start over. Every
 * preference access goes through PayManagerImpl's context, so that context must exist before
 * getInstance is first called. isHoliday chains getJson and parseJSON2List.
 */
package com.brilavan.pay.oppo.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;

import com.nearme.game.sdk.GameCenterSDK;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.pay.manager.PayManagerImpl;
import com.brilavan.pay.oppo.agents.HolidayEntity;
import com.brilavan.pay.oppo.agents.OppoApplicationAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OppoUtils {
    public static final String TAG = "pay-oppo";
    public static final String SP_NAME_COMMON = "Common";
    public static final String SP_NAME_DAY = "Day";
    public static final String SP_NAME_MONTH = "Month";

    /**
     * Shared instance created on the first getInstance call; because the constructor reads
     * preferences, that first call already needs PayManagerImpl's context.
     */
    public static OppoUtils instance = null;

    /**
     * Guards init so GameCenterSDK.init runs once per instance; it is set before the SDK call, so
     * an init that throws is not attempted again.
     */
    public boolean inited = false;

    public static OppoUtils getInstance() {
        if (instance == null) {
            instance = new OppoUtils();
        }
        return instance;
    }


    /**
     * On a fresh install both markers read 0 and are set to now, so the first save in the current
     * day or month takes the adding branch rather than the wiping branch.
     */
    public OppoUtils() {
        if (getDate() == 0L) {
            //未游戏过则在此存储date
            setDate(System.currentTimeMillis());
        }
        if (getMonth() == 0L) {
            //未游戏过则在此存储month
            setMonth(System.currentTimeMillis());
        }
    }


    /**
     * 初始化SDK
     */
    public void init(Context context) {
        if (inited) return;
        inited = true;
        LogUtil.d(TAG, "GameCenterSDK.init");
        // The app secret is obtained from PayManagerImpl.modifyMeta under the key
        // wb_oppo_app_secret, and the SDK receives the application context rather than the
        // caller's context.
        GameCenterSDK.init(PayManagerImpl.getInstance().modifyMeta("wb_oppo_app_secret"), context.getApplicationContext());
        // Tells OppoApplicationAgent that the SDK has been initialized.
        OppoApplicationAgent.sOpInit = true;
    }

    //=============================== SP相关 ===================================================
    public void setDate(long timeLong) {
        LogUtil.d(TAG, "setDate, timeLong = " + timeLong);
        SharedPreferences sp = PayManagerImpl.getInstance().getContext().getSharedPreferences(SP_NAME_COMMON, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("date", timeLong);
        // commit writes synchronously, so the new marker is stored before any later read of it.
        editor.commit();
    }

    public void setMonth(long timeLong) {
        SharedPreferences sp = PayManagerImpl.getInstance().getContext().getSharedPreferences(SP_NAME_COMMON, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("month", timeLong);
        editor.commit();
    }

    public long getDate() {
        SharedPreferences sp = PayManagerImpl.getInstance().getContext().getSharedPreferences(SP_NAME_COMMON, Context.MODE_PRIVATE);
        return sp.getLong("date", 0L);
    }

    public long getMonth() {
        SharedPreferences sp = PayManagerImpl.getInstance().getContext().getSharedPreferences(SP_NAME_COMMON, Context.MODE_PRIVATE);
        return sp.getLong("month", 0L);
    }


    /**
     * Compares the stored date marker with now at day resolution in the default time zone: two
     * moments on the same calendar day format to the same yyyy-MM-dd string and count as today.
     */
    private boolean isToday() {
        boolean flag = false;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String now = dateFormat.format(new Date(System.currentTimeMillis()));
        String saved = dateFormat.format(new Date(getDate()));
        if (saved.compareTo(now) == 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * Same comparison as isToday but at month resolution, so any two moments in the same calendar
     * month match.
     */
    private boolean isThisMonth() {
        boolean flag = false;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
        String now = dateFormat.format(new Date(System.currentTimeMillis()));
        String saved = dateFormat.format(new Date(getMonth()));
        if (saved.compareTo(now) == 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * Adds duration to the user's total for today. On the first save of a new day, the whole Day
     * file is wiped, the date marker is reset, and that call's duration starts the new day's total.
     */
    public void saveTotalGameTimeToday(String userId, long duration) {
        // An empty id shares the Visitor bucket. Example: saving 300 and then 200 on the same day
        // stores 500, and a first save of 100 on the next day stores just 100.
        if (userId.equals("")) userId = "Visitor";
        if (isToday()) {
            duration += getTotalGameTimeToday(userId);
            LogUtil.d(TAG, "isToday = true, duration = " + duration);
        } else {
            // Clears every user's daily total, not just this user's, because the date marker in
            // Common is shared by all users.
            removeSPByName(SP_NAME_DAY);
            setDate(System.currentTimeMillis());
            LogUtil.d(TAG, "isToday = false, duration = " + duration);
        }
        SharedPreferences sp = PayManagerImpl.getInstance().getContext().getSharedPreferences(SP_NAME_DAY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(userId + "GameTimeToday", duration);
        editor.commit();
    }

    public long getTotalGameTimeToday(String userId) {
        if (userId.equals("")) userId = "Visitor";
        SharedPreferences sp = PayManagerImpl.getInstance().getContext().getSharedPreferences(SP_NAME_DAY, Context.MODE_PRIVATE);
        return sp.getLong(userId + "GameTimeToday", 0L);
    }

    /**
     * Works like saveTotalGameTimeToday, but per calendar month and with int amounts. Example: 6
     * then 4 in one month stores 10, and the first save in a new month stores the new amount alone
     * after the Month file is wiped.
     */
    public void saveThisMonthAmount(String userId, int amount){
        if (userId.equals("")) userId = "Visitor";
        if (isThisMonth()) {
            amount += getThisMonthAmount(userId);
            LogUtil.d(TAG, "isToday = true, amount = " + amount);
        } else {
            removeSPByName(SP_NAME_MONTH);
            setMonth(System.currentTimeMillis());
            LogUtil.d(TAG, "isToday = false, amount = " + amount);
        }
        SharedPreferences sp = PayManagerImpl.getInstance().getContext().getSharedPreferences(SP_NAME_MONTH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(userId + "ThisMonthAmount", amount);
        editor.commit();
    }

    public int getThisMonthAmount(String userId) {
        if (userId.equals("")) userId = "Visitor";
        SharedPreferences sp = PayManagerImpl.getInstance().getContext().getSharedPreferences(SP_NAME_MONTH, Context.MODE_PRIVATE);
        return sp.getInt(userId + "ThisMonthAmount", 0);
    }


    /**
     * 删除sp文件
     *
     * @param spName sp文件名
     */
    private void removeSPByName(String spName) {
        // Clearing through the editor empties the in-memory preferences as well; after that, the
        // backing file under the package's shared_prefs directory is deleted if it exists.
        PayManagerImpl.getInstance().getContext().getSharedPreferences(spName, Context.MODE_PRIVATE).edit().clear().commit();
        File spFile = new File("/data/data/" + PayManagerImpl.getInstance().getContext().getPackageName() + "/shared_prefs", spName);
        if (spFile.exists()) {
            spFile.delete();
        }
    }


    /**
     * 关闭安卓9的弹窗
     */
    public static void closeAndroidPDialog() {
        LogUtil.i(TAG, "closeAndroidPDialog");
        Class c = null;
        // Only looks up the String constructor of PackageParser$Package and makes it accessible;
        // nothing is invoked, and any failure is printed and ignored.
        try {
            c = Class.forName("android.content.pm.PackageParser$Package");
            Constructor<?> declaredConstructor = c.getDeclaredConstructor(new Class[]{String.class});
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sets ActivityThread's mHiddenApiWarningShown to true on the current thread object so the
        // hidden-API warning dialog counts as already shown; any reflection failure is only
        // printed.
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取节假日json
     */
    public static String getJson(Context context, String fileName) {
        // Lines are joined without separators, so the result is a single line. If reading fails,
        // the partial text is discarded and an empty string is returned.
        StringBuilder stringBuilder = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        BufferedReader bf = null;
        try {
            bf = new BufferedReader(new InputStreamReader(assetManager.open(fileName)));
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            stringBuilder.delete(0, stringBuilder.length());
        } finally {
            if (bf != null) {
                try {
                    bf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return stringBuilder.toString().trim();
    }


    /**
     * 判断当前日期是否是节假日
     */
    public static boolean isHoliday(Date date) {
        // Calendar.MONTH is zero-based, so one is added. The entry to match is month-day with no
        // leading zeros; for example, the fifth of March becomes 3-5.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        try {
            // Reads and parses holiday.json on every call. A missing asset gives an empty string,
            // which parseJSON2List turns into an empty list, so the result is false.
            List<HolidayEntity> holidayEntityList = parseJSON2List(getJson(PayManagerImpl.getInstance().getContext(), "holiday.json"));
            if (holidayEntityList == null) {
                return false;
            }
            for (HolidayEntity holidayEntity : holidayEntityList) {
                // Only entries whose year string equals the year exactly are searched. dates is
                // split on commas with no trimming, so an item written with a space, such as "
                // 3-5", never matches.
                if (holidayEntity.getYear().equals(String.valueOf(year))) {
                    String dates = holidayEntity.getDates();
                    System.out.println(dates);
                    String[] split = dates.split(",");
                    for (int i = 0; i < split.length; i++) {
                        System.out.println(split[i]);
                        String monthDay = String.valueOf(month) + "-" + String.valueOf(day);
                        if (split[i].equals(monthDay)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 解析json
     */
    public static List<HolidayEntity> parseJSON2List(String json) {
        // Malformed text, or an entry missing year or dates, ends parsing at that point; entries
        // parsed before it are still returned, and the list is never null.
        List<HolidayEntity> list = new ArrayList<>();
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(json);
            // 遍历jsonArray数组，把每一个对象转成json对象
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject job = jsonArray.getJSONObject(i);
                HolidayEntity holidayEntity = new HolidayEntity();
                holidayEntity.setYear(job.getString("year"));
                holidayEntity.setDates(job.getString("dates"));
                list.add(holidayEntity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * 获取oppo插件Activity名
     */
    public static String getOppoPluginActivityName(Bundle bundle, Intent intent) {
        // Falls back to the intent's extras when no bundle is given. It returns an empty string
        // when neither is available, and null when the bundle has no LAUNCH_COMPONENT entry.
        if (bundle == null) {
            if (intent != null) {
                bundle = intent.getExtras();
            } else {
                bundle = null;
            }
        }
        String activityName = "";
        if (bundle != null) {
            activityName = bundle.getString("LAUNCH_COMPONENT");
        }
        LogUtil.i(TAG, "getOppoPluginActivityName bundle activityName =" + activityName);
        return activityName;
    }
}
