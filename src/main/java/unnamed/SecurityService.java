/*
 * Defines the binder contract between an SDK caller and the security component's service, with a
 * client Proxy and a server-side ServiceStub. getVersion and getLockedReason return their answer
 * in the reply Parcel. The other eight methods return nothing and hand over a callback binder,
 * through which the service later reports the result with one-way calls. Every call is synchronous
 * and carries the SDK version code and name. The five account calls also carry an appId and token,
 * in a fixed layout shared by Proxy.call and onTransact. Any change to a method's fields must be
 * made on both sides in the same order.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 安全组件服务的 binder 接口（aidl 形式）
 */
public interface SecurityService extends IInterface {

    void init(String appId, String appSecret, String packageName, int sdkVersionCode, String sdkVersionName,
            InitCallbacks callback) throws RemoteException;

    String getVersion(int sdkVersionCode, String sdkVersionName) throws RemoteException;

    void getStatus(String appId, String token, int sdkVersionCode, String sdkVersionName,
            StatusCallbacks callback) throws RemoteException;

    int getLockedReason(int sdkVersionCode, String sdkVersionName) throws RemoteException;

    void register(String appId, String token, int sdkVersionCode, String sdkVersionName,
            RegisterCallbacks callback) throws RemoteException;

    void activate(String appId, String token, int sdkVersionCode, String sdkVersionName,
            ActivateCallbacks callback) throws RemoteException;

    void syncServerData(String appId, String token, int sdkVersionCode, String sdkVersionName,
            SyncDataCallbacks callback) throws RemoteException;

    void getDeviceTag(String appId, String token, int sdkVersionCode, String sdkVersionName,
            DeviceTagCallbacks callback) throws RemoteException;

    void requestPermissions(int sdkVersionCode, String sdkVersionName, PermissionCallbacks callback)
            throws RemoteException;

    void requestPrivacyPolicy(int sdkVersionCode, String sdkVersionName, PrivacyPolicyCallbacks callback)
            throws RemoteException;

    abstract class ServiceStub extends Binder implements SecurityService {
        /**
         * Written by every Proxy call and checked once in onTransact for all ten methods.
         */
        private static final String DESCRIPTOR = "unnamed.SecurityService";
        /**
         * The ten codes are consecutive, with init lowest and requestPrivacyPolicy highest. The
         * range check in onTransact relies on this, so a new method needs the next code and a new
         * upper bound in that check.
         */
        static final int TRANSACTION_init = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getStatus = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getLockedReason = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_activate = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_syncServerData = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getDeviceTag = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_requestPermissions = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_requestPrivacyPolicy = IBinder.FIRST_CALL_TRANSACTION + 9;

