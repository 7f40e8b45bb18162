/*
 * AIDL-style one-way binder interface through which the security component returns the device tag
 * or a failure code and message. DeviceTagListener receives: it attaches itself under the
 * descriptor, checks each incoming parcel's token and calls getDeviceTagSuccess or
 * getDeviceTagFail. A remote holder of that binder goes through the Proxy, which writes the same
 * token and arguments in the same order. Descriptor, codes and argument order make up the contract
 * between the two processes.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 安全组件回调获取设备标识结果的 binder 接口（aidl 形式，oneway）
 */
public interface DeviceTagCallbacks extends IInterface {

    void getDeviceTagSuccess(String deviceTag) throws RemoteException;

    void getDeviceTagFail(int code, String msg) throws RemoteException;

    abstract class DeviceTagListener extends Binder implements DeviceTagCallbacks {
        private static final String DESCRIPTOR = "unnamed.DeviceTagCallbacks";
        /**
         * Success is the first call code and failure the next; both sides must number them alike.
         */
        static final int TRANSACTION_getDeviceTagSuccess = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getDeviceTagFail = IBinder.FIRST_CALL_TRANSACTION + 1;

        public DeviceTagListener() {
            // Registers this object under the descriptor so asInterface finds it when the binder
            // is local.
            attachInterface(this, DESCRIPTOR);
        }

        public static DeviceTagCallbacks asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A local binder answers with the listener itself, which is then called directly on
            // the calling thread.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof DeviceTagCallbacks) {
                return (DeviceTagCallbacks) iin;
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
                case TRANSACTION_getDeviceTagSuccess:
                    // A parcel whose token names a different interface makes enforceInterface
                    // throw, and the method is not called.
                    data.enforceInterface(DESCRIPTOR);
                    // The tag is the only argument; it is read back as the single string the Proxy
                    // wrote after the token.
                    getDeviceTagSuccess(data.readString());
                    return true;
                case TRANSACTION_getDeviceTagFail:
                    data.enforceInterface(DESCRIPTOR);
                    // The code is read before the message, matching the write order in
                    // Proxy.getDeviceTagFail.
                    getDeviceTagFail(data.readInt(), data.readString());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements DeviceTagCallbacks {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void getDeviceTagSuccess(String deviceTag) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(deviceTag);
                    // One-way: transact does not wait for the listener, and no reply parcel is
                    // passed.
                    remote.transact(TRANSACTION_getDeviceTagSuccess, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The obtained parcel goes back to the pool whether or not transact threw.
                    data.recycle();
                }
            }

            @Override
            public void getDeviceTagFail(int code, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    data.writeString(msg);
                    remote.transact(TRANSACTION_getDeviceTagFail, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
