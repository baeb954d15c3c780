/*
 * Static holder for an attribution SDK's settings and device facts. init copies the context, ids
 * and OAID proxy from a TurboConfig. It has to run first, because the device, package and
 * preference lookups all read appContext. getInfo maps an attribute name to a value taken from
 * build fields, the locale, DeviceUtils and other helpers. A SharedPreferences file, opened by
 * whichever method needs it first, keeps the global id, the register flag and the timestamp that
 * limits how often the global id is requested.
 */
package com.kwai.monitor.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.kwai.monitor.util.CodecUtils;
import com.kwai.monitor.util.Logger;
import com.kwai.monitor.util.NetworkUtils;
import com.kwai.monitor.util.RomUtils;
import com.kwai.monitor.util.DeviceUtils;
import com.kwai.monitor.log.OAIDProxy;
import com.kwai.monitor.log.TurboConfig;

import java.util.Locale;

/**
 * turbo log 辅助方法
 */
public class TurboHelper {
    /**
     * This is null until init runs, so the lookups and preference methods that use it fail with a
     * NullPointerException before then.
     */
    private static Context appContext;
    private static String mAppId;
    private static String mAppName;
    private static String mChannel;
    private static OAIDProxy mOAIDProxy;
    private static SharedPreferences sharedPrefs;


    public static void init(TurboConfig config) {
        // The application context is stored instead of the one passed in, so this static field
        // does not keep an activity reachable.
        appContext = config.mContext.getApplicationContext();
        mAppId = config.mAppId;
        mAppName = config.mAppName;
        mChannel = config.mChannel;
        mOAIDProxy = config.mOAIDProxy;
        // The version given to Logger matches the one getSdkVersionName returns.
        Logger.init("KS_LOG", "1.0.3", config.mEnableDebug, false);
    }

    public static Object getInfo(String attr) {
        // Names are matched exactly and case-sensitively. An unknown name returns null, and a null
        // attr throws NullPointerException from the string switch. Values come back boxed: int
        // lookups as Integer, the timestamp as Long, and the rest as String or null.
        switch (attr) {
            case "appId":
                return getAppId();
            case "appName":
                return getAppName();
            case "appChannel":
                return getAppChannel();
            case "imei":
                return getImei();
            case "oaid":
                return getOAID();
            case "mac":
                return getMac();
            case "clientIp":
                return getClientIp();

            case "androidId":
                return getAndroidId();

            case "sdkVersion":
                return getSdkVersion();
            case "sdkVersionName":
                return getSdkVersionName();

            case "packageName":
                return getPackageName();

            case "osType":
                return getOsType();

            case "osVersion":
                return getOsVersion();

            case "deviceModel":
                return getDeviceModel();

            case "deviceBrand":
                return getDeviceBrand();

            case "deviceManufacturer":
                return getDeviceManufacturer();

            case "densityDpi":
                return getDensityDpi();

            case "displayH":
                return getDisplayH();

            case "displayW":
                 return getDisplayW();

            case "language":
                return getLanguage();

            case "timezone":
                return getTimezone();

            case "cpuAbi":
                return getCpuAbi();

            case "region":
                return getRegion();

            case "rom":
                return getRom();

            case "appList":
                return DeviceUtils.getAppList(appContext);


            case "eventTimestamp":
                return getEventTimestamp();
            case "netType":
                return getNetType();
            case "globalId":
                return getGlobalId();
            default:
                return null;
        }
    }


    private static String getAppId() {
        return mAppId;
    }

    private static String getAppName() {
        return mAppName;
    }

    private static String getAppChannel() {
        return mChannel;
    }

    private static String getImei() {
        // The raw IMEI from DeviceUtils goes through CodecUtils.encode, so callers get the encoded
        // form rather than the device value.
        return CodecUtils.encode(DeviceUtils.getImei(appContext));
    }

    private static String getOAID() {
        // Without a proxy in TurboConfig, the OAID is reported as null and a debug line is logged.
        if (mOAIDProxy == null) {
            Logger.d("TurboHelper", "OAIDProxy is null please setOAIDProxy while init sdk");
            return null;
        }
        return mOAIDProxy.getOAID();
    }

    private static String getMac() {
        return DeviceUtils.getMac(appContext);
    }

    private static String getClientIp() {
        return DeviceUtils.getClientIp();
    }

