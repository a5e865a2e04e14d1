/*
 * Runtime permission helper in which the request code indexes a fixed permission table; callers
 * forward the activity's permission result here, so both paths end in the same PermissionGrant
 * callbacks.
 */
package com.soldenor.mlplayer.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 动态权限：请求码即下标
 */
public class PermissionUtils {

    /**
     * Indexes 1 and 5 name the same permission but give distinct request codes, so callers can
     * tell the two purposes apart.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,                 // 0 相机
            Manifest.permission.READ_EXTERNAL_STORAGE,  // 1 读存储
            Manifest.permission.WRITE_EXTERNAL_STORAGE, // 2 写存储
            Manifest.permission.RECORD_AUDIO,           // 3 录音
            Manifest.permission.MODIFY_AUDIO_SETTINGS,  // 4 音频设置
            Manifest.permission.READ_EXTERNAL_STORAGE,  // 5 截屏监听（读图片）
    };

    public interface PermissionGrant {
        void onPermissionGranted(int requestCode);

        void onPermissionDenied();
    }

    /**
     * 已有权限时直接回调，否则向系统请求，结果经 requestPermissionsResult 回调
     */
    public static void requestPermission(Activity activity, int requestCode, PermissionGrant grant) {
        // requestCode must be 0 to 5; any other value throws ArrayIndexOutOfBoundsException.
        String permission = PERMISSIONS[requestCode];
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            grant.onPermissionGranted(requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    public static void requestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                int[] grantResults, PermissionGrant grant) {
        // An empty result array, as delivered when the request is interrupted, counts as a denial.
        if (grantResults.length == 0) {
            grant.onPermissionDenied();
            return;
        }
        // A single non-granted entry makes the whole request count as denied.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                grant.onPermissionDenied();
                return;
            }
        }
        grant.onPermissionGranted(requestCode);
    }
}
