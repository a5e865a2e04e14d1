/*
 * Static watcher on the Screenshots folders under the public Pictures and DCIM directories,
 * reporting each newly created file's full path to one shared callback.
 */
package com.soldenor.mlplayer.utils;

import android.os.Environment;
import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 截屏目录监听：Pictures/Screenshots、DCIM/Screenshots 下新建文件时回调其路径
 */
public class ShotFileObserverUtils {

    public interface ISnapShotCallBack {
        void snapShotTaken(String path);
    }

    private static ISnapShotCallBack mCallBack;
    /**
     * Kept in a list so the observers stay referenced while watching and can all be stopped later.
     */
    private static final List<FileObserver> mObservers = new ArrayList<>();

    public static void setSnapShotCallBack(ISnapShotCallBack callBack) {
        mCallBack = callBack;
    }

    public static synchronized void startSnapshotWatching() {
        // Stops any earlier watchers first, so repeated calls do not stack duplicate observers.
        stopSnapshotWatching();
        for (String parent : new String[]{Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM}) {
            final String dir = new File(Environment.getExternalStoragePublicDirectory(parent), "Screenshots").getPath();
            FileObserver observer = new FileObserver(dir, FileObserver.CREATE) {
                @Override
                public void onEvent(int event, String path) {
                    // path is the name relative to dir, so a.png becomes dir/a.png; events run on
                    // the FileObserver thread, not the main thread.
                    if (path != null && mCallBack != null) {
                        mCallBack.snapShotTaken(dir + File.separator + path);
                    }
                }
            };
            observer.startWatching();
            mObservers.add(observer);
        }
    }

    public static synchronized void stopSnapshotWatching() {
        for (FileObserver observer : mObservers) {
            observer.stopWatching();
        }
        mObservers.clear();
    }
}
