// Stand-in for the Kwai analytics SDK's RomUtils: names the ROM from Build fields.
package com.kwai.monitor.util;

import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

public class RomUtils {

    public static String getName() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        String display = Build.DISPLAY == null ? "" : Build.DISPLAY.toLowerCase(Locale.ROOT);
        if (maker.contains("huawei") || maker.contains("honor") || display.contains("emui")) {
            return "EMUI";
        } else if (maker.contains("xiaomi") || display.contains("miui")) {
            return "MIUI";
        }
        return Build.MANUFACTURER;
    }

    public static String getVersion() {
        return TextUtils.isEmpty(Build.DISPLAY) ? Build.VERSION.INCREMENTAL : Build.DISPLAY;
    }
}
