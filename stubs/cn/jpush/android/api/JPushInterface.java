/*
 * STAND-IN for JPush's Android SDK (cn.jpush.android.api), which no registry here serves.
 * The real SDK registers the device with JPush's push service and keeps its alias and tags there.
 * This stand-in reaches no server: it keeps the device's push state (started or stopped, alias, tags)
 * in the app's SharedPreferences "JPushInterface", where the real SDK's service would hold it.
 * Notifications reach the app as the broadcasts phone.JPushNoticeReceiver handles.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
    private static final String TAG = "JPushInterface";
    private static boolean sDebug = false;

    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences("JPushInterface", Context.MODE_PRIVATE);
    }

    private static void log(String message) {
        if (sDebug) {
            Log.d(TAG, message);
        }
    }

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    public static void init(Context context) {
        state(context).edit().putBoolean("started", true).apply();
        log("init");
    }

    public static void stopPush(Context context) {
        state(context).edit().putBoolean("started", false).apply();
        log("stopPush");
    }

    public static void setAlias(Context context, int sequence, String alias) {
        state(context).edit().putString("alias", alias).apply();
        log("setAlias " + sequence + " " + alias);
    }

    public static void deleteAlias(Context context, int sequence) {
        state(context).edit().remove("alias").apply();
        log("deleteAlias " + sequence);
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        state(context).edit().putStringSet("tags", new HashSet<>(tags)).apply();
        log("setTags " + sequence + " " + tags);
    }

    public static void cleanTags(Context context, int sequence) {
        state(context).edit().remove("tags").apply();
        log("cleanTags " + sequence);
    }
}
