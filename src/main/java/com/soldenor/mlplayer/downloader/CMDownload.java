/*
 * Binds to CMDownloadService and keeps its IDownloadToService proxy while the connection lasts.
 * Service events come back through one IDownloadCallback stub and are handed unchanged to the
 * listener. Calls must follow this order: bindService, then wait for listener.onServiceConnected
 * before getDownload, startDownload or resumeDownload, then unBindService when finished.
 */
package com.soldenor.mlplayer.downloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * CMDownloadService 的客户端：绑定服务，转发下载请求，把服务的回调交给 listener
 */
public class CMDownload {

    private final Context mContext;
    private final Downloader.OnDownloadListener mListener;
    /**
     * Set in onServiceConnected and cleared on disconnect or unbind; getDownload treats null as
     * not connected, while startDownload and resumeDownload use it directly.
     */
    private IDownloadToService mService;
    /**
     * Holds what bindService returned, so unBindService only calls unbindService after a binding
     * that succeeded.
     */
    private boolean mBound = false;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IDownloadToService.Stub.asInterface(service);
            mListener.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mListener.onServiceDisconnected();
        }
    };

    /**
     * A single stub is passed with every start and resume request, so events from all downloads
     * arrive here and only downid tells them apart.
     */
    private final IDownloadCallback.Stub mCallback = new IDownloadCallback.Stub() {
        @Override
        public void onStart(int downid) {
            mListener.onStart(downid);
        }

        @Override
        public void onProgress(int downid, int progress, long current, long total, long speed) {
            mListener.onProgress(downid, progress, current, total, speed);
        }

        @Override
        public void onPause(int downid) {
            mListener.onPause(downid);
        }

        @Override
        public void onCancel(int downid) {
            mListener.onCancel(downid);
        }

        @Override
        public void onFail(int downid) {
            mListener.onFail(downid);
        }

        @Override
        public void onSuccess(int downid, String path) {
            mListener.onSuccess(downid, path);
        }

        @Override
        public void onDowning(int downid) {
            mListener.onDowning(downid);
        }
    };

    public CMDownload(Context context, Downloader.OnDownloadListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void bindService() {
        // BIND_AUTO_CREATE creates the service if it is not running; a false return leaves mBound
        // false and onServiceConnected never fires.
        mBound = mContext.bindService(new Intent(mContext, CMDownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public void unBindService() {
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
        // Cleared here even when not bound, because Android does not call onServiceDisconnected
        // after an explicit unbind.
        mService = null;
    }

    public Downloader getDownload(String url) {
        // Same lookup with a null MD5.
        return getDownload(url, null);
    }

    /**
     * 服务未连上时为 null
     */
    public Downloader getDownload(String url, String md5) {
        if (mService == null) {
            return null;
        }
        try {
            // A RemoteException gives null, the same result as an unconnected service.
            return mService.findDownloaderWithMD5(url, md5);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void startDownload(String url) {
        try {
            // Passing mCallback with the request routes this download's events to the listener;
            // remote errors are only logged.
            mService.startDownload(url, mCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void resumeDownload(String url) {
        try {
            mService.resumeDownload(url, mCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
