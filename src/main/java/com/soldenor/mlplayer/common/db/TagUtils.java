/*
 * Named integer keys for tags stored on okdownload DownloadTask objects, with helpers that write a
 * status string and a long offset under their keys.
 */
package com.soldenor.mlplayer.common.db;

import com.liulishuo.okdownload.DownloadTask;

/**
 * 课件下载任务（okdownload）上的标签
 */
public class TagUtils {
    public static final int KEY_ID = 0;
    public static final int KEY_TITLE = 1;
    public static final int KEY_STATUS = 2;
    public static final int KEY_OFFSET = 3;

    public static void saveStatus(DownloadTask task, String status) {
        task.addTag(KEY_STATUS, status);
    }

    public static void saveOffset(DownloadTask task, long offset) {
        task.addTag(KEY_OFFSET, offset);
    }
}
