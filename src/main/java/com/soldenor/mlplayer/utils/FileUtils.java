/*
 * Holds file helpers around one cache root. initCacheDirectory sets the root to the app's external
 * files directory, falling back to internal storage, and creates the update, record and image
 * subdirectories. getCacheDirectory initialises lazily from CMGlobal.mApp when the root is unset,
 * and each subdirectory getter rebuilds its path from the root on every call. The rest are
 * standalone helpers: recursive delete, asset copy, size formatting, MD5 hashing and query value
 * lookup.
 */
package com.soldenor.mlplayer.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.soldenor.mlplayer.CMGlobal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DecimalFormat;

/**
 * 文件目录与文件操作
 */
public class FileUtils {

    /**
     * Null until initialised; it is only read and written inside the synchronized methods.
     */
    private static File mCacheDirectory = null;

    /**
     * 初始化个人目录：缓存根目录及其下的 update（应用更新）、record（录音、拍摄）、image（图片缓存）
     */
    public static synchronized void initCacheDirectory(Context context) {
        File root = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, hence the fallback
        // to internal storage.
        if (root == null) {
            root = context.getFilesDir();
        }
        mCacheDirectory = root;
        // These getters call the synchronized getCacheDirectory while this thread already holds
        // the class lock, which is allowed because the lock is reentrant. mkdirs on existing
        // directories has no effect.
        getAppUpdateDir().mkdirs();
        new File(getRecordDir()).mkdirs();
        getImageCacheDir().mkdirs();
    }

    public static synchronized File getCacheDirectory() {
        // Returns null when neither initCacheDirectory has run nor CMGlobal.mApp is set.
        if (mCacheDirectory == null && CMGlobal.mApp != null) {
            initCacheDirectory(CMGlobal.mApp);
        }
        return mCacheDirectory;
    }

    public static File getAppUpdateDir() {
        return new File(getCacheDirectory(), "update");
    }

    public static String getRecordDir() {
        return new File(getCacheDirectory(), "record").getAbsolutePath();
    }

    public static File getImageCacheDir() {
        return new File(getCacheDirectory(), "image");
    }

    /**
     * 清除拍摄的照片和视频,录音
     */
    public static void deleteRecordCacheFiles() {
        // Removes only plain files; subdirectories stay. listFiles gives null when the directory
        // is missing.
        File[] files = new File(getRecordDir()).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * 删除文件或整个目录
     */
    public static void deleteFile(File file) {
        // listFiles returns null for a plain file, which ends the recursion. Children are deleted
        // first so each directory is empty when its own delete runs; failed deletes are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * 把 assets 下的文件或目录复制到 target
     */
    public static void CopyAssetsTo(AssetManager assets, String assetPath, String target) throws IOException {
        // A path that lists no names is treated as a file, so a missing asset makes open throw
        // IOException.
        String[] names = assets.list(assetPath);
        if (names == null || names.length == 0) {
            try (InputStream in = assets.open(assetPath); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[4096];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            }
            return;
        }
        // A directory is recreated under target and each child is copied with both paths extended
        // by its name.
        new File(target).mkdirs();
        for (String name : names) {
            CopyAssetsTo(assets, assetPath + "/" + name, target + "/" + name);
        }
    }

    /**
     * 文件大小格式化，如 1.50MB
     */
    public static String FormetFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        // Examples: 1023 gives "1023B", 1536 gives "1.50KB" and 1572864 gives "1.50MB".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    public static String getFileMD5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[4096];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, length);
                }
            }
            // Signum 1 keeps the digest positive, and %032x restores leading zeros, so the result
            // is always 32 hex characters.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            e.printStackTrace();
            // Returns an empty string on any failure, including a missing file.
            return "";
        }
    }

    /**
     * 取 h5container://ACTION?key=value&... 中 key 的值（原样，不解码），没有时为空串
     */
    public static String getCallBackByURL(String url, String key) {
        if (url == null || url.indexOf('?') < 0) {
            return "";
        }
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            int index = pair.indexOf('=');
            // index > 0 skips pairs with an empty name or no '='; the first matching pair wins.
            if (index > 0 && pair.substring(0, index).equals(key)) {
                return pair.substring(index + 1);
            }
        }
        return "";
    }
}
