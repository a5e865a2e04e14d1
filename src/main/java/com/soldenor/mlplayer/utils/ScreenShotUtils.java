/*
 * Captures a view into a bitmap and writes bitmaps out as PNG. captureWebView draws on the calling
 * thread. saveBitmapToFile does its file work on a new thread and posts success or failure to the
 * main looper, so callbacks always run on the main thread.
 */
package com.soldenor.mlplayer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 截取页面并保存
 */
public class ScreenShotUtils {

    public interface SaveBitmapCallback {
        void onSuccess(File file, String fileName);

        void onFail(Exception e);
    }

    /**
     * 页面当前可见部分的图片，页面尚无大小时为 null
     */
    public static Bitmap captureWebView(WebView webView) {
        if (webView == null || webView.getWidth() <= 0 || webView.getHeight() <= 0) {
            return null;
        }
        // ARGB_8888 uses 4 bytes per pixel, e.g. 1080 x 1920 needs about 8.3 MB.
        Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
        webView.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * 在后台把图片存为 图片目录/name_时间.png，结果在主线程回调
     */
    public static void saveBitmapToFile(Context context, final Bitmap bitmap, String name, final SaveBitmapCallback callback) {
        // Null when shared storage is unavailable; dir.mkdirs then throws inside the thread and
        // the caller gets onFail.
        final File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        final String fileName = name + "_" + System.currentTimeMillis() + ".png";
        // Bound to the main looper whatever thread the caller is on.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    dir.mkdirs();
                    final File file = new File(dir, fileName);
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // PNG is lossless, so the quality value 100 has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    // Posted after try-with-resources has closed the stream, so the file is
                    // complete when onSuccess runs.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(file, fileName);
                        }
                    });
                } catch (final Exception e) {
                    // Failures from creating the directory or opening, writing or closing the file
                    // all arrive here.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFail(e);
                        }
                    });
                }
            }
        }).start();
    }
}
