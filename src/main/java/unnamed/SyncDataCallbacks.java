/*
 * Notifies the caller through a one-way binder call whether syncing server data succeeded. Success
 * carries no data; failure carries an int code and a message. The receiver extends
 * SyncDataListener. Senders turn an IBinder into a SyncDataCallbacks with asInterface and call
 * through the Proxy, whose Parcel layout must match what onTransact reads.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 安全组件回调同步服务器数据结果的 binder 接口（aidl 形式，oneway）
 */
public interface SyncDataCallbacks extends IInterface {

    void syncDataSuccess() throws RemoteException;

    void syncDataFail(int code, String msg) throws RemoteException;

    abstract class SyncDataListener extends Binder implements SyncDataCallbacks {
        /**
         * The token that starts every Parcel; enforceInterface in onTransact rejects Parcels that
         * carry another.
         */
        private static final String DESCRIPTOR = "unnamed.SyncDataCallbacks";
        /**
         * Success is FIRST_CALL_TRANSACTION and failure is one above; these values are the only
         * way onTransact tells the two calls apart.
         */
        static final int TRANSACTION_syncDataSuccess = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_syncDataFail = IBinder.FIRST_CALL_TRANSACTION + 1;

        public SyncDataListener() {
            attachInterface(this, DESCRIPTOR);
        }

        public static SyncDataCallbacks asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A listener in the same process comes back unchanged and is called directly; other
            // binders go through a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof SyncDataCallbacks) {
                return (SyncDataCallbacks) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_syncDataSuccess:
                    data.enforceInterface(DESCRIPTOR);
                    // Success has no fields, so after the token check there is nothing to read.
                    syncDataSuccess();
                    return true;
                case TRANSACTION_syncDataFail:
                    data.enforceInterface(DESCRIPTOR);
                    // code and then msg, in the same order as the Proxy's writeInt and
                    // writeString.
                    syncDataFail(data.readInt(), data.readString());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements SyncDataCallbacks {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void syncDataSuccess() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // One-way with no reply Parcel: transact returns without waiting for
                    // syncDataSuccess to run.
                    remote.transact(TRANSACTION_syncDataSuccess, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void syncDataFail(int code, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    data.writeString(msg);
                    remote.transact(TRANSACTION_syncDataFail, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the Parcel is returned even when transact fails.
                    data.recycle();
                }
            }
        }
    }
}
