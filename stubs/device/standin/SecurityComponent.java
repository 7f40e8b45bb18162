/*
 * Stand-in for the phone's security component (the system app com.gardevex.securitycom), which can't be had
 * here: a small working replacement of its service, put on the Robolectric device by install(). It knows the
 * apps it serves (appId and appSecret), issues tokens and checks them on each call, registers the device and
 * keeps its device tag, activates, syncs, keeps the lock state and reason, and answers permission and
 * privacy-policy requests from what it holds, or later by broadcasting the user's answer.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.RemoteException;
import android.util.Base64;

import com.gardevex.securitycomsdk.SecurityComManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

import unnamed.ActivateCallbacks;
import unnamed.DeviceTagCallbacks;
import unnamed.InitCallbacks;
import unnamed.PermissionCallbacks;
import unnamed.PrivacyPolicyCallbacks;
import unnamed.RegisterCallbacks;
import unnamed.SecurityComManagerImpl;
import unnamed.SecurityService;
import unnamed.StatusCallbacks;
import unnamed.SyncDataCallbacks;
import unnamed.VersionUtil;

public class SecurityComponent extends SecurityService.ServiceStub {
    public static final String PACKAGE = "com.gardevex.securitycom";
    public static final String ACTION_SERVICE_API = "com.securitycom.action.SERVICE_API";
    /** The SDK's own error texts */
    private static final SecurityComManagerImpl ERRORS = new SecurityComManagerImpl();

    private final Context context;
    private final String versionName;
    /** Below 1.0.0.4 the SDK sends each token RSA-encrypted with its appSecret */
    private final boolean encryptedTokens;
    private final Map<String, String> appSecrets = new HashMap<>();
    private final Map<String, PrivateKey> appKeys = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private String deviceTag;
    private boolean activated;
    private boolean locked;
    private int lockReason;
    public boolean baseApp;
    public boolean needUpgrade;
    private Boolean permissionsGranted;
    private Boolean privacyPolicySigned;

    public SecurityComponent(Context context, String versionName) {
        this.context = context;
        this.versionName = versionName;
        encryptedTokens = VersionUtil.compareVersions(versionName, "1.0.0.4") < 0;
    }

    /**
     * Installs the component as an enabled system app and makes binding its service action return it.
     */
    public static SecurityComponent install(Application app, long versionCode, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = versionName;
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
        SecurityComponent component = new SecurityComponent(app, versionName);
        // as on a device: unbinding does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION_SERVICE_API).setPackage(PACKAGE),
                new ComponentName(PACKAGE, PACKAGE + ".ApiService"), component);
        return component;
    }

    /**
     * Lets the component serve an app.
     *
     * @return the appSecret that the app inits with: an RSA public key (X.509, Base64) whose private key the
     * component keeps
     */
    public synchronized String addApp(String appId) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String appSecret = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        appSecrets.put(appId, appSecret);
        appKeys.put(appId, pair.getPrivate());
        return appSecret;
    }

    /** Locks or unlocks the device and tells the apps through ACTION_LOCK_STATUS. */
    public synchronized void setLocked(boolean locked, int reason) {
        this.locked = locked;
        lockReason = locked ? reason : 0;
        context.sendBroadcast(new Intent(SecurityComManager.ACTION_LOCK_STATUS)
                .putExtra(SecurityComManager.IS_LOCKED, locked)
                .putExtra(SecurityComManager.LOCK_REASON, lockReason));
    }

    /** The user answers the permission request. */
    public synchronized void answerPermissions(boolean granted) {
        permissionsGranted = granted;
        context.sendBroadcast(new Intent("com.securitycom.REQ_PERM").putExtra("RESULT", granted));
    }

    /** The user answers the privacy policy. */
    public synchronized void answerPrivacyPolicy(boolean signed) {
        privacyPolicySigned = signed;
        context.sendBroadcast(new Intent("com.securitycom.PRIVACY_POLICY").putExtra("RESULT", signed));
    }

    @Override
    public synchronized void init(String appId, String appSecret, String packageName, int sdkVersionCode,
            String sdkVersionName, InitCallbacks callback) throws RemoteException {
        if (!appSecrets.containsKey(appId)) {
            callback.initFail(SecurityComManager.ERROR_CODE_NOT_AUTHORIZED,
                    describe(SecurityComManager.ERROR_CODE_NOT_AUTHORIZED));
        } else if (!appSecrets.get(appId).equals(appSecret)) {
            callback.initFail(SecurityComManager.ERROR_CODE_BAD_APPSECRET,
                    describe(SecurityComManager.ERROR_CODE_BAD_APPSECRET));
        } else {
            String token = UUID.randomUUID().toString();
            tokens.put(appId, token);
            callback.initSuccess(token);
        }
    }

    @Override
    public String getVersion(int sdkVersionCode, String sdkVersionName) {
        return versionName;
    }

    @Override
    public synchronized void getStatus(String appId, String token, int sdkVersionCode, String sdkVersionName,
            StatusCallbacks callback) throws RemoteException {
        int error = checkToken(appId, token);
        if (error != 0) {
            callback.getStatusFail(error, describe(error));
            return;
        }
        callback.getStatusSuccess((activated ? SecurityComManager.STATUS_ACTIVATED : 0)
                | (baseApp ? SecurityComManager.STATUS_BASE_APP : 0)
                | (needUpgrade ? SecurityComManager.STATUS_NEED_UPGRADE : 0)
                | (locked ? SecurityComManager.STATUS_LOCKED : 0));
    }

    @Override
    public synchronized int getLockedReason(int sdkVersionCode, String sdkVersionName) {
        return lockReason;
    }

    @Override
    public synchronized void register(String appId, String token, int sdkVersionCode, String sdkVersionName,
            RegisterCallbacks callback) throws RemoteException {
        int error = checkToken(appId, token);
        if (error == 0 && activated) {
            error = SecurityComManager.ERROR_CODE_REGISTER_FAIL_WHEN_ACTIVE_STATUS;
        }
        if (error != 0) {
            callback.registerFail(error, describe(error));
            return;
        }
        if (deviceTag == null) {
            deviceTag = UUID.randomUUID().toString().replace("-", "");
        }
        callback.registerSuccess(deviceTag);
    }

    @Override
    public synchronized void activate(String appId, String token, int sdkVersionCode, String sdkVersionName,
            ActivateCallbacks callback) throws RemoteException {
        int error = checkToken(appId, token);
        if (error == 0 && activated) {
            error = SecurityComManager.ERROR_CODE_REACTIVATE;
        }
        if (error != 0) {
            callback.activateFail(error, describe(error));
            return;
        }
        activated = true;
        callback.activateSuccess();
    }

    @Override
    public synchronized void syncServerData(String appId, String token, int sdkVersionCode, String sdkVersionName,
            SyncDataCallbacks callback) throws RemoteException {
        int error = checkToken(appId, token);
        if (error == 0 && deviceTag == null) {
            error = SecurityComManager.ERROR_CODE_NULL_DEVICETAG;
        }
        if (error != 0) {
            callback.syncDataFail(error, describe(error));
            return;
        }
        callback.syncDataSuccess();
    }

    @Override
    public synchronized void getDeviceTag(String appId, String token, int sdkVersionCode, String sdkVersionName,
            DeviceTagCallbacks callback) throws RemoteException {
        int error = checkToken(appId, token);
        if (error == 0 && deviceTag == null) {
            error = SecurityComManager.ERROR_CODE_NULL_DEVICETAG;
        }
        if (error != 0) {
            callback.getDeviceTagFail(error, describe(error));
            return;
        }
        callback.getDeviceTagSuccess(deviceTag);
    }

    /** Answers what the user already said, else waits for the user's answer (answerPermissions). */
    @Override
    public synchronized void requestPermissions(int sdkVersionCode, String sdkVersionName,
            PermissionCallbacks callback) throws RemoteException {
        if (Boolean.TRUE.equals(permissionsGranted)) {
            callback.requestSuccess();
        } else if (Boolean.FALSE.equals(permissionsGranted)) {
            callback.requestFail(SecurityComManager.ERROR_CODE_NO_PERMISSION,
                    describe(SecurityComManager.ERROR_CODE_NO_PERMISSION));
        }
    }

    /** Answers what the user already said, else waits for the user's answer (answerPrivacyPolicy). */
    @Override
    public synchronized void requestPrivacyPolicy(int sdkVersionCode, String sdkVersionName,
            PrivacyPolicyCallbacks callback) throws RemoteException {
        if (Boolean.TRUE.equals(privacyPolicySigned)) {
            callback.requestSuccess();
        } else if (Boolean.FALSE.equals(privacyPolicySigned)) {
            callback.requestFail(SecurityComManager.ERROR_CODE_NOT_SIGN_PRIVACY_POLICY,
                    describe(SecurityComManager.ERROR_CODE_NOT_SIGN_PRIVACY_POLICY));
        }
    }

    /** @return 0 when the token is the one issued to the app, else the error code */
    private int checkToken(String appId, String token) {
        if (!appKeys.containsKey(appId)) {
            return SecurityComManager.ERROR_CODE_NOT_AUTHORIZED;
        }
        String sent = token;
        if (encryptedTokens) {
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, appKeys.get(appId));
                sent = new String(cipher.doFinal(Base64.decode(token, Base64.NO_WRAP)), StandardCharsets.UTF_8);
            } catch (Exception e) {
                sent = null;
            }
        }
        return sent != null && sent.equals(tokens.get(appId)) ? 0 : SecurityComManager.ERROR_CODE_BAD_TOKEN;
    }

    private static String describe(int code) {
        return ERRORS.describeError(code);
    }
}
