/*
 * Defines the callbacks a download reports through and the Binder code that carries them between
 * processes. A receiver extends Stub. asInterface hands callers either that local object or a
 * Proxy that packs each call's arguments into a Parcel and sends them with a fixed transaction
 * code. On the receiving side onTransact matches the code, checks the interface token, unpacks the
 * arguments in the same order and invokes the matching method. Default does nothing, and
 * setDefaultImpl registers one process-wide fallback that a Proxy uses when transact returns
 * false.
 */
package com.soldenor.mlplayer.downloader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each method carries the downid of the download it concerns. When called through a Proxy, any of
 * them may throw RemoteException.
 */
public interface IDownloadCallback extends IInterface {
    void onStart(int downid) throws RemoteException;

    void onProgress(int downid, int progress, long current, long total, long speed) throws RemoteException;

    void onPause(int downid) throws RemoteException;

    void onCancel(int downid) throws RemoteException;

    void onFail(int downid) throws RemoteException;

    void onSuccess(int downid, String path) throws RemoteException;

    void onDowning(int downid) throws RemoteException;

    abstract class Stub extends Binder implements IDownloadCallback {
        /**
         * Token written at the start of every request and checked by enforceInterface. Both
         * processes must use the same string or the call is rejected.
         */
        private static final String DESCRIPTOR = "com.soldenor.mlplayer.downloader.IDownloadCallback";
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION, so onStart is the first and
         * onDowning is six above it. Sender and receiver must agree on each number, so a new
         * method needs the next free number rather than shifting existing ones.
         */
        static final int TRANSACTION_onStart = (Stub.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_onProgress = (Stub.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onPause = (Stub.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onCancel = (Stub.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onFail = (Stub.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onSuccess = (Stub.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_onDowning = (Stub.FIRST_CALL_TRANSACTION + 6);

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface in the same process
         * finds it.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the object itself when the binder lives in this
         * process. Otherwise it returns a Proxy that forwards calls over Binder.
         */
        public static IDownloadCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IDownloadCallback) {
                return (IDownloadCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * For each known code it checks the token, reads the arguments in the order the Proxy
         * wrote them, runs the method and writes a no-exception marker. INTERFACE_TRANSACTION
         * answers with DESCRIPTOR, and unknown codes fall through to Binder's own handling.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onStart: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onStart(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so these reads match the Proxy's
                    // writes: downid, progress, current, total, speed.
                    this.onProgress(data.readInt(), data.readInt(), data.readLong(), data.readLong(), data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onPause: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onPause(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onCancel: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onCancel(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFail: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onFail(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSuccess: {
                    data.enforceInterface(DESCRIPTOR);
                    // The path is read as a string after the int id, the order in which the
                    // Proxy's onSuccess writes them.
                    this.onSuccess(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDowning: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onDowning(data.readInt());
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDownloadCallback {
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

            /**
             * Each Proxy method follows the same steps: write the token and arguments, then call
             * transact with flags 0 so the caller waits for the reply. readException then rethrows
             * any exception the other side reported. If transact returns false and a default is
             * registered, the call goes to that default instead. Both parcels come from
             * Parcel.obtain and are recycled in finally, even when an exception is thrown.
             */
            public void onStart(int downid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(downid);
                    boolean _status = mRemote.transact(TRANSACTION_onStart, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onStart(downid);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Arguments are written in the order onTransact reads them: two ints (downid,
             * progress), then three longs.
             */
            public void onProgress(int downid, int progress, long current, long total, long speed) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(downid);
                    data.writeInt(progress);
                    data.writeLong(current);
                    data.writeLong(total);
                    data.writeLong(speed);
                    boolean _status = mRemote.transact(TRANSACTION_onProgress, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onProgress(downid, progress, current, total, speed);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onPause(int downid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(downid);
                    boolean _status = mRemote.transact(TRANSACTION_onPause, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onPause(downid);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onCancel(int downid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(downid);
                    boolean _status = mRemote.transact(TRANSACTION_onCancel, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onCancel(downid);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onFail(int downid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(downid);
                    boolean _status = mRemote.transact(TRANSACTION_onFail, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onFail(downid);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * A null path is written as a null string and read back as null by onTransact.
             */
            public void onSuccess(int downid, String path) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(downid);
                    data.writeString(path);
                    boolean _status = mRemote.transact(TRANSACTION_onSuccess, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onSuccess(downid, path);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onDowning(int downid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(downid);
                    boolean _status = mRemote.transact(TRANSACTION_onDowning, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onDowning(downid);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Process-wide fallback shared by every Proxy of this interface, set once through
             * setDefaultImpl.
             */
            public static IDownloadCallback sDefaultImpl;

        }

        /**
         * Sets the fallback once. Any call after a non-null impl is stored throws
         * IllegalStateException. A null impl stores nothing and returns false, so a later call can
         * still set one.
         */
        public static boolean setDefaultImpl(IDownloadCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IDownloadCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }


    }


    /**
     * Implementation whose methods do nothing and whose asBinder returns null; it can serve as the
     * fallback passed to setDefaultImpl.
     */
    class Default implements IDownloadCallback {
        @Override
        public void onStart(int downid) throws RemoteException {

        }

        @Override
        public void onProgress(int downid, int progress, long current, long total, long speed) throws RemoteException {

        }

        @Override
        public void onPause(int downid) throws RemoteException {

        }

        @Override
        public void onCancel(int downid) throws RemoteException {

        }

        @Override
        public void onFail(int downid) throws RemoteException {

        }

        @Override
        public void onSuccess(int downid, String path) throws RemoteException {

        }

        @Override
        public void onDowning(int downid) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
