// Stand-in for the PAP ad SDK's PAPAction: keeps the app id and secret given at init.
package com.valdanor.pap.action;

import android.content.Context;

import com.valdanor.pap.util.Logger;

public class PAPAction {
    private static Context sContext;
    private static String sAppId;
    private static String sSecret;

    public static void init(Context context, String appId, String secret) {
        sContext = context.getApplicationContext();
        sAppId = appId;
        sSecret = secret;
        Logger.info("PAPAction", "init appId=" + appId);
    }

    static String getAppId() {
        return sAppId;
    }
}
