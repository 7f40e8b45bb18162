/*
 * Reports the outcome of a registration back to the caller through a one-way binder call. On
 * success it passes a device tag string; on failure it passes an int code and a message. A
 * receiver subclasses RegisterListener. A sender turns an IBinder into a RegisterCallbacks with
 * asInterface and calls through the Proxy, which writes the token and the arguments that
 * onTransact reads back in the same order.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 安全组件回调注册结果的 binder 接口（aidl 形式，oneway）
 */
public interface RegisterCallbacks extends IInterface {

    void registerSuccess(String deviceTag) throws RemoteException;

    void registerFail(int code, String msg) throws RemoteException;

    abstract class RegisterListener extends Binder implements RegisterCallbacks {
        /**
         * Must be identical in the Proxy and onTransact, because enforceInterface compares it with
         * the token at the head of each Parcel.
         */
        private static final String DESCRIPTOR = "unnamed.RegisterCallbacks";
        /**
         * registerSuccess is the first call code and registerFail the second; the switch in
         * onTransact depends on exactly these values.
         */
        static final int TRANSACTION_registerSuccess = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_registerFail = IBinder.FIRST_CALL_TRANSACTION + 1;

        public RegisterListener() {
            attachInterface(this, DESCRIPTOR);
        }

        public static RegisterCallbacks asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A listener in the same process is returned as is, with no marshalling; a binder from
            // another process gets a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof RegisterCallbacks) {
                return (RegisterCallbacks) iin;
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
                case TRANSACTION_registerSuccess:
                    data.enforceInterface(DESCRIPTOR);
                    // A null deviceTag written by the Proxy reads back as null here, so
                    // registerSuccess can receive null.
                    registerSuccess(data.readString());
                    return true;
                case TRANSACTION_registerFail:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads code and then msg, the order in which registerFail in the Proxy writes
                    // them.
                    registerFail(data.readInt(), data.readString());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements RegisterCallbacks {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerSuccess(String deviceTag) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(deviceTag);
                    // FLAG_ONEWAY with a null reply: the call returns without waiting for the
                    // listener.
                    remote.transact(TRANSACTION_registerSuccess, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled Parcel is returned even if transact
                    // throws.
                    data.recycle();
                }
            }

            @Override
            public void registerFail(int code, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    data.writeString(msg);
                    remote.transact(TRANSACTION_registerFail, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
