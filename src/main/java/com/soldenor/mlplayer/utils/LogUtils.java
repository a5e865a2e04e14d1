/*
 * Offers error, warning, info, verbose and debug calls that take a class name and a message; every
 * body is empty, so the calls produce no output.
 */
package com.soldenor.mlplayer.utils;

public class LogUtils {
    private static final int LOG_TOG = 6;

    public static void e(String className, String str) {
    }

    public static void w(String className, String str) {
    }

    public static void i(String className, String str) {
    }

    public static void v(String className, String str) {
    }

    public static void d(String className, String str) {
    }
}
