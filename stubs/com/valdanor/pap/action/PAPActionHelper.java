// Stand-in for the PAP ad SDK's PAPActionHelper: logs each event it would report, no network.
package com.valdanor.pap.action;

import com.valdanor.pap.util.Logger;

public class PAPActionHelper {
    private static final String TAG = "PAPActionHelper";

    public static void onEventRegister(int type, boolean b) {
        Logger.info(TAG, "event=REGISTER, appId=" + PAPAction.getAppId() + ", type=" + type + ", flag=" + b);
    }

    public static void onEventOrderWay(int type, int amountYuan, boolean b) {
        Logger.info(TAG, "event=ORDER, appId=" + PAPAction.getAppId() + ", type=" + type
                + ", amount=" + amountYuan + ", flag=" + b);
    }
}
