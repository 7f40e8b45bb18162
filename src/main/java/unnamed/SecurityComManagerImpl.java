/*
 * Connects a host app to a separately installed system service over a bound binder interface and
 * exposes its operations (init, status, register, activate, sync, permission and privacy requests,
 * device tag, locked reason) as listener-based calls. init validates its arguments and the server
 * package, binds the service, and once the connection arrives initWithService obtains a token.
 * Every later call needs the shared service stub, and most also need that token and appId. Results
 * from the server go through the notify helpers, which call the listener directly on the main
 * thread or post it through ThreadHelper's handler, and record an analytics event. Permission and
 * privacy results can also arrive as broadcasts caught by PermissionResultReceiver, and release
 * unbinds, resets the connection state and unregisters those receivers.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.gardevex.securitycomsdk.SecurityComManager;
import com.transsion.ga.AthenaAnalytics;

public class SecurityComManagerImpl extends SecurityComManager {

    /**
     * Filled from the host app's own package info in init and used only as analytics parameters;
     * they stay 0 and null if that lookup throws.
     */
    public long hostVersionCode;
    public String hostVersionName;
    /**
     * Created by prepareConnection and set back to null by release or a failed bind, so a non-null
     * value means a bind was attempted with this object.
     */
    public ServiceConnectionImpl serviceConnection;
    /**
     * Binder proxy to the server, null until onServiceConnected; release, disconnect and binding
     * death clear it, after which every guarded call reports ERROR_CODE_NO_INITED.
     */
    public SecurityService service;
    /**
     * appId and appSecret are stored by init only after all checks pass; token is written only by
     * initWithService's success path, and deviceTag only by a successful register, after which
     * analytics events carry it.
     */
    public String appId, appSecret, token, deviceTag;
    /**
     * Set from getServerPackage during init; reportAnalytics sends its package name.
     */
    public PackageInfo serverPackage;
    public Context appContext;
    /**
     * Set true just before bindService is attempted, and false on bind failure, disconnect,
     * binding death or release; onServiceConnected reads it to choose between initializing and
     * tearing down.
     */
    public boolean bound;
    public String serverVersion;
    /**
     * At most one receiver per broadcast kind is kept; later requests reuse it and only swap its
     * listener.
     */
    public PermissionResultReceiver permissionReceiver;
    public PermissionResultReceiver privacyReceiver;

    /**
     * Routes binder lifecycle events back into the outer manager, reporting failures through the
     * init listener it holds.
     */
    public class ServiceConnectionImpl implements ServiceConnection {

        /**
         * Held for the whole connection lifetime, so a disconnect long after a successful init
         * still arrives as initFail on this listener.
         */
        public IInitListener initListener;

        public ServiceConnectionImpl(IInitListener l) {
            setInitListener(l);
        }

        public void setInitListener(IInitListener l) {
            initListener = l;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            SdkLogger.logInfo("onServiceConnected componentName: " + componentName);
            // Stored before the bound check so both branches see it: initWithService calls it, and
            // release checks it before unbinding.
            service = SecurityService.ServiceStub.asInterface(iBinder);
            // bound is false here when release ran, or the bind failed, before the connection
            // arrived; the new connection is then released instead of initialized.
            if (bound) {
                initWithService(initListener);
            } else {
                release();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            SdkLogger.logInfo("onServiceDisconnected componentName: " + componentName);
            // describeError maps -21 to "disconnected"; with service cleared, all guarded calls
            // fail until init runs again.
            bound = false;
            service = null;
            notifyInitFail(initListener, -21, describeError(-21));
        }

        @Override
        public void onBindingDied(ComponentName componentName) {
            SdkLogger.logWarning("onBindingDied componentName: " + componentName);
            bound = false;
            service = null;
            notifyInitFail(initListener, -20, describeError(-20));
        }
    }

    @Override
    public void init(final Context context, String appId, String appSecret, final IInitListener listener) {
        // Init Athena
        if (context != null) {
            // The analytics library is set up only on JELLY_BEAN_MR1 and later, the same check
            // reportAnalytics uses; its exceptions are logged so they never stop init.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    // Athena app id
                    AthenaAnalytics.init(context, "PayTriggerSDK", 0, false, false);
                    AthenaAnalytics.setTest(false);
                } catch (Exception e) {
                    SdkLogger.logWarning("Athena exception: " + e.toString());
                }
            } else {
                SdkLogger.logWarning("Can't init athena, not support it");
            }
        }
        // Analytics setup and the host version lookup run before argument validation, so even a
        // bad-parameter failure is reported with host details.
        if (context != null) {
            // Get host app version info
            PackageManager pm = context.getApplicationContext().getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                // getLongVersionCode exists from API 28 (P); older releases only have the int
                // versionCode field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    hostVersionCode = packageInfo.getLongVersionCode();
                } else {
                    hostVersionCode = packageInfo.versionCode;
                }
                hostVersionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                SdkLogger.logWarning("Get host app version code fail");
            }
        }
        // Initialize the SecurityCom
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret)) {
            SdkLogger.logError("init fail, context, appId or appSecret is null");
            notifyInitFail(listener, ERROR_CODE_BAD_PARAM, describeError(ERROR_CODE_BAD_PARAM));
            return;
        } else {
            // appContext is stored before the server checks, so launchDownloadComp and
            // reportAnalytics have a context even when init fails because no qualifying server
            // exists.
            appContext = context;
            serverPackage = getServerPackage(context);
            if (serverPackage == null) {
                SdkLogger.logError("init fail, has no securitycom");
                notifyInitFail(listener, ERROR_CODE_NOT_SUPPORT,
                        describeError(ERROR_CODE_NOT_SUPPORT));
                return;
            } else if (!isSdkSupported(serverPackage)) {
                SdkLogger.logError("init fail, not support sdk");
                notifyInitFail(listener, ERROR_CODE_NOT_SUPPORT_SDK, describeError(ERROR_CODE_NOT_SUPPORT_SDK));
                return;
            } else if (!NetworkUtil.isNetworkAvailable(context)) {
                SdkLogger.logError("init fail, no network");
                notifyInitFail(listener, ERROR_CODE_NO_NETWORK, describeError(ERROR_CODE_NO_NETWORK));
                return;
            }
        }
        // Credentials are stored before binding because initWithService, which may run later from
        // the connection callback, reads appId and appSecret from these fields.
        this.appId = appId;
        this.appSecret = appSecret;
        prepareConnection(listener);
        // Try to bind service
        if (service == null) {
            bindService(context, listener);
        } else {
            initWithService(listener);
        }
    }

    @Override
    public void getStatus(final IStatusListener listener) {
        // Needs a live stub plus the token and appId from init, then a network connection; the
        // server's answer is forwarded through the notify helpers.
        if (service == null || TextUtils.isEmpty(token) || TextUtils.isEmpty(appId)) {
            SdkLogger.logError("Can't get status, mService or mToken or mAppId is null");
            notifyStatusFail(listener, ERROR_CODE_NO_INITED, describeError(ERROR_CODE_NO_INITED));
            return;
        } else if (!NetworkUtil.isNetworkAvailable(appContext)) {
            SdkLogger.logError("Can't getStatus, no network");
            notifyStatusFail(listener, ERROR_CODE_NO_NETWORK, describeError(ERROR_CODE_NO_NETWORK));
            return;
        }
        try {
            service.getStatus(appId, token, 16, "1.0.0.16",
                    new StatusCallbacks.StatusListener() {
                        @Override
                        public void getStatusSuccess(int status) {
                            SdkLogger.logInfo("getStatusSuccess status: " + status);
                            notifyStatusSuccess(listener, status);
                        }

                        @Override
                        public void getStatusFail(int code, String msg) {
                            SdkLogger.logError("getStatusFail reason: " + code);
                            notifyStatusFail(listener, code, msg);
                        }
                    });
        } catch (RemoteException e) {
            SdkLogger.logError("getStatus fail, exception: " + e.toString());
            notifyStatusFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
            e.printStackTrace();
        }
    }

    @Override
    public int getLockedReason() {
        // Returns 0 when not initialized or when the remote call throws, so that case cannot be
        // told apart from a server answer of 0.
        int lockedReason = 0;
        if (service == null || TextUtils.isEmpty(token)) {
            SdkLogger.logError("Can't get LockedReason, mService or mToken is null");
            reportAnalytics(StatTracker.TrackEvent.SDK_GET_LOCK_REASON, 1, "-4");
        } else {
            try {
                lockedReason = service.getLockedReason(16, "1.0.0.16");
                // A non-negative reason is tracked as success with the reason as detail, for
                // example 3 becomes "3"; a negative value is still returned unchanged.
                if (lockedReason >= 0) {
                    reportAnalytics(StatTracker.TrackEvent.SDK_GET_LOCK_REASON, 0, "" + lockedReason);
                } else {
                    reportAnalytics(StatTracker.TrackEvent.SDK_GET_LOCK_REASON, 1, "-5");
                }
            } catch (RemoteException e) {
                SdkLogger.logError("getLockedReason fail, exception: " + e.toString());
                reportAnalytics(StatTracker.TrackEvent.SDK_GET_LOCK_REASON, 1, "-1");
                e.printStackTrace();
            }
        }
        return lockedReason;
    }

    @Override
    public void launchDownloadComp() {
        // Checks only appContext and the presence of a qualifying server package, not the binding,
        // so it works after any init that got as far as storing the context.
        if (appContext == null) {
            SdkLogger.logError("Can't launch download component, mContext is null, need init again");
            reportAnalytics(StatTracker.TrackEvent.SDK_DOWNLOAD_COMP, 1, "-4");
        } else if (getServerPackage(appContext) == null) {
            SdkLogger.logError("Can't launch download component, not support securitycom");
            reportAnalytics(StatTracker.TrackEvent.SDK_DOWNLOAD_COMP, 1, "-5");
        } else {
            ApkDownloadDialog dialog = new ApkDownloadDialog(appContext);
            dialog.show();
            reportAnalytics(StatTracker.TrackEvent.SDK_DOWNLOAD_COMP, 0, "1");
        }
    }

    @Override
    public void launchDownloadComp(Context context) {
        // Same checks with a caller-supplied context, so no prior init is needed.
        if (context == null) {
            SdkLogger.logError("Can't launch download component, context is null, need init again");
            reportAnalytics(StatTracker.TrackEvent.SDK_DOWNLOAD_COMP, 1, "-4");
        } else if (getServerPackage(context) == null) {
            SdkLogger.logError("Can't launch download component, not support securitycom");
            reportAnalytics(StatTracker.TrackEvent.SDK_DOWNLOAD_COMP, 1, "-5");
        } else {
            ApkDownloadDialog dialog = new ApkDownloadDialog(context);
            dialog.show();
            reportAnalytics(StatTracker.TrackEvent.SDK_DOWNLOAD_COMP, 0, "1");
        }
    }

    @Override
    public void register(final IRegisterListener listener) {
        // register, activate and syncServerData share this guard (stub, context, token and appId
        // must exist), followed by a network check.
        if (service == null || appContext == null || TextUtils.isEmpty(token)
                || TextUtils.isEmpty(appId)) {
            SdkLogger.logError("Can't register, need init again");
            notifyRegisterFail(listener, ERROR_CODE_NO_INITED, describeError(ERROR_CODE_NO_INITED));
            return;
        } else if (!NetworkUtil.isNetworkAvailable(appContext)) {
            SdkLogger.logError("Can't register, no network");
            notifyRegisterFail(listener, ERROR_CODE_NO_NETWORK, describeError(ERROR_CODE_NO_NETWORK));
            return;
        }
        try {
            service.register(appId, token, 16, "1.0.0.16",
                    new RegisterCallbacks.RegisterListener() {
                        @Override
                        public void registerSuccess(String tag) {
                            SdkLogger.logInfo("registerSuccess");
                            // Stored before notifying, so analytics for this event and all later
                            // ones carry the new tag.
                            deviceTag = tag;
                            notifyRegisterSuccess(listener, tag);
                        }

                        @Override
                        public void registerFail(int code, String msg) {
                            SdkLogger.logWarning("registerFail reason: " + code);
                            notifyRegisterFail(listener, code, msg);
                        }
                    });
        } catch (RemoteException e) {
            SdkLogger.logError("register fail, exception: " + e.toString());
            notifyRegisterFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
            e.printStackTrace();
        }
    }

    @Override
    public void activate(final IActivateListener listener) {
        // Same preconditions as register; success carries no payload, and failures pass the
        // server's code and message to the listener unchanged.
        if (service == null || appContext == null || TextUtils.isEmpty(token)
                || TextUtils.isEmpty(appId)) {
            SdkLogger.logError("Can't activate, need init again");
            notifyActivateFail(listener, ERROR_CODE_NO_INITED, describeError(ERROR_CODE_NO_INITED));
            return;
        } else if (!NetworkUtil.isNetworkAvailable(appContext)) {
            SdkLogger.logError("Can't activate, no network");
            notifyActivateFail(listener, ERROR_CODE_NO_NETWORK, describeError(ERROR_CODE_NO_NETWORK));
            return;
        }
        try {
            service.activate(appId, token, 16, "1.0.0.16", new ActivateCallbacks.ActivateListener() {
                @Override
                public void activateSuccess() {
                    SdkLogger.logInfo("activateSuccess");
                    notifyActivateSuccess(listener);
                }

                @Override
                public void activateFail(int code, String msg) {
                    SdkLogger.logWarning("activateFail reason: " + code);
                    notifyActivateFail(listener, code, msg);
                }
            });
        } catch (RemoteException e) {
            SdkLogger.logWarning("activateFail exception: " + e.toString());
            notifyActivateFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
            e.printStackTrace();
        }
    }

    @Override
    public void syncServerData(final ISyncDataListener listener) {
        // Same guard as register; successful syncs are forwarded without logging.
        if (service == null || appContext == null || TextUtils.isEmpty(token)
                || TextUtils.isEmpty(appId)) {
            SdkLogger.logError("Can't syncServerData, need init again");
            notifySyncFail(listener, ERROR_CODE_NO_INITED, describeError(ERROR_CODE_NO_INITED));
            return;
        } else if (!NetworkUtil.isNetworkAvailable(appContext)) {
            SdkLogger.logError("Can't syncServerData, no network");
            notifySyncFail(listener, ERROR_CODE_NO_NETWORK, describeError(ERROR_CODE_NO_NETWORK));
            return;
        }
        try {
            service.syncServerData(appId, token, 16, "1.0.0.16", new SyncDataCallbacks.SyncDataListener() {
                @Override
                public void syncDataSuccess() {
                    notifySyncSuccess(listener);
                }

                @Override
                public void syncDataFail(int code, String msg) {
                    SdkLogger.logWarning("syncDataFail reason: " + code);
                    notifySyncFail(listener, code, msg);
                }
            });
        } catch (RemoteException e) {
            SdkLogger.logWarning("syncDataFail exception: " + e.toString());
            notifySyncFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
            e.printStackTrace();
        }
    }

    @Override
    public void release() {
        SdkLogger.logInfo("release");
        try {
            // Unbinding is skipped when no connection object exists or nothing was connected or
            // attempted; any exception from unbindService is only logged so the state reset below
            // always runs.
            if (appContext != null && serviceConnection != null && (service != null || bound)) {
                appContext.unbindService(serviceConnection);
            }
        } catch (Exception e) {
            SdkLogger.logError("release exception: " + e.toString());
        }
        // Reset after unbinding, so a connection callback that arrives later sees bound false and
        // releases instead of initializing; token and appId are kept but are unusable without a
        // stub.
        serviceConnection = null;
        service = null;
        bound = false;
        if (appContext != null) {
            // Both receiver kinds are unregistered with the application context, the same context
            // the request methods register them with.
            unregisterReceiver(appContext.getApplicationContext(), 1);
            unregisterReceiver(appContext.getApplicationContext(), 2);
        }
        reportAnalytics(StatTracker.TrackEvent.SDK_RELEASE, 0, "");
    }

    @Override
    public void requestPermissions(final IPermissionRequestListener listener) {
        // Only the stub is checked, not the token; appContext is set whenever a stub exists,
        // because init stores it before binding.
        if (service == null) {
            SdkLogger.logError("Can't requestPermissions, need init again");
            notifyPermissionFail(listener, ERROR_CODE_NO_INITED, describeError(ERROR_CODE_NO_INITED));
            return;
        }
        try {
            // The receiver is registered before the remote call so it is already listening when
            // the server answers by broadcast; a reused receiver just gets the new listener.
            if (permissionReceiver == null) {
                // registerReceiver returns null for a null listener, which leaves the field null
                // so the next request tries to register again.
                permissionReceiver = registerReceiver(
                        appContext.getApplicationContext(), 1, listener);
            } else {
                permissionReceiver.setListeners(listener, null);
            }
            service.requestPermissions(16, "1.0.0.16", new PermissionCallbacks.PermissionListener() {
                @Override
                public void requestSuccess() {
                    notifyPermissionSuccess(listener);
                }

                @Override
                public void requestFail(int code, String msg) {
                    notifyPermissionFail(listener, code, msg);
                }
            });
        } catch (RemoteException e) {
            notifyPermissionFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
            e.printStackTrace();
        }
    }

    @Override
    public void requestPrivacyPolicy(final IPrivacyPolicyRequestListener listener) {
        if (service == null) {
            SdkLogger.logError("Can't requestPrivacyPolicy, need init again");
            notifyPrivacyFail(listener, ERROR_CODE_NO_INITED, describeError(ERROR_CODE_NO_INITED));
            return;
        }
        try {
            // Mirrors requestPermissions with event type 2 and the privacy listener slot.
            if (privacyReceiver == null) {
                privacyReceiver = registerReceiver(appContext.getApplicationContext(),
                        2, listener);
            } else {
                privacyReceiver.setListeners(null, listener);
            }
            service.requestPrivacyPolicy(16, "1.0.0.16",
                    new PrivacyPolicyCallbacks.PrivacyPolicyListener() {
                        @Override
                        public void requestSuccess() {
                            notifyPrivacySuccess(listener);
                        }

                        @Override
                        public void requestFail(int code, String msg) {
                            notifyPrivacyFail(listener, code, msg);
                        }
                    });
        } catch (RemoteException e) {
            notifyPrivacyFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
            e.printStackTrace();
        }
    }

    @Override
    public void getDeviceTag(final IDeviceTagListener listener) {
        if (service == null) {
            SdkLogger.logError("Can't getDeviceTag, need init again");
            notifyDeviceTagFail(listener, ERROR_CODE_NO_INITED,
                    describeError(ERROR_CODE_NO_INITED));
            return;
        }
        int result = VersionUtil.compareVersions(serverVersion, "1.0.0.4");
        if (result < 0) {
            SdkLogger.logError("Can't getDeviceTag, the api is not supported in SDK Server version: " + serverVersion);
            notifyDeviceTagFail(listener, ERROR_CODE_NOT_SUPPORT_API, describeError(ERROR_CODE_NOT_SUPPORT_API));
            return;
        }
        try {
            // Unlike register, the tag fetched here is only passed to the listener and is not
            // stored in deviceTag.
            service.getDeviceTag(appId, token, 16, "1.0.0.16", new DeviceTagCallbacks.DeviceTagListener() {
                @Override
                public void getDeviceTagSuccess(String tag) {
                    notifyDeviceTagSuccess(listener, tag);
                }

                @Override
                public void getDeviceTagFail(int code, String msg) {
                    notifyDeviceTagFail(listener, code, msg);
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            notifyDeviceTagFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
        }
    }

    @Override
    public String getVersion() {
        // Returns the server's version, or null both when uninitialized and when the remote call
        // throws; getSdkVersionName gives this client's own version.
        String version;
        if (service == null) {
            SdkLogger.logError("Can't getVersion, need init again");
            reportAnalytics(StatTracker.TrackEvent.SDK_VERSION, 1, "-4");
            return null;
        } else {
            try {
                version = service.getVersion(16, "1.0.0.16");
                reportAnalytics(StatTracker.TrackEvent.SDK_VERSION, 0, "");
                return version;
            } catch (RemoteException e) {
                reportAnalytics(StatTracker.TrackEvent.SDK_VERSION, 1, "-1");
                e.printStackTrace();
                SdkLogger.logError("Can't getVersion, exception:" + e.toString());
                return null;
            }
        }
    }

    @Override
    public int getSdkVersionCode() {
        return 16;
    }

    @Override
    public String getSdkVersionName() {
        return "1.0.0.16";
    }

    @Override
    public boolean isSupportSecurityCom(Context context) {
        // Uses the same package checks as init, without binding or checking the version range.
        return getServerPackage(context) != null;
    }

    public final void initWithService(final IInitListener listener) {
        // Exchanges appId, appSecret and the host package name for a token; init calls it when a
        // stub already exists, and onServiceConnected calls it otherwise. Every failure path calls
        // release before notifying, so the listener sees a torn-down manager.
        if (service == null) {
            SdkLogger.logError("init fail, mService is null");
            notifyInitFail(listener, ERROR_CODE_BIND_SERVICE_FAIL, describeError(ERROR_CODE_BIND_SERVICE_FAIL));
            return;
        }
        try {
            service.init(appId, appSecret, appContext.getPackageName(), 16, "1.0.0.16", new InitCallbacks.InitListener() {
                @Override
                public void initSuccess(String serverToken) {
                    // Get server version
                    try {
                        // Fetched synchronously inside the callback because the token handling
                        // below depends on it; if this throws, serverVersion keeps whatever value
                        // it had before.
                        serverVersion = service.getVersion(16, "1.0.0.16");
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // Servers older than 1.0.0.4 return a token that still has to be
                    // processed with the app secret.
                    if (TextUtils.isEmpty(serverToken)) {
                        release();
                        SdkLogger.logError("bad token");
                        notifyInitFail(listener, ERROR_CODE_BAD_TOKEN, describeError(ERROR_CODE_BAD_TOKEN));
                    } else {
                        if (VersionUtil.compareVersions(serverVersion, "1.0.0.4") < 0) {
                            try {
                                token = RsaUtil.encryptWithPublicKey(serverToken,
                                        RsaUtil.parsePublicKey(appSecret));
                            } catch (Exception e) {
                                e.printStackTrace();
                                SdkLogger.logError("bad appSecret");
                                release();
                                notifyInitFail(listener, ERROR_CODE_BAD_APPSECRET, describeError(ERROR_CODE_BAD_APPSECRET));
                                // Returning here skips the empty-token check below, which applies
                                // to the result of either branch.
                                return;
                            }
                        } else {
                            token = serverToken;
                        }
                        // An empty result from the encryption step is treated the same as a bad
                        // secret.
                        if (!TextUtils.isEmpty(token)) {
                            SdkLogger.logInfo("init success");
                            notifyInitSuccess(listener);
                        } else {
                            release();
                            SdkLogger.logError("bad appSecret");
                            notifyInitFail(listener, ERROR_CODE_BAD_APPSECRET, describeError(ERROR_CODE_BAD_APPSECRET));
                        }
                    }
                }

                @Override
                public void initFail(int code, String msg) {
                    // Released before notifying; the server's own code and message are passed
                    // through.
                    release();
                    SdkLogger.logError("init fail, reason: " + code);
                    notifyInitFail(listener, code, msg);
                }
            });
        } catch (RemoteException e) {
            // A RemoteException means the init call itself failed at the binder level, so the
            // failure is reported as ERROR_CODE_UNKNOWN.
            SdkLogger.logError("init fail, exception: " + e.toString());
            release();
            notifyInitFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
        }
    }

    public final void prepareConnection(IInitListener listener) {
        // A new connection object nulls service so init binds again instead of reusing a stub from
        // an older connection; an existing connection is kept and only pointed at the new
        // listener.
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnectionImpl(listener);
            service = null;
        } else {
            serviceConnection.setInitListener(listener);
        }
    }

    public final void bindService(Context context, IInitListener listener) {
        // Try to bind SecurityCom service
        if (context == null || serviceConnection == null) {
            SdkLogger.logError("Can't bind service, context or mServiceConnection is null");
            notifyInitFail(listener, ERROR_CODE_BAD_PARAM, describeError(ERROR_CODE_BAD_PARAM));
            return;
        }
        // The action plus an explicit package limits the bind to the package that getServerPackage
        // checked.
        Intent intent = new Intent("com.securitycom.action.SERVICE_API");
        intent.setPackage("com.gardevex.securitycom");
        try {
            // Set before the call so the flag is already true when the connection callback checks
            // it; a false return or a thrown exception resets it and drops the connection, so the
            // next init builds a new one.
            bound = true;
            if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                SdkLogger.logWarning("bindService fail, please try it again");
                bound = false;
                serviceConnection = null;
                notifyInitFail(listener, ERROR_CODE_BIND_SERVICE_FAIL, describeError(ERROR_CODE_BIND_SERVICE_FAIL));
            }
        } catch (Exception e) {
            SdkLogger.logWarning("bindService fail, please try it again");
            bound = false;
            serviceConnection = null;
            notifyInitFail(listener, ERROR_CODE_BIND_SERVICE_FAIL, describeError(ERROR_CODE_BIND_SERVICE_FAIL));
            e.printStackTrace();
        }
    }

    public final String describeError(int error) {
        // Turns codes into the short messages carried in Result objects; -20 and -21 are the local
        // binding-death and disconnect codes, and any other code falls back to its decimal text,
        // for example 42 becomes "42".
        String describe;
        switch (error) {
            case ERROR_CODE_BAD_PARAM:
                describe = "Bad param";
                break;
            case ERROR_CODE_NO_NETWORK:
                describe = "No network";
                break;
            case ERROR_CODE_NO_INITED:
                describe = "Not initialized";
                break;
            case ERROR_CODE_BIND_SERVICE_FAIL:
                describe = "Bind service fail";
                break;
            case ERROR_CODE_BAD_APPSECRET:
                describe = "Bad appSecret";
                break;
            case ERROR_CODE_BAD_TOKEN:
                describe = "Bad token";
                break;
            case ERROR_CODE_UNKNOWN:
                describe = "Unknown";
                break;
            case ERROR_CODE_NOT_SUPPORT:
                describe = "Not support";
                break;
            case ERROR_CODE_NO_PERMISSION:
                describe = "No permission";
                break;
            case ERROR_CODE_NOT_SUPPORT_SDK:
                describe = "Not support sdk";
                break;
            case ERROR_CODE_NO_SIGNATURE:
                describe = "No signature";
                break;
            case ERROR_CODE_NOT_SIGN_PRIVACY_POLICY:
                describe = "Not sign privacy policy";
                break;
            case ERROR_CODE_NULL_DEVICETAG:
                describe = "No deviceTag, need register again";
                break;
            case ERROR_CODE_BAD_STATE_SYNC_DATA:
                describe = "Bad state, can't sync data";
                break;
            case ERROR_CODE_DEPRECATED_API:
                describe = "Deprecated API";
                break;
            case ERROR_CODE_NOT_AUTHORIZED:
                describe = "Not authorized";
                break;
            case ERROR_CODE_NOT_SUPPORT_API:
                describe = "Not support api";
                break;
            case -20:
                describe = "Binding_died";
                break;
            case -21:
                describe = "disconnected";
                break;
            case ERROR_CODE_REACTIVATE:
                describe = "Has been activated, can't reactivate";
                break;
            case ERROR_CODE_REGISTER_FAIL_WHEN_ACTIVE_STATUS:
                describe = "Can't register on active status";
                break;
            default:
                describe = error + "";
        }
        return describe;
    }

    public final void notifyInitFail(final IInitListener listener, final int code, final String msg) {
        // All notify helpers share one pattern: a null listener is skipped, on the main thread the
        // listener is called directly, otherwise the call is posted to ThreadHelper's handler. The
        // analytics event is recorded in every case and at once, so it can come before a posted
        // callback runs.
        if (listener == null) {

        } else if (isMainThread()) {
            listener.initFail(new Result(code, msg));
        } else {
            ThreadHelper.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.initFail(new Result(code, msg));
                }
            });
        }
        // Failure helpers track result 1 with the error code as detail, while success helpers
        // track 0.
        reportAnalytics(StatTracker.TrackEvent.SDK_INIT, 1, "" + code);
    }

    public final void notifyInitSuccess(final IInitListener listener) {
        if (listener == null) {

        } else if (isMainThread()) {
            listener.initSuccess();
        } else {
            ThreadHelper.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.initSuccess();
                }
            });
        }
        reportAnalytics(StatTracker.TrackEvent.SDK_INIT, 0, "");
    }

    public final void notifyStatusFail(final IStatusListener listener, final int code, final String msg) {
        if (listener == null) {

        } else if (isMainThread()) {
            listener.getStatusFail(new Result(code, msg));
        } else {
            ThreadHelper.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.getStatusFail(new Result(code, msg));
                }
            });
        }
        reportAnalytics(StatTracker.TrackEvent.SDK_GET_STATUS, 1, "" + code);
    }

    /**
     * The status value becomes the analytics detail, for example status 2 is tracked as "2".
     */
    public final void notifyStatusSuccess(final IStatusListener listener, final int status) {
        if (listener == null) {

        } else if (isMainThread()) {
            listener.getStatusSuccess(status);
        } else {
            ThreadHelper.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.getStatusSuccess(status);
                }
            });
        }
        reportAnalytics(StatTracker.TrackEvent.SDK_GET_STATUS, 0, "" + status);
    }

    /**
     * Called both from the service callback and from PermissionResultReceiver when the broadcast
     * carries a false result.
     */
    public final void notifyPermissionFail(final IPermissionRequestListener listener, final int code, final String msg) {
        if (listener == null) {

        } else if (isMainThread()) {
            listener.requestFail(new Result(code, msg));
        } else {
            ThreadHelper.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.requestFail(new Result(code, msg));
                }
            });
        }
        reportAnalytics(StatTracker.TrackEvent.SDK_REQUEST_PERMISSION, 1, "" + code);
    }

    public final void notifyPermissionSuccess(final IPermissionRequestListener listener) {
        if (listener == null) {

        } else if (isMainThread()) {
            listener.requestSuccess();
        } else {
            ThreadHelper.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.requestSuccess();
                }
            });
        }
        reportAnalytics(StatTracker.TrackEvent.SDK_REQUEST_PERMISSION, 0, "");
    }

    /**
     * Called both from the service callback and from PermissionResultReceiver when a privacy
     * broadcast carries a false result.
     */
    public final void notifyPrivacyFail(final IPrivacyPolicyRequestListener listener, final int code, final String msg) {
        if (listener == null) {

        } else if (isMainThread()) {
            listener.requestFail(new Result(code, msg));
        } else {
            ThreadHelper.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.requestFail(new Result(code, msg));
                }
            });
        }
        reportAnalytics(StatTracker.TrackEvent.SDK_REQUEST_PRIVACY_POLICY, 1, "" + code);
    }

    public final void notifyPrivacySuccess(final IPrivacyPolicyRequestListener listener) {
        if (listener == null) {

        } else if (isMainThread()) {
            listener.requestSuccess();
        } else {
            ThreadHelper.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.requestSuccess();
                }
            });
        }
        reportAnalytics(StatTracker.TrackEvent.SDK_REQUEST_PRIVACY_POLICY, 0, "");
    }

    public final void notifyRegisterFail(final IRegisterListener listener, final int code, final String msg) {
        if (listener == null) {

        } else if (isMainThread()) {
            listener.registerFail(new Result(code, msg));
        } else {
            ThreadHelper.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.registerFail(new Result(code, msg));
                }
            });
        }
        reportAnalytics(StatTracker.TrackEvent.SDK_REGISTER, 1, "" + code);
    }

    /**
     * The parameter shadows the deviceTag field; this helper only forwards the tag, because the
     * field is written in register's callback.
     */
    public final void notifyRegisterSuccess(final IRegisterListener listener, final String deviceTag) {
        if (listener == null) {

        } else if (isMainThread()) {
            listener.registerSuccess(deviceTag);
        } else {
            ThreadHelper.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.registerSuccess(deviceTag);
                }
            });
        }
        reportAnalytics(StatTracker.TrackEvent.SDK_REGISTER, 0, "");
    }

    /**
     * Activation helpers use the same delivery pattern but record no analytics event.
     */
    public final void notifyActivateFail(final IActivateListener listener, final int code, final String msg) {
        if (listener == null) {

        } else if (isMainThread()) {
            listener.activateFail(new Result(code, msg));
        } else {
            ThreadHelper.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.activateFail(new Result(code, msg));
                }
            });
        }
    }

    public final void notifyActivateSuccess(final IActivateListener listener) {
        if (listener == null) {

        } else if (isMainThread()) {
            listener.activateSuccess();
        } else {
            ThreadHelper.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.activateSuccess();
                }
            });
        }
    }

    public final void notifySyncFail(final ISyncDataListener listener, final int code, final String msg) {
        if (listener == null) {

        } else if (isMainThread()) {
            listener.syncDataFail(new Result(code, msg));
        } else {
            ThreadHelper.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.syncDataFail(new Result(code, msg));
                }
            });
        }
        reportAnalytics(StatTracker.TrackEvent.SDK_SYNC_SERVER_DATA, 1, "" + code);
    }

    public final void notifySyncSuccess(final ISyncDataListener listener) {
        if (listener == null) {

        } else if (isMainThread()) {
            listener.syncDataSuccess();
        } else {
            ThreadHelper.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.syncDataSuccess();
                }
            });
        }
        reportAnalytics(StatTracker.TrackEvent.SDK_SYNC_SERVER_DATA, 0, "");
    }

    /**
     * Failures here include the local version gate in getDeviceTag as well as server errors.
     */
    public final void notifyDeviceTagFail(final IDeviceTagListener listener, final int code, final String msg) {
        if (listener == null) {

        } else if (isMainThread()) {
            listener.getDeviceTagFail(new Result(code, msg));
        } else {
            ThreadHelper.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.getDeviceTagFail(new Result(code, msg));
                }
            });
        }
        reportAnalytics(StatTracker.TrackEvent.SDK_GET_DEVICE_TAG, 1, "" + code);
    }

    public final void notifyDeviceTagSuccess(final IDeviceTagListener listener, final String deviceTag) {
        if (listener == null) {

        } else if (isMainThread()) {
            listener.getDeviceTagSuccess(deviceTag);
        } else {
            ThreadHelper.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.getDeviceTagSuccess(deviceTag);
                }
            });
        }
        reportAnalytics(StatTracker.TrackEvent.SDK_GET_DEVICE_TAG, 0, "");
    }

    /**
     * Shares this instance's lock with unregisterReceiver. Event 1 gets the permission action and
     * event 2 the privacy action; any other event, or a null context or listener, registers
     * nothing and returns null. The cast assumes the listener type matches the event, and a
     * mismatch throws ClassCastException.
     */
    public final synchronized PermissionResultReceiver registerReceiver(Context context, int event, Object listener) {
        if (context == null || listener == null) {
            SdkLogger.logWarning("registerBroadcastReceiver fail, appContext: " + context
                    + ", listener: " + listener);
            return null;
        }
        PermissionResultReceiver receiver = null;
        IntentFilter filter = null;
        if (event == 1) {
            receiver = new PermissionResultReceiver((IPermissionRequestListener) listener, null);
            filter = new IntentFilter("com.securitycom.REQ_PERM");
        } else if (event == 2) {
            receiver = new PermissionResultReceiver(null, (IPrivacyPolicyRequestListener) listener);
            filter = new IntentFilter("com.securitycom.PRIVACY_POLICY");
        } else {
            SdkLogger.logWarning("registerBroadcastReceiver fail, bad type: " + event);
        }
        if (receiver != null) {
            context.registerReceiver(receiver, filter);
        }
        return receiver;
    }

    public final synchronized void unregisterReceiver(Context context, int event) {
        // Only the receiver held in the matching field is unregistered and its field cleared, so a
        // second call, or an unknown event, does nothing.
        if (context == null) {
            SdkLogger.logWarning("unRegisterReceiver fail, appContext is null");
            return;
        }
        if (event == 1) {
            if (permissionReceiver != null) {
                context.unregisterReceiver(permissionReceiver);
                permissionReceiver = null;
            }
        } else if (event == 2) {
            if (privacyReceiver != null) {
                context.unregisterReceiver(privacyReceiver);
                privacyReceiver = null;
            }
        }
    }

    /**
     * Each instance is registered for one action and holds the listener for that action in one
     * slot, leaving the other slot null.
     */
    public class PermissionResultReceiver extends BroadcastReceiver {

        public IPermissionRequestListener permissionListener;
        public IPrivacyPolicyRequestListener privacyListener;

        public PermissionResultReceiver(IPermissionRequestListener permissionListener, IPrivacyPolicyRequestListener privacyListener) {
            setListeners(permissionListener, privacyListener);
        }

        public void setListeners(IPermissionRequestListener permissionListener, IPrivacyPolicyRequestListener privacyListener) {
            this.permissionListener = permissionListener;
            this.privacyListener = privacyListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                boolean isReqPerm = false;
                boolean isPrivacyPolicy = false;
                // The action picks which listener is notified; any other action only logs the
                // result and notifies nobody.
                if ("com.securitycom.REQ_PERM".equals(action)) {
                    isReqPerm = true;
                } else if ("com.securitycom.PRIVACY_POLICY".equals(action)) {
                    isPrivacyPolicy = true;
                }
                // A missing "RESULT" extra counts as false, which reports ERROR_CODE_NO_PERMISSION
                // or ERROR_CODE_NOT_SIGN_PRIVACY_POLICY.
                boolean result = intent.getBooleanExtra("RESULT", false);
                SdkLogger.logInfo("receiver result: " + result);
                if (result) {
                    if (isReqPerm) {
                        notifyPermissionSuccess(permissionListener);
                    }
                    if (isPrivacyPolicy) {
                        notifyPrivacySuccess(privacyListener);
                    }
                } else {
                    if (isReqPerm) {
                        notifyPermissionFail(permissionListener, ERROR_CODE_NO_PERMISSION,
                                describeError(ERROR_CODE_NO_PERMISSION));
                    }
                    if (isPrivacyPolicy) {
                        notifyPrivacyFail(privacyListener, ERROR_CODE_NOT_SIGN_PRIVACY_POLICY,
                                describeError(ERROR_CODE_NOT_SIGN_PRIVACY_POLICY));
                    }
                }
            }
        }
    }

    public final void reportAnalytics(StatTracker.TrackEvent event, int result, String detailResult) {
        // Every event carries the same context: time, server package name under "vc", server and
        // client versions, host package and version, and deviceTag, with "unknown" for missing
        // values; host_ver alone may be null. Nothing is tracked below JELLY_BEAN_MR1, and
        // tracking exceptions are only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Bundle para = new Bundle();
            para.putLong("tm", System.currentTimeMillis());
            para.putString("vc", serverPackage != null ? serverPackage.packageName : "unknown");
            para.putString("sdk_server_ver", serverVersion != null ? serverVersion : "unknown");
            para.putString("vc_sdk", "1.0.0.16");
            para.putString("appname", appContext != null ? appContext.getPackageName() : "unknown");
            para.putString("host_ver", hostVersionName);
            para.putLong("host_vc", hostVersionCode);
            para.putString("devicetag", deviceTag != null ? deviceTag : "unknown");
            para.putInt("result", result);
            para.putString("detail_result", detailResult);
            try {
                StatTracker.trackEvent(event, para);
            } catch (Exception e) {
                SdkLogger.logWarning("Athena exception: " + e.toString());
            }
        } else {
            SdkLogger.logWarning("Not support athena");
        }
    }

    public final boolean isMainThread() {
        // Compares threads rather than loopers, so a background thread with its own looper still
        // counts as not main.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    // The server package is only accepted when it is an enabled (possibly updated) system app
    public final PackageInfo getServerPackage(Context context) {
        // A disabled package, or one with the right name installed as an ordinary user app, yields
        // null; a missing package throws NameNotFoundException, which is logged and also leaves
        // null.
        PackageInfo packageInfo = null;
        if (context == null) {
            SdkLogger.logError("getServerPkg fail, context is null");
        } else {
            String pkgName = "com.gardevex.securitycom";
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            try {
                packageInfo = packageManager.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
                if (packageInfo == null) {
                    SdkLogger.logWarning("getServerPkg fail, no server pkg");
                    return null;
                } else if (!packageInfo.applicationInfo.enabled) {
                    SdkLogger.logWarning("getServerPkg fail, server pkg is not enabled");
                    return null;
                } else {
                    // Either flag is enough: FLAG_UPDATED_SYSTEM_APP covers a system app that has
                    // been replaced by an update.
                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                            || (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                        return packageInfo;
                    } else {
                        return null;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                SdkLogger.logWarning("getServerPkg fail, exception: " + e.toString());
            }

        }
        return packageInfo;
    }

    public final boolean isSdkSupported(PackageInfo pkgInfo) {
        // Accepts two version-code ranges, 20 through 999 and 1052 upward: 19 gives false, 500
        // true, 1000 and 1051 false, and 1052 true. Null package info gives false.
        if (pkgInfo == null) {
            SdkLogger.logError("isSdkSupport fail, pkgInfo is null");
            return false;
        }
        long versionCode = 0L;
        // Same API 28 (P) switch as init: the long version code where available, otherwise the int
        // field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            versionCode = pkgInfo.getLongVersionCode();
        } else {
            versionCode = pkgInfo.versionCode;
        }
        if (versionCode >= 20L && versionCode < 1000L) {
            return true;
        } else if (versionCode >= 1052L) {
            return true;
        }
        return false;
    }
}
