package com.tormerel.dental.util;

import android.os.Build;

/**
 * Device brand and model, as the camera code matches them ("HUAWEI", "OCE-AN50").
 */
public class OsUtil {

    private OsUtil() {
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }
}
