/*
 * Saves a bitmap as a PNG in the device's shared pictures area and picks the storage route by
 * Android version. saveBitmap is the entry point. It checks storage permissions where they matter.
 * When they are missing, it only starts the permission request and returns false, so the caller
 * must call again once the user grants them. saveImage then writes a file directly under external
 * storage before Android 10, or inserts it through MediaStore from Android 10 on.
 */
package com.soldenor.mlplayer.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtils {

    /**
     * Request code passed to requestPermissions; the activity's permission-result callback
     * receives this value.
     */
    private static final int REQUEST_CODE_SAVE_IMG = 0;

    /**
     * 根据系统版本保存图片
     */
    public static boolean saveBitmap(Activity context, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }

        // 动态权限申请
        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
        // Android 10 起经 MediaStore 保存，无需存储权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || hasPermissions(context, permissions)) {  // 有权限
            return saveImage(context, bitmap);
        } else {    // 请求权限
            // The request is asynchronous and nothing is saved on this path, which is why false is
            // returned below.
            ActivityCompat.requestPermissions(context, permissions, REQUEST_CODE_SAVE_IMG);
        }

        return false;
    }

    /**
     * 验证是否有权限
     */
    private static boolean hasPermissions(Activity activity,
                                          String... permissions) {
        // Android 6.0 以下，不用申请权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Starts true and is ANDed with each result, so one denied permission fails the whole
        // check, while an empty list passes.
        boolean hasAllPermission = true;
        for (String permission : permissions) {
            int checkPermission = ContextCompat.checkSelfPermission(activity,
                    permission);
            boolean hasPermission = (checkPermission == PackageManager.PERMISSION_GRANTED);
            hasAllPermission = hasAllPermission && hasPermission;
        }
        return hasAllPermission;
    }

    /**
     * 根据版本进行保存
     */
    private static boolean saveImage(Activity context, Bitmap bitmap) {

        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ? saveImageToLowVer(context, bitmap)
                : saveImageAdvancedVer(context, bitmap);

    }

    /**
     * 保存图片到相册（兼容Android10以下版本）
     */
    private static boolean saveImageToLowVer(Context context, Bitmap bitmap) {

        // The folder sits directly in the external storage root; if it cannot be created, opening
        // the stream below throws an IOException and the method returns false.
        File dcim = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "wd");
        if (!dcim.exists()) {
            dcim.mkdir();
        }

        // The millisecond timestamp names each file, e.g. time 1500 gives wd_1500.png.
        String fileName = "wd_" + System.currentTimeMillis() + ".png";

        boolean saveSuccess = false;

        File destFile = new File(dcim, fileName);
        try (FileOutputStream fos = new FileOutputStream(destFile)) {
            saveSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();

            // 最后通知图库更新
            Uri uri = Uri.fromFile(destFile);
            if (uri != null) {
                // Asks the media scanner to index the new file so the gallery lists it.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return saveSuccess;
    }

    /**
     * 保存照片到相册（高版本）
     */
    private static boolean saveImageAdvancedVer(Context context, Bitmap bitmap) {
        // One timestamp feeds both the name and the date columns, which MediaStore stores in
        // seconds: for current = 5000 ms, DATE_ADDED is 5 and DATE_EXPIRES is (5000 + 86400000) /
        // 1000 = 86405, one day later.
        long current = System.currentTimeMillis();
        String fileName = "wd_" + current + ".png";

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "wd");
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, current / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, current / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_EXPIRES, (current + DateUtils.DAY_IN_MILLIS) / 1000);
        // IS_PENDING 1 hides the row from other apps while the bytes are written, and the expiry
        // lets the system discard it if it is never published.
        values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1);

        ContentResolver resolver = context.getContentResolver();
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri insert = resolver.insert(collection, values);
        boolean success = false;
        try (OutputStream out = resolver.openOutputStream(insert)){
            success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // 写入失败时删除已插入的记录
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Removes the half-written row after a write error; this delete runs only from
                // Android 11 on.
                resolver.delete(insert, null);
            }
            return false;
        }

        if (success) {
            // Cleared first so the update changes only these two columns: the item is published
            // and its expiry removed.
            values.clear();
            values.put(MediaStore.Images.ImageColumns.IS_PENDING, 0);
            values.putNull(MediaStore.Images.ImageColumns.DATE_EXPIRES);
            resolver.update(insert, values, null, null);
            return true;
        } else {
            return false;
        }
    }
}
