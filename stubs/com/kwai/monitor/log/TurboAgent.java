// Stand-in for the Kwai analytics SDK's TurboAgent: logs each report it would send, no network.
package com.kwai.monitor.log;

import android.app.Activity;

import com.kwai.monitor.helper.TurboHelper;
import com.kwai.monitor.util.Logger;

public class TurboAgent {
    private static final String TAG = "TurboAgent";

    public static void init(TurboConfig config) {
        TurboHelper.init(config);
        Logger.d(TAG, "init appId=" + config.mAppId);
    }

    public static void onPageResume(Activity activity) {
        report("PAGE_RESUME", ", page=" + activity.getClass().getName());
    }

    public static void onPagePause(Activity activity) {
        report("PAGE_PAUSE", ", page=" + activity.getClass().getName());
    }

    public static void onAppActive() {
        report("APP_ACTIVE", "");
        TurboHelper.markRegisterSuccess();
    }

    public static void onPay(double amount) {
        report("PAY", ", amount=" + amount);
    }

    private static void report(String event, String extra) {
        Logger.i(TAG, "event=" + event
                + ", appId=" + TurboHelper.getInfo("appId")
                + ", appChannel=" + TurboHelper.getInfo("appChannel")
                + ", oaid=" + TurboHelper.getInfo("oaid")
                + ", androidId=" + TurboHelper.getInfo("androidId")
                + ", packageName=" + TurboHelper.getInfo("packageName")
                + extra);
    }
}
