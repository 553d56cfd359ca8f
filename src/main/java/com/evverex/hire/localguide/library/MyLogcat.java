package com.evverex.hire.localguide.library;

import android.util.Log;

/**
 * The app's logging, passed on to android.util.Log. A null message (e.g. an exception without
 * one) is logged as an empty string, which Log itself would refuse.
 */
public class MyLogcat {

    public static void d(String tag, String msg) {
        Log.d(tag, msg == null ? "" : msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg == null ? "" : msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg == null ? "" : msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg == null ? "" : msg, t);
    }
}