    private static String getAndroidId() {
        return DeviceUtils.getAndroidId(appContext);
    }

    private static int getSdkVersion() {
        return 1;
    }

    private static String getSdkVersionName() {
        return "1.0.3";
    }

    private static String getPackageName() {
        return appContext.getPackageName();
    }

    private static String getOsType() {
        return "Android";
    }

    private static String getOsVersion() {
        return  Build.VERSION.RELEASE;
    }

    private static String getDeviceModel() {
        return Build.MODEL;
    }

    private static String getDeviceBrand() {
        return Build.BRAND;
    }

    private static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    private static String getCpuAbi() {
        return Build.CPU_ABI;
    }

    private static int getDensityDpi() {
        return DeviceUtils.getDensityDpi(appContext);
    }

    private static int getDisplayH() {
        return DeviceUtils.getDisplayHeight(appContext);
    }

    private static int getDisplayW() {
        return DeviceUtils.getDisplayWidth(appContext);
    }

    private static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    private static String getRegion() {
        return Locale.getDefault().getCountry();
    }

    private static int getTimezone() {
        return DeviceUtils.getTimezone();
    }

    private static String getRom() {
        // Name and version are joined by one space; for example, name X and version 12 give "X
        // 12".
        return RomUtils.getName() + " " + RomUtils.getVersion();
    }

    private static long getEventTimestamp() {
        return System.currentTimeMillis();
    }

    private static String getNetType() {
        return NetworkUtils.getNetType(appContext);
    }


    private static String getGlobalId() {
        // The preference file is opened on first use by any of the preference methods and reused
        // after that.
        if (sharedPrefs == null) {
            sharedPrefs = appContext.getSharedPreferences("ks_turbo_sdk_pref", Context.MODE_PRIVATE);
        }
        // While no id has been stored, this returns an empty string, not null.
        return sharedPrefs.getString("ks_global_id", "");
    }

    /**
     * 存储GLOBAL ID
     */
    public static void setGlobalId(String globalId) {
        if (sharedPrefs == null) {
            sharedPrefs = appContext.getSharedPreferences("ks_turbo_sdk_pref", Context.MODE_PRIVATE);
        }
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // the next getGlobalId already sees the new id.
        sharedPrefs.edit().putString("ks_global_id", globalId).apply();
    }


    public static void markRegisterSuccess() {
        if (sharedPrefs == null) {
            sharedPrefs = appContext.getSharedPreferences("ks_turbo_sdk_pref", Context.MODE_PRIVATE);
        }
        sharedPrefs.edit().putBoolean("ks_register_success", true).apply();
    }

    public static boolean isRegisterSuccess() {
        if (sharedPrefs == null) {
            sharedPrefs = appContext.getSharedPreferences("ks_turbo_sdk_pref", Context.MODE_PRIVATE);
        }
        // This is false until markRegisterSuccess stores true, and nothing here clears the flag.
        return sharedPrefs.getBoolean("ks_register_success", false);
    }

    /**
     * Returns true at most once per three-day window, and never on the first call or once a global
     * id is stored. Trace: a first call at time T stores T and returns false. A call at T plus one
     * day returns false. A call at T plus three days returns true and stores that time as the new
     * start.
     */
    public static boolean shouldFetchGlobalId() {
        // 如果已经有了globalId不需要获取了。
        if (!TextUtils.isEmpty(getGlobalId())) return false;

        if (sharedPrefs == null) {
            sharedPrefs = appContext.getSharedPreferences("ks_turbo_sdk_pref", Context.MODE_PRIVATE);
        }
        long lastRequestTime = sharedPrefs.getLong("ks_register_get_global_id_time", 0);
        long now = System.currentTimeMillis();
        // 0 表示第一次调用
        if (lastRequestTime == 0) {
            // The first call only starts the clock, so no fetch is signalled until three days
            // after it.
            sharedPrefs.edit().putLong("ks_register_get_global_id_time", now).apply();
            return false;
        }
        // 间隔三天进行请求
        else if (now - lastRequestTime >= 3 * 24 * 60 * 60 * 1000) { // 三天
            // The threshold just tested, 3*24*60*60*1000, comes to 259,200,000 ms, which is within
            // int range, so the int product does not overflow. Recording now restarts the window.
            sharedPrefs.edit().putLong("ks_register_get_global_id_time", now).apply();
            return true;
        } else {
            return false;
        }
    }

}
