/*
 * A thin wrapper over one private SharedPreferences file; reads take defaults, and writes are
 * committed asynchronously with apply.
 */
package com.soldenor.mlplayer.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

/**
 * 应用设置（隐私协议、登录信息等）
 */
public class SharedPreferenceUtils {
    private static final String NAME = "wd_settings";

    private final SharedPreferences mPreferences;

    private SharedPreferenceUtils(Context context) {
        mPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * The referenced context must still be alive; a cleared reference passes null, and
     * getSharedPreferences then fails with NullPointerException.
     */
    public static SharedPreferenceUtils newInstance(WeakReference<Context> context) {
        return new SharedPreferenceUtils(context.get());
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public String getString(String key) {
        // Absent keys yield an empty string rather than null.
        return mPreferences.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply writes in the background, and a read right after still sees the new value in
        // memory.
        mPreferences.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }
}
