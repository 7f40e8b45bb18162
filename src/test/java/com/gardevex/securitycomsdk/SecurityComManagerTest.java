/*
 * Drives the SDK singleton from end to end on Robolectric. Each test resets the singleton and
 * installs a SecurityComponent package that answers the service binding. It then inits with the
 * appSecret that component issued and drains the main looper, so queued binding and callback work
 * has run before anything is asserted. One Answer records each SDK reply and keeps only the latest
 * success value or failure Result, so tests reuse it and check it right after each call. Component
 * state such as the lock, the base-app flag and the user's answers is set directly on the
 * component object, and the broadcasts it sends reach the SDK only after idle().
 */
package com.gardevex.securitycomsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.SecurityComponent;
import unnamed.SecurityComManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SecurityComManagerTest {
    /**
     * Robolectric's application context. Package installs, bind registrations and broadcasts all
     * go through it, and it is shared by each test's fresh manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SecurityComManager sdk;
    private SecurityComponent component;

    @Before
    public void setUp() {
        // Clearing the static instance makes getInstance build a new manager, so no token, binding
        // or lock state carries over between tests. initFailures calls setUp partway through for
        // the same reason.
        SecurityComManager.instance = null;
        sdk = SecurityComManager.getInstance();
    }

    /** Installs the stand-in component, lets it serve "app" and inits the SDK with its appSecret. */
    private Answer init(long versionCode, String versionName) throws Exception {
        // The versionCode and versionName chosen here decide which SDK checks and token handling
        // apply. Each call installs the package again over any earlier one.
        component = SecurityComponent.install(app, versionCode, versionName);
        Answer answer = new Answer();
        // addApp makes a new RSA key pair on every call, so only the public key returned here
        // matches what the component stored for "app".
        sdk.init(app, "app", component.addApp("app"), answer);
        // Binding and the init reply are queued on the paused main looper, so without this the
        // Answer would still be empty.
        idle();
        return answer;
    }

    private static void idle() {
        // Runs every task queued on the main looper, which is where service connections and
        // broadcast receivers are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initChecksItsInputAndTheComponent() throws Exception {
        Answer answer = new Answer();
        // An empty appId is refused at once with BAD_PARAM, before the component is even looked
        // for, so no idle is needed.
        sdk.init(app, "", "secret", answer);
        assertEquals(SecurityComManager.ERROR_CODE_BAD_PARAM, answer.code());
        // No component package is installed yet, so the reply is NOT_SUPPORT, again without
        // idling.
        sdk.init(app, "app", "secret", answer);
        assertEquals(SecurityComManager.ERROR_CODE_NOT_SUPPORT, answer.code());
        // Version codes 19, 1000 and 1051 are each refused, while other tests in this class init
        // with 20 and 1052, so both sides of the accepted range are pinned.
        for (long unsupported : new long[] {19, 1000, 1051}) {
            assertEquals(SecurityComManager.ERROR_CODE_NOT_SUPPORT_SDK, init(unsupported, "1.0.0.5").code());
        }
        // With no active network, even a supported component fails init, with NO_NETWORK.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(SecurityComManager.ERROR_CODE_NO_NETWORK, init(1052, "1.0.0.5").code());
    }

    @Test
    public void callsBeforeInitAnswerNotInitialized() {
        Answer answer = new Answer();
        // Before init, every listener call fails right away with NO_INITED.
        sdk.getStatus(answer);
        assertEquals(SecurityComManager.ERROR_CODE_NO_INITED, answer.code());
        sdk.register(answer);
        assertEquals(SecurityComManager.ERROR_CODE_NO_INITED, answer.code());
        sdk.requestPermissions(answer);
        assertEquals(SecurityComManager.ERROR_CODE_NO_INITED, answer.code());
        sdk.getDeviceTag(answer);
        assertEquals(SecurityComManager.ERROR_CODE_NO_INITED, answer.code());
        // The synchronous getters do not report an error. Instead, they return 0 and null.
        assertEquals(0, sdk.getLockedReason());
        assertNull(sdk.getVersion());
    }

    @Test
    public void initGetsTokenFromComponent() throws Exception {
        // success holds Boolean true because initSuccess stores true. assertEquals therefore
        // compares it with the boxed value.
        assertEquals(true, init(20, "1.0.0.4").success);
        assertEquals("1.0.0.4", sdk.getVersion());
        assertTrue(sdk.isSupportSecurityCom(app));
        assertEquals(16, sdk.getSdkVersionCode());
        assertEquals("1.0.0.16", sdk.getSdkVersionName());
    }

    @Test
    public void oldComponentTakesTokenEncryptedWithAppSecret() throws Exception {
        assertEquals(true, init(1052, "1.0.0.3").success);
        Answer answer = new Answer();
        sdk.register(answer);
        assertTrue(answer.failure == null && answer.success instanceof String);
        // This component version answers getDeviceTag with NOT_SUPPORT_API, even though register
        // has just given a tag.
        sdk.getDeviceTag(answer);
        assertEquals(SecurityComManager.ERROR_CODE_NOT_SUPPORT_API, answer.code());
    }

    @Test
    public void getStatusAndLockedReasonFollowTheComponent() throws Exception {
        init(1052, "1.0.0.5");
        // baseApp is a public field read on every getStatus call, so setting it takes effect at
        // once. setLocked also broadcasts ACTION_LOCK_STATUS.
        component.baseApp = true;
        component.setLocked(true, SecurityComManager.LOCK_REASON_SIM_CHANGE);
        Answer answer = new Answer();
        sdk.getStatus(answer);
        // The status is a bit set. Here it is BASE_APP | LOCKED, with ACTIVATED and NEED_UPGRADE
        // clear.
        assertEquals(SecurityComManager.STATUS_BASE_APP | SecurityComManager.STATUS_LOCKED, answer.success);
        assertEquals(SecurityComManager.LOCK_REASON_SIM_CHANGE, sdk.getLockedReason());
        // Activation adds STATUS_ACTIVATED to the same bit set, and the two earlier bits remain.
        sdk.activate(answer);
        sdk.getStatus(answer);
        assertEquals(SecurityComManager.STATUS_ACTIVATED | SecurityComManager.STATUS_BASE_APP
                | SecurityComManager.STATUS_LOCKED, answer.success);
        // The network is checked on getStatus too, not only in init.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        sdk.getStatus(answer);
        assertEquals(SecurityComManager.ERROR_CODE_NO_NETWORK, answer.code());
    }

    @Test
    public void registerSyncAndDeviceTag() throws Exception {
        init(1052, "1.0.0.5");
        Answer answer = new Answer();
        // Before register, the component holds no device tag, so sync fails with NULL_DEVICETAG.
        sdk.syncServerData(answer);
        assertEquals(SecurityComManager.ERROR_CODE_NULL_DEVICETAG, answer.code());
        sdk.register(answer);
        // The component creates the tag once and keeps it, so the later getDeviceTag reply must
        // equal this value.
        String deviceTag = (String) answer.success;
        sdk.syncServerData(answer);
        assertEquals(true, answer.success);
        sdk.getDeviceTag(answer);
        assertEquals(deviceTag, answer.success);
    }

    @Test
    public void activateOnceThenNoRegister() throws Exception {
        init(1052, "1.0.0.5");
        Answer answer = new Answer();
        sdk.activate(answer);
        assertEquals(true, answer.success);
        // A second activate gets REACTIVATE, and after activation register is refused with its own
        // code.
        sdk.activate(answer);
        assertEquals(SecurityComManager.ERROR_CODE_REACTIVATE, answer.code());
        sdk.register(answer);
        assertEquals(SecurityComManager.ERROR_CODE_REGISTER_FAIL_WHEN_ACTIVE_STATUS, answer.code());
    }

    @Test
    public void permissionsAndPrivacyAnswerLaterThroughBroadcast() throws Exception {
        init(1052, "1.0.0.5");
        Answer permissions = new Answer();
        Answer privacy = new Answer();
        // Neither user answer is known yet, so the component calls no callback and both Answers
        // stay empty until the broadcasts.
        sdk.requestPermissions(permissions);
        sdk.requestPrivacyPolicy(privacy);
        assertNull(permissions.success);
        // The component broadcasts each answer with a RESULT extra. idle() delivers them, and the
        // SDK then completes the pending listeners.
        component.answerPermissions(true);
        component.answerPrivacyPolicy(false);
        idle();
        assertEquals(true, permissions.success);
        // A refused privacy policy reaches the listener as a failure whose message is checked
        // literally.
        assertEquals("Not sign privacy policy", privacy.failure.getMsg());
    }

    @Test
    public void permissionsAndPrivacyAnswerThroughCallbackOnceKnown() throws Exception {
        init(1052, "1.0.0.5");
        // The answers are known before the requests, so the component replies during the call
        // itself and no idle is needed.
        component.answerPermissions(false);
        component.answerPrivacyPolicy(true);
        Answer answer = new Answer();
        sdk.requestPermissions(answer);
        assertEquals(SecurityComManager.ERROR_CODE_NO_PERMISSION, answer.code());
        sdk.requestPrivacyPolicy(answer);
        assertEquals(true, answer.success);
    }

    @Test
    public void callsWorkThroughTheBinderProxy() throws Exception {
        // A plain Binder then replaces the component as the service for the action. The SDK now
        // gets a non-local IBinder and must marshal every call through Parcels and the proxy.
        component = SecurityComponent.install(app, 1052, "1.0.0.5");
        // The anonymous Binder can capture only an effectively final local variable, not the
        // mutable component field.
        final SecurityComponent local = component;
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SecurityComponent.ACTION_SERVICE_API).setPackage(SecurityComponent.PACKAGE),
                new ComponentName(SecurityComponent.PACKAGE, "Remote"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                            throws RemoteException {
                        // Hands each raw transaction to the component, which unmarshals it and
                        // writes the reply.
                        return local.transact(code, data, reply, flags);
                    }
                });
        Answer answer = new Answer();
        sdk.init(app, "app", component.addApp("app"), answer);
        idle();
        assertEquals(true, answer.success);
        component.setLocked(true, SecurityComManager.LOCK_REASON_TIMEOUT);
        // The lock reason is read synchronously through the proxy, and no idle is needed.
        assertEquals(SecurityComManager.LOCK_REASON_TIMEOUT, sdk.getLockedReason());
        sdk.register(answer);
        String deviceTag = (String) answer.success;
        sdk.getDeviceTag(answer);
        assertEquals(deviceTag, answer.success);
        sdk.getStatus(answer);
        // Activated and baseApp are both false on this new component, so only LOCKED is set.
        assertEquals(SecurityComManager.STATUS_LOCKED, answer.success);
        assertEquals("1.0.0.5", sdk.getVersion());
    }

    @Test
    public void initFailures() throws Exception {
        component = SecurityComponent.install(app, 1052, "1.0.0.5");
        component.addApp("app");
        Answer answer = new Answer();
        // The appId is known but the secret differs, so the reply is BAD_APPSECRET.
        sdk.init(app, "app", "not the secret", answer);
        idle();
        assertEquals(SecurityComManager.ERROR_CODE_BAD_APPSECRET, answer.code());
        // "other app" was never added, so the reply is NOT_AUTHORIZED.
        sdk.init(app, "other app", "secret", answer);
        idle();
        assertEquals(SecurityComManager.ERROR_CODE_NOT_AUTHORIZED, answer.code());

        setUp();
        component = SecurityComponent.install(app, 1052, "1.0.0.3");
        component.addApp("app");
        sdk.init(app, "app", "not a public key", answer);
        idle();
        assertEquals(SecurityComManager.ERROR_CODE_BAD_APPSECRET, answer.code());

        setUp();
        // Binding to the action is made to fail, so init answers BIND_SERVICE_FAIL.
        shadowOf(app).declareActionUnbindable(SecurityComponent.ACTION_SERVICE_API);
        assertEquals(SecurityComManager.ERROR_CODE_BIND_SERVICE_FAIL, init(1052, "1.0.0.5").code());
    }

    @Test
    public void lostOrDeadBindingFailsInitAndLaterCalls() throws Exception {
        init(1052, "1.0.0.5");
        Answer answer = new Answer();
        // The cast reaches the package-visible serviceConnection, so the test can fire the
        // connection callbacks by hand.
        SecurityComManagerImpl impl = (SecurityComManagerImpl) sdk;
        // Registering the Answer as the init listener is what lets the connection's failure reach
        // it.
        impl.serviceConnection.setInitListener(answer);
        impl.serviceConnection.onServiceDisconnected(null);
        // A disconnection is reported with -21, and the manager then falls back to not
        // initialized.
        assertEquals(-21, answer.code());
        sdk.getStatus(answer);
        assertEquals(SecurityComManager.ERROR_CODE_NO_INITED, answer.code());
        // The same manager can init again without setUp. A dead binding is then reported with -20.
        init(1052, "1.0.0.5");
        impl.serviceConnection.setInitListener(answer);
        impl.serviceConnection.onBindingDied(null);
        assertEquals(-20, answer.code());
    }

    @Test
    public void releaseUnbindsAndLaterCallsAnswerNotInitialized() throws Exception {
        init(1052, "1.0.0.5");
        Answer answer = new Answer();
        // This request stays pending because the user has not answered yet.
        sdk.requestPermissions(answer);
        sdk.release();
        // release unbinds exactly the one connection that init made.
        assertTrue(shadowOf(app).getUnboundServiceConnections().size() == 1);
        component.answerPermissions(true);
        idle();
        // The user's answer is broadcast after release, but it never reaches the dropped listener.
        assertNull(answer.success);
        sdk.register(answer);
        assertEquals(SecurityComManager.ERROR_CODE_NO_INITED, answer.code());
        sdk.requestPrivacyPolicy(answer);
        assertEquals(SecurityComManager.ERROR_CODE_NO_INITED, answer.code());

        // release is called while the bind from this init is still queued, since there is no idle
        // in between. The init listener is never answered, and no connection is left bound.
        Answer pending = new Answer();
        sdk.init(app, "app", component.addApp("app"), pending);
        sdk.release();
        idle();
        assertNull(pending.success);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void eachCallReportsItsAnalyticsEvent() throws Exception {
        init(1052, "1.0.0.5");
        sdk.getStatus(new Answer());
        boolean reported = false;
        // Under Robolectric, ShadowLog keeps what is logged under the "Athena" tag. The loop looks
        // for the get_status event carrying result=0.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Athena")) {
            reported |= item.msg.startsWith("c_sdk_get_status") && item.msg.contains("result=0");
        }
        assertTrue(reported);
    }

    /** Records what the SDK answered a listener. */
    static class Answer implements SecurityComManager.IInitListener, SecurityComManager.IStatusListener,
            SecurityComManager.IRegisterListener, SecurityComManager.IActivateListener,
            SecurityComManager.ISyncDataListener, SecurityComManager.IPermissionRequestListener,
            SecurityComManager.IPrivacyPolicyRequestListener, SecurityComManager.IDeviceTagListener {
        /**
         * Holds the latest success value: Boolean true for callbacks without a value, an Integer
         * status, or a String device tag.
         */
        Object success;
        SecurityComManager.Result failure;

        /**
         * This throws NullPointerException if the latest reply was a success, so call it only
         * after a failure is expected.
         */
        int code() {
            return failure.getCode();
        }

        /**
         * Each of these helpers sets one side and clears the other, so a reused Answer reflects
         * only the latest callback.
         */
        private void succeed(Object value) {
            success = value;
            failure = null;
        }

        private void fail(SecurityComManager.Result result) {
            success = null;
            failure = result;
        }

        @Override public void initSuccess() { succeed(true); }
        @Override public void initFail(SecurityComManager.Result result) { fail(result); }
        @Override public void getStatusSuccess(int status) { succeed(status); }
        @Override public void getStatusFail(SecurityComManager.Result result) { fail(result); }
        @Override public void registerSuccess(String deviceTag) { succeed(deviceTag); }
        @Override public void registerFail(SecurityComManager.Result result) { fail(result); }
        @Override public void activateSuccess() { succeed(true); }
        @Override public void activateFail(SecurityComManager.Result result) { fail(result); }
        @Override public void syncDataSuccess() { succeed(true); }
        @Override public void syncDataFail(SecurityComManager.Result result) { fail(result); }
        @Override public void requestSuccess() { succeed(true); }
        @Override public void requestFail(SecurityComManager.Result result) { fail(result); }
        @Override public void getDeviceTagSuccess(String deviceTag) { succeed(deviceTag); }
        @Override public void getDeviceTagFail(SecurityComManager.Result result) { fail(result); }
    }
}
