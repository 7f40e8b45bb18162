/*
 * AIDL-style one-way binder interface through which the security component reports the init
 * result, a token on success or a code and message on failure. InitListener is the receiving
 * Binder and dispatches each transaction code to initSuccess or initFail after checking the
 * interface token. asInterface returns the listener itself in the same process and a parcelling
 * Proxy otherwise. The descriptor and transaction codes must stay the same on both ends.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 安全组件回调初始化结果的 binder 接口（aidl 形式，oneway）
 */
public interface InitCallbacks extends IInterface {

    void initSuccess(String token) throws RemoteException;

    void initFail(int code, String msg) throws RemoteException;

    abstract class InitListener extends Binder implements InitCallbacks {
        private static final String DESCRIPTOR = "unnamed.InitCallbacks";
        /**
         * Fixed call codes in declaration order; renumbering them makes the peer call the other
         * method.
         */
        static final int TRANSACTION_initSuccess = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_initFail = IBinder.FIRST_CALL_TRANSACTION + 1;

        public InitListener() {
            // With the interface attached, queryLocalInterface returns this listener and no
            // parcels are built in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static InitCallbacks asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A remote binder answers null here, and a Proxy wraps it instead.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof InitCallbacks) {
                return (InitCallbacks) iin;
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
                case TRANSACTION_initSuccess:
                    // The token check throws on a parcel written for another interface before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // The token is the one string after the interface token, as Proxy.initSuccess
                    // writes it.
                    initSuccess(data.readString());
                    return true;
                case TRANSACTION_initFail:
                    data.enforceInterface(DESCRIPTOR);
                    initFail(data.readInt(), data.readString());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements InitCallbacks {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void initSuccess(String token) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(token);
                    // Sent one-way, so this returns as soon as the transaction is queued, without
                    // a result from initSuccess.
                    remote.transact(TRANSACTION_initSuccess, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the parcel returns to the pool on every path.
                    data.recycle();
                }
            }

            @Override
            public void initFail(int code, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    data.writeString(msg);
                    remote.transact(TRANSACTION_initFail, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
