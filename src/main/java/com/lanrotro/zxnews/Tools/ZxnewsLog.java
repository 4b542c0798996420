/*
 * Forwards debug, info and error messages to android.util.Log only while the public static DEBUG
 * flag is true; the "" prefix turns a null message into the text "null".
 */
package com.lanrotro.zxnews.Tools;

import android.util.Log;

/**
 * 日志工具：统一开关
 */
public class ZxnewsLog {

    // 日志开关
    public static boolean DEBUG = true;

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, "" + msg);
        }
    }

    public static void i(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, "" + msg);
        }
    }

    public static void e(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, "" + msg);
        }
    }
}
