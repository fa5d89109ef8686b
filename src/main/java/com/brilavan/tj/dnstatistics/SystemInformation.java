/*
 * Holds device and app attributes for the statistics code as a lazily created shared instance.
 * init fills the public string fields from Utils, Build, Locale and DNLogicManager. Until init
 * runs, those fields keep their defaults: empty strings, os Android and is_wifi 0. The getter
 * methods cache nothing; each call asks Utils, DNDataUtils, MdidManager, MmChnlManager or MMKV
 * again, so they reflect current values.
 */
package com.brilavan.tj.dnstatistics;

import android.os.Build;

import com.brilavan.core.common.utils.MMKVUtils;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.core.kinetic.jni.MmChnlManager;
import com.brilavan.core.kinetic.mdid.MdidManager;
import com.brilavan.tj.dnstatistics.business.DNLogicManager;
import com.brilavan.tj.dnstatistics.utils.DNDataUtils;

import java.util.Locale;

public class SystemInformation {

    public static SystemInformation instance = null;

    public static SystemInformation getInstance() {
        if (null == instance) {
            instance = new SystemInformation();
        }
        return instance;
    }

    //idfa
    public String idfa = "";
    public String uuid = "";
    public String isNewUser = "";
    public String appid = "";
    public String channel = "";
    public String sub_channel;
    public String pid = "";
    public String ver = "";
    public String os = "Android";
    public String os_version = "";
    public String brand = "";
    public String model = "";
    public String country = "";
    public String is_wifi = "0";
    public String pkn_name = "";

    public int retrytimes = 0;

    public SystemInformation() {
        sub_channel = "";
    }

    /**
     * 初始化系统默认参数
     */
    public void init() {

        uuid = Utils.get_uuid();
        isNewUser = DNLogicManager.getInstance().getUserType();
        appid = Utils.get_appid();
        channel = Utils.getChannel();
        sub_channel = Utils.getSubChannel();
        pid = Utils.get_prjid();
        ver = Utils.get_app_ver();
        // Build and Locale values are captured at init time; a later locale change is not
        // reflected in country until init is called again.
        os_version = Build.VERSION.RELEASE;
        brand = Build.BRAND;
        model = Build.MODEL;
        country = Locale.getDefault().getCountry();
        pkn_name = Utils.get_package_name();
        // is_wifi is "1" only when get_net_state returns 2, and "0" for any other result.
        is_wifi = Utils.get_net_state() == 2 ? "1" : "0";
    }

    public String getMac() {
        return Utils.get_mac();
    }

    public String getIP() {
        return DNDataUtils.getInstance().ip;
    }

    /**
     * Uses DNLogicManager's stored mContext, as getUMID does, so both depend on that manager
     * holding a context.
     */
    public String getGaid() {
        return Utils.getAdvertisingId(DNLogicManager.getInstance().mContext);
    }

    public String getUMID() {
        return DNDataUtils.getInstance().getUMid(DNLogicManager.getInstance().mContext);
    }

    public String getImei() {
        return Utils.get_imei();
    }

    public String getWifissid() {
        return Utils.getWifiSSID();
    }

    public String getCarrier() {
        // The carrier type from Utils is returned as its decimal string.
        return String.valueOf(Utils.getMoblieOperatorType());
    }

    public String getLsn() {
        return Utils.get_c_lsn();
    }

    public String getOaid() {
        return Utils.get_oaid();
    }

    public String getLsnNew() {
        return Utils.get_dnid();
    }

    public String getLsnModel() {
        return MdidManager.getInstance().getOther();
    }


    public String getBuyAct() {
        return Utils.getNormalBuyAct();
    }

    public String getBuyId() {
        return Utils.getNormalBuyID();
    }

    public int getEnvironment() {
        return Utils.getDB();
    }

    public String getAndroidId() {
        return Utils.get_androidid();
    }

    public String getUserTag() {
        return MmChnlManager.getValueForKey("sid");
    }

    public String getLoginId() {
        return DNDataUtils.getInstance().getLoginId();
    }

    public String getCity() {
        return DNDataUtils.getInstance().city;
    }

    public int getActiveFlag() {
        // Reads the mmkv_active_flag key, returning 0 when it has never been written.
        return MMKVUtils.getInt("mmkv_active_flag", 0);
    }
}
