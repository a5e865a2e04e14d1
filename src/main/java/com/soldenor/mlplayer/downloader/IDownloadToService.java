/*
 * Defines the calls a client makes to the download service and the Binder code that carries them
 * between processes. Clients get the service from Stub.asInterface as either the local object or a
 * Proxy. The two find methods return a Downloader copied through its Parcelable fields.
 * startDownload and resumeDownload pass an IDownloadCallback binder so the service can report back
 * to the caller. onTransact in the service process reads each value in the order the Proxy wrote
 * it, and Default is a do-nothing implementation usable as the fallback for setDefaultImpl.
 */
package com.soldenor.mlplayer.downloader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Both find methods may return null. Through a Proxy the caller receives a fresh Downloader
 * rebuilt from the parcel, so changes to it do not reach the service's object.
 */
public interface IDownloadToService extends IInterface {

    Downloader findDownloader(String downUrl) throws RemoteException;

    Downloader findDownloaderWithMD5(String downUrl, String md5) throws RemoteException;

    void startDownload(String downUrl, IDownloadCallback callback) throws RemoteException;

    void resumeDownload(String downUrl, IDownloadCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IDownloadToService {
        /**
         * Must match the token on the service side. It differs from the callback interface's
         * token, so a binder for one interface fails enforceInterface on the other.
         */
        private static final String DESCRIPTOR = "com.soldenor.mlplayer.downloader.IDownloadToService";
        /**
         * Consecutive codes from FIRST_CALL_TRANSACTION, shared by the Proxy and onTransact; both
         * sides must use the same numbering.
         */
        static final int TRANSACTION_findDownloader = (Stub.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_findDownloaderWithMD5 = (Stub.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_startDownload = (Stub.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_resumeDownload = (Stub.FIRST_CALL_TRANSACTION + 3);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives null for a null binder, the Stub itself within one process, and otherwise a Proxy
         * over the remote binder.
         */
        public static IDownloadToService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IDownloadToService) {
                return (IDownloadToService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Service side: each case checks the token, reads the arguments in Proxy order, calls the
         * method and writes the result after a no-exception marker.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_findDownloader: {
                    data.enforceInterface(DESCRIPTOR);
                    Downloader _result = this.findDownloader(data.readString());
                    reply.writeNoException();
                    // The reply holds the no-exception marker, then 1 followed by the Downloader
                    // fields, or just 0 for null. The Proxy reads the same layout.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_findDownloaderWithMD5: {
                    data.enforceInterface(DESCRIPTOR);
                    Downloader _result = this.findDownloaderWithMD5(data.readString(), data.readString());
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_startDownload: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a raw binder and is wrapped by
                    // IDownloadCallback.Stub.asInterface. That yields a Proxy to the client's
                    // callback, the callback itself when both run in one process, or null if none
                    // was sent.
                    this.startDownload(data.readString(), IDownloadCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resumeDownload: {
                    data.enforceInterface(DESCRIPTOR);
                    this.resumeDownload(data.readString(), IDownloadCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side forwarder. Each method writes the token and arguments, sends them with flags
         * 0 and waits. It falls back to the default if transact returns false and recycles both
         * parcels in finally.
         */
        private static class Proxy implements IDownloadToService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public Downloader findDownloader(String downUrl) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Downloader _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(downUrl);
                    boolean _status = mRemote.transact(TRANSACTION_findDownloader, data, reply, 0);
                    // The fallback's result is returned directly, skipping the reply parsing
                    // below; the finally block still recycles both parcels.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().findDownloader(downUrl);
                    }
                    reply.readException();
                    // A leading 0 means the service returned null. Otherwise the Downloader is
                    // rebuilt from the fields that follow, in writeToParcel order.
                    if (0 != reply.readInt()) {
                        _result = Downloader.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            public Downloader findDownloaderWithMD5(String downUrl, String md5) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Downloader _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(downUrl);
                    data.writeString(md5);
                    boolean _status = mRemote.transact(TRANSACTION_findDownloaderWithMD5, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().findDownloaderWithMD5(downUrl, md5);
                    }
                    reply.readException();
                    if (0 != reply.readInt()) {
                        _result = Downloader.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            public void startDownload(String downUrl, IDownloadCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(downUrl);
                    // Sends the callback's binder, or null when no callback is given, so the
                    // service can call back into this process.
                    data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    boolean _status = mRemote.transact(TRANSACTION_startDownload, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().startDownload(downUrl, callback);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void resumeDownload(String downUrl, IDownloadCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(downUrl);
                    data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    boolean _status = mRemote.transact(TRANSACTION_resumeDownload, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().resumeDownload(downUrl, callback);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Fallback shared by every Proxy instance of this interface, read through
             * getDefaultImpl.
             */
            public static IDownloadToService sDefaultImpl;

        }

        /**
         * Accepts one non-null fallback per process. Once one is stored, any further call throws
         * IllegalStateException; a null impl stores nothing and returns false.
         */
        public static boolean setDefaultImpl(IDownloadToService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IDownloadToService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

    }

    /**
     * Returns null from both find methods, ignores start and resume requests, and has a null
     * binder.
     */
    class Default implements IDownloadToService {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public Downloader findDownloader(String downUrl) throws RemoteException {
            return null;
        }

        @Override
        public Downloader findDownloaderWithMD5(String downUrl, String md5) throws RemoteException {
            return null;
        }

        @Override
        public void startDownload(String downUrl, IDownloadCallback callback) throws RemoteException {

        }

        @Override
        public void resumeDownload(String downUrl, IDownloadCallback callback) throws RemoteException {

        }
    }

}
