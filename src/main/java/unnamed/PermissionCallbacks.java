/*
 * Carries the result of a permission request back to whoever asked, as a one-way binder call. The
 * receiving side subclasses PermissionListener and implements the two methods. A sender holding
 * only an IBinder wraps it with asInterface and calls the Proxy, which packs the arguments into a
 * Parcel that onTransact unpacks on the other end. Both ends must agree on the transaction codes
 * and on the field order, an int then a String for a failure.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 安全组件回调权限请求结果的 binder 接口（aidl 形式，oneway）
 */
public interface PermissionCallbacks extends IInterface {

    void requestSuccess() throws RemoteException;

    void requestFail(int code, String msg) throws RemoteException;

    abstract class PermissionListener extends Binder implements PermissionCallbacks {
        /**
         * Written first into every request and checked by enforceInterface in onTransact; if the
         * two ends use different strings, the call is rejected.
         */
        private static final String DESCRIPTOR = "unnamed.PermissionCallbacks";
        /**
         * Success takes the first call code and failure the next; swapping them on only one side
         * would deliver a success as a failure.
         */
        static final int TRANSACTION_requestSuccess = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_requestFail = IBinder.FIRST_CALL_TRANSACTION + 1;

        public PermissionListener() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PermissionCallbacks asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Within the same process this returns the listener itself, so calls reach it directly
            // with no Parcel; across processes a Proxy is built instead.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof PermissionCallbacks) {
                return (PermissionCallbacks) iin;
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
                case TRANSACTION_requestSuccess:
                    data.enforceInterface(DESCRIPTOR);
                    requestSuccess();
                    return true;
                case TRANSACTION_requestFail:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads code and then msg, the order the Proxy wrote them. Nothing goes into
                    // reply, because the sender passes no reply Parcel for a one-way call.
                    requestFail(data.readInt(), data.readString());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements PermissionCallbacks {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void requestSuccess() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY lets transact return without waiting for the listener to run.
                    remote.transact(TRANSACTION_requestSuccess, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }

            @Override
            public void requestFail(int code, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    data.writeString(msg);
                    remote.transact(TRANSACTION_requestFail, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
