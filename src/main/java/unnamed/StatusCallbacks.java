/*
 * Sends the result of a status query back to the caller as a one-way binder call: an int status on
 * success, or an int code and a message on failure. A receiver subclasses StatusListener. A sender
 * wraps the IBinder it holds with asInterface, and the Proxy marshals the arguments. onTransact
 * checks the token, reads the fields in the order they were written and calls the listener's
 * method.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 安全组件回调状态查询结果的 binder 接口（aidl 形式，oneway）
 */
public interface StatusCallbacks extends IInterface {

    void getStatusSuccess(int status) throws RemoteException;

    void getStatusFail(int code, String msg) throws RemoteException;

    abstract class StatusListener extends Binder implements StatusCallbacks {
        /**
         * Shared by the Proxy, which writes it, and onTransact, which checks it against each
         * incoming Parcel.
         */
        private static final String DESCRIPTOR = "unnamed.StatusCallbacks";
        /**
         * The two codes start at FIRST_CALL_TRANSACTION and identify which method onTransact
         * invokes; both sides must use the same values.
         */
        static final int TRANSACTION_getStatusSuccess = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getStatusFail = IBinder.FIRST_CALL_TRANSACTION + 1;

        public StatusListener() {
            attachInterface(this, DESCRIPTOR);
        }

        public static StatusCallbacks asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Returns the local listener when it lives in this process, so no Parcel is used, and
            // wraps a foreign binder in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof StatusCallbacks) {
                return (StatusCallbacks) iin;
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
                case TRANSACTION_getStatusSuccess:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the single int the Proxy wrote after the token; both success and
                    // failure begin with an int, so only the code keeps them apart.
                    getStatusSuccess(data.readInt());
                    return true;
                case TRANSACTION_getStatusFail:
                    data.enforceInterface(DESCRIPTOR);
                    // The failure code is read before the message, the order in which
                    // getStatusFail in the Proxy writes them.
                    getStatusFail(data.readInt(), data.readString());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements StatusCallbacks {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void getStatusSuccess(int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status);
                    // FLAG_ONEWAY and a null reply: the sender does not wait for the listener, and
                    // nothing comes back.
                    remote.transact(TRANSACTION_getStatusSuccess, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The Parcel goes back to the pool in finally, whether or not transact throws.
                    data.recycle();
                }
            }

            @Override
            public void getStatusFail(int code, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    data.writeString(msg);
                    remote.transact(TRANSACTION_getStatusFail, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
