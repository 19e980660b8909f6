/*
 * Forwards each call to android.util.Log at the same level, passing its tag, message and any
 * throwable on unchanged. The private constructor keeps the class from being instantiated.
 */
package com.tormerel.dental.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log used across the camera code.
 */
public class LogHelper {

    private LogHelper() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        Log.v(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
