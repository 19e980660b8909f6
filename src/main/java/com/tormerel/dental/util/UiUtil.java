package com.tormerel.dental.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Display helpers.
 */
public class UiUtil {

    private UiUtil() {
    }

    /**
     * Metrics of the whole display, system bars included.
     */
    public static DisplayMetrics getRealSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
}
