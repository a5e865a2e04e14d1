/*
 * STAND-IN for Umeng's analytics SDK (com.umeng.analytics), which no registry here serves.
 * The real SDK sends page-session statistics to Umeng's servers. This stand-in sends nothing: it only
 * logs each page's resume and pause when debug mode is on.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static boolean sDebug = false;

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    public static void onResume(Context context) {
        if (sDebug) {
            Log.d("MobclickAgent", "onResume " + context.getClass().getName());
        }
    }

    public static void onPause(Context context) {
        if (sDebug) {
            Log.d("MobclickAgent", "onPause " + context.getClass().getName());
        }
    }
}
