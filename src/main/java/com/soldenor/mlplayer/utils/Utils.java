/*
 * Small helpers for checking whether a package is installed, formatting the current time, and
 * launching the package installer for a file.
 */
package com.soldenor.mlplayer.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * 是否安装了某应用
     */
    public static boolean checkApkExist(WeakReference<Context> context, String packageName) {
        // A cleared reference or an empty name returns false without querying.
        if (context.get() == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Throws NameNotFoundException when the package is absent, which maps to false.
            context.get().getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getSystemTime() {
        // The pattern gives year-month-day, then 24-hour time to the second, in the default
        // locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * 打开安装界面
     */
    public static void openApkfile(File file, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uses the same FileProvider URI as FileOpenUtils, so the file must lie in a configured
        // provider path.
        intent.setDataAndType(FileOpenUtils.getUri(file, context), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