        public ServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the stub itself when the service runs in the caller's process, and a Proxy
         * otherwise; a null binder gives null.
         */
        public static SecurityService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof SecurityService) {
                return (SecurityService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The interface-name query carries no token, so it is answered before
            // enforceInterface.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the ten go to Binder's own handling before the token check, so system
            // transactions are not rejected.
            if (code < TRANSACTION_init || code > TRANSACTION_requestPrivacyPolicy) {
                return super.onTransact(code, data, reply, flags);
            }
            // One token check covers all ten methods; a caller with the wrong descriptor gets an
            // exception before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_init:
                    // Fields are read in the order Proxy.init writes them: appId, appSecret,
                    // packageName, version code, version name, then the callback binder. A null
                    // binder reaches init as a null callback.
                    init(data.readString(), data.readString(), data.readString(), data.readInt(), data.readString(),
                            InitCallbacks.InitListener.asInterface(data.readStrongBinder()));
                    // The no-exception header must come before any result, because the Proxy calls
                    // readException before reading a value.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getVersion: {
                    String result = getVersion(data.readInt(), data.readString());
                    reply.writeNoException();
                    // The result follows the header, and Proxy.getVersion reads it only after
                    // readException.
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getLockedReason: {
                    int result = getLockedReason(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // These two calls carry no appId or token, matching Proxy.call, which skips those
                // fields for these codes.
                case TRANSACTION_requestPermissions:
                    requestPermissions(data.readInt(), data.readString(),
                            PermissionCallbacks.PermissionListener.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_requestPrivacyPolicy:
                    requestPrivacyPolicy(data.readInt(), data.readString(),
                            PrivacyPolicyCallbacks.PrivacyPolicyListener.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    break;
            }
            // The five account calls share one layout: appId, token, version code, version name,
            // callback binder. They are read once here and dispatched below, so this read order is
            // fixed for all five.
            String appId = data.readString();
            String token = data.readString();
            int sdkVersionCode = data.readInt();
            String sdkVersionName = data.readString();
            IBinder callback = data.readStrongBinder();
            switch (code) {
                case TRANSACTION_getStatus:
                    getStatus(appId, token, sdkVersionCode, sdkVersionName,
                            StatusCallbacks.StatusListener.asInterface(callback));
                    break;
                case TRANSACTION_register:
                    register(appId, token, sdkVersionCode, sdkVersionName,
                            RegisterCallbacks.RegisterListener.asInterface(callback));
                    break;
                case TRANSACTION_activate:
                    activate(appId, token, sdkVersionCode, sdkVersionName,
                            ActivateCallbacks.ActivateListener.asInterface(callback));
                    break;
                case TRANSACTION_syncServerData:
                    syncServerData(appId, token, sdkVersionCode, sdkVersionName,
                            SyncDataCallbacks.SyncDataListener.asInterface(callback));
                    break;
                // Only getDeviceTag reaches this branch. The range check and the first switch
                // leave five codes, and the other four have their own cases.
                default:
                    getDeviceTag(appId, token, sdkVersionCode, sdkVersionName,
                            DeviceTagCallbacks.DeviceTagListener.asInterface(callback));
                    break;
            }
            // One header for all five account calls; they return nothing else and answer later
            // through their callback.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements SecurityService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void init(String appId, String appSecret, String packageName, int sdkVersionCode,
                    String sdkVersionName, InitCallbacks callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeString(appSecret);
                    data.writeString(packageName);
                    data.writeInt(sdkVersionCode);
                    data.writeString(sdkVersionName);
                    // Only the callback's binder crosses the process boundary, and a missing
                    // callback is sent as a null binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 make this a blocking call. The caller waits until onTransact on the
                    // service side returns, but the actual result comes later through the
                    // callback.
                    remote.transact(TRANSACTION_init, data, reply, 0);
                    // Rethrows an exception the service reported in the reply before anything else
                    // is used.
                    reply.readException();
                } finally {
                    // Both Parcels are recycled in finally, also when transact or readException
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getVersion(int sdkVersionCode, String sdkVersionName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(sdkVersionCode);
                    data.writeString(sdkVersionName);
                    remote.transact(TRANSACTION_getVersion, data, reply, 0);
                    reply.readException();
                    // The String is read after readException, mirroring the stub, which writes the
                    // header first.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getLockedReason(int sdkVersionCode, String sdkVersionName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(sdkVersionCode);
                    data.writeString(sdkVersionName);
                    remote.transact(TRANSACTION_getLockedReason, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void getStatus(String appId, String token, int sdkVersionCode, String sdkVersionName,
                    StatusCallbacks callback) throws RemoteException {
                // The five account calls and the two request calls all go through call, so their
                // Parcel layout is defined in one place.
                call(TRANSACTION_getStatus, appId, token, sdkVersionCode, sdkVersionName, callback);
            }

            @Override
            public void register(String appId, String token, int sdkVersionCode, String sdkVersionName,
                    RegisterCallbacks callback) throws RemoteException {
                call(TRANSACTION_register, appId, token, sdkVersionCode, sdkVersionName, callback);
            }

            @Override
            public void activate(String appId, String token, int sdkVersionCode, String sdkVersionName,
                    ActivateCallbacks callback) throws RemoteException {
                call(TRANSACTION_activate, appId, token, sdkVersionCode, sdkVersionName, callback);
            }

            @Override
            public void syncServerData(String appId, String token, int sdkVersionCode, String sdkVersionName,
                    SyncDataCallbacks callback) throws RemoteException {
                call(TRANSACTION_syncServerData, appId, token, sdkVersionCode, sdkVersionName, callback);
            }

            @Override
            public void getDeviceTag(String appId, String token, int sdkVersionCode, String sdkVersionName,
                    DeviceTagCallbacks callback) throws RemoteException {
                call(TRANSACTION_getDeviceTag, appId, token, sdkVersionCode, sdkVersionName, callback);
            }

            @Override
            public void requestPermissions(int sdkVersionCode, String sdkVersionName, PermissionCallbacks callback)
                    throws RemoteException {
                // The nulls passed for appId and token are never written, because call skips those
                // fields for this code.
                call(TRANSACTION_requestPermissions, null, null, sdkVersionCode, sdkVersionName, callback);
            }

            @Override
            public void requestPrivacyPolicy(int sdkVersionCode, String sdkVersionName,
                    PrivacyPolicyCallbacks callback) throws RemoteException {
                call(TRANSACTION_requestPrivacyPolicy, null, null, sdkVersionCode, sdkVersionName, callback);
            }

            /** The calls that answer through a callback; appId and token go first where the call has them. */
            private void call(int code, String appId, String token, int sdkVersionCode, String sdkVersionName,
                    IInterface callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // This skip must mirror onTransact, which reads no appId or token for these
                    // two codes. For example, requestPermissions(5, "v", cb) writes the token, 5,
                    // "v" and the binder; two extra strings would shift every later field.
                    if (code != TRANSACTION_requestPermissions && code != TRANSACTION_requestPrivacyPolicy) {
                        data.writeString(appId);
                        data.writeString(token);
                    }
                    data.writeInt(sdkVersionCode);
                    data.writeString(sdkVersionName);
                    // The callback is typed as IInterface so one helper serves every listener
                    // kind; only asBinder() is used.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
