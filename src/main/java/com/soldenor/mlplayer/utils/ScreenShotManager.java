/*
 * Watches a media-store collection and, on each change, checks the newest entry; if it was added
 * within ten seconds and its path contains a keyword, the path goes to onMediaAdded. Subclasses
 * supply another collection and keyword set and override onMediaAdded. Call registerListener to
 * start watching and unregisterListener to stop.
 */
package com.soldenor.mlplayer.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.Locale;

/**
 * 截屏监听：媒体库新增的图片路径像截屏时回调
 */
public class ScreenShotManager {

    private static final String[] SCREENSHOT_KEYWORDS = {
            "screenshot", "screen_shot", "screen-shot", "screen shot", "screencapture",
            "screen_capture", "screen-capture", "screen capture", "screencap", "screen_cap", "截屏"
    };

    public interface OnScreenShotListener {
        void onShot(String path);
    }

    private final Context mContext;
    private final Uri mContentUri;
    private final String[] mKeywords;
    private OnScreenShotListener mListener;
    /**
     * The path last reported, so repeated change notifications for the same file produce only one
     * callback.
     */
    private String mLastPath;
    /**
     * Its handler uses the main looper, so the query in handleMediaChange runs on the main thread.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            handleMediaChange();
        }
    };

    protected ScreenShotManager(Context context, Uri contentUri, String[] keywords) {
        mContext = context.getApplicationContext();
        mContentUri = contentUri;
        mKeywords = keywords;
    }

    public static ScreenShotManager newInstance(Context context) {
        return new ScreenShotManager(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, SCREENSHOT_KEYWORDS);
    }

    public void setListener(OnScreenShotListener listener) {
        mListener = listener;
    }

    public void registerListener() {
        // Passing true also delivers changes for URIs below the collection, such as individual
        // items.
        mContext.getContentResolver().registerContentObserver(mContentUri, true, mObserver);
    }

    public void unregisterListener() {
        mContext.getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * 取最新一条媒体，10 秒内新增且路径含关键字的才算
     */
    private void handleMediaChange() {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(mContentUri,
                    new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED},
                    null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(0);
            long dateAdded = cursor.getLong(1);
            if (path == null || path.equals(mLastPath)
                    || Math.abs(System.currentTimeMillis() / 1000 - dateAdded) > 10) {
                return;
            }
            String lower = path.toLowerCase(Locale.ROOT);
            // Keywords are compared against the lowercased path, so they must be lowercase to
            // match.
            for (String keyword : mKeywords) {
                if (lower.contains(keyword)) {
                    mLastPath = path;
                    onMediaAdded(path);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    protected void onMediaAdded(String path) {
        if (mListener != null) {
            mListener.onShot(path);
        }
    }
}
