/*
 * AIDL-style one-way binder interface through which the security component reports an activation
 * result. ActivateListener is the receiving side: a Binder that unpacks incoming transactions and
 * calls the abstract methods. asInterface gives callers either that local object or a Proxy that
 * writes the same parcels and sends them one-way. Both sides must agree on the descriptor string,
 * the transaction numbers and the argument order.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 安全组件回调激活结果的 binder 接口（aidl 形式，oneway）
 */
public interface ActivateCallbacks extends IInterface {

    void activateSuccess() throws RemoteException;

    void activateFail(int code, String msg) throws RemoteException;

    abstract class ActivateListener extends Binder implements ActivateCallbacks {
        private static final String DESCRIPTOR = "unnamed.ActivateCallbacks";
        /**
         * Codes start at FIRST_CALL_TRANSACTION and follow declaration order; a peer built with
         * other numbers would reach the wrong method.
         */
        static final int TRANSACTION_activateSuccess = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_activateFail = IBinder.FIRST_CALL_TRANSACTION + 1;

        public ActivateListener() {
            // attachInterface lets queryLocalInterface find this object, so callers in the same
            // process skip parcelling.
            attachInterface(this, DESCRIPTOR);
        }

        public static ActivateCallbacks asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the listener itself comes back and is called directly, so the
            // callback runs on the caller's thread, not on a binder thread.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ActivateCallbacks) {
                return (ActivateCallbacks) iin;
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
                case TRANSACTION_activateSuccess:
                    // enforceInterface checks the token the Proxy wrote first and throws instead
                    // of calling the method when it does not match.
                    data.enforceInterface(DESCRIPTOR);
                    activateSuccess();
                    return true;
                case TRANSACTION_activateFail:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order Proxy.activateFail writes them: the int,
                    // then the string.
                    activateFail(data.readInt(), data.readString());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ActivateCallbacks {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void activateSuccess() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY makes transact return without waiting, so there is no reply
                    // parcel and the receiver's result is never seen here.
                    remote.transact(TRANSACTION_activateSuccess, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the pooled parcel even when transact throws.
                    data.recycle();
                }
            }

            @Override
            public void activateFail(int code, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    data.writeString(msg);
                    remote.transact(TRANSACTION_activateFail, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
