/*
 * Reuses ScreenShotManager's media-store watching on the video collection with recording keywords,
 * and routes matches to its own listener instead of the screenshot one.
 */
package com.soldenor.mlplayer.utils;

import android.content.Context;
import android.provider.MediaStore;

/**
 * 录屏监听：媒体库新增的视频路径像录屏时回调
 */
public class ScreenRecorderManager extends ScreenShotManager {

    /**
     * Matched as substrings of the lowercased file path.
     */
    private static final String[] RECORDER_KEYWORDS = {
            "screenrecord", "screen_record", "screen-record", "screen record", "录屏"
    };

    public interface OnScreenRecorderListener {
        void onRecorder(String path);
    }

    private OnScreenRecorderListener mListener;

    private ScreenRecorderManager(Context context) {
        super(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, RECORDER_KEYWORDS);
    }

    public static ScreenRecorderManager newInstance(Context context) {
        return new ScreenRecorderManager(context);
    }

    public void setListener(OnScreenRecorderListener listener) {
        mListener = listener;
    }

    /**
     * Overrides the base hook, so a listener set through the base setListener is never called for
     * this class.
     */
    @Override
    protected void onMediaAdded(String path) {
        if (mListener != null) {
            mListener.onRecorder(path);
        }
    }
}
