/*
 * Drives the SDK as a host app would: it installs a security component, takes an app secret from
 * it, publishes a 256 KiB package on an update server, then makes each public SDK call once
 * through one shared listener and prints what comes back. Every call that answers asynchronously
 * is followed by await, which idles the Robolectric main looper so queued callbacks print before
 * the next step. The update part pauses the download at the server's hold point, resumes it and
 * waits for the dialog to close. A final getStatus after release shows how the SDK answers once
 * released.
 */
package com.gardevex.securitycomsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import com.gardevex.securitycomsdk.R;
import com.gardevex.securitycomsdk.SecurityComManager;
import com.gardevex.securitycomsdk.bean.DownloadState;
import com.gardevex.securitycomsdk.ui.PyDownloadProgressBar;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.SecurityComponent;
import standin.UpdateServer;
import unnamed.ApkDownloadDialog;

/**
 * A host app's part, run under Robolectric (the Android host here) against the stand-in security component
 * and update server. It prints each result as it comes and asserts nothing; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SecurityComponent component = SecurityComponent.install(app, 1052, "1.0.0.5");
        String appSecret = component.addApp("example-app");
        UpdateServer server = new UpdateServer();
        // A zero-filled package of 262144 bytes; the 100 KiB hold point and the printed progress
        // below are measured against this size.
        server.publish("security.apk", new byte[256 * 1024]);

        // one listener for every call: prints the callback's name and what it was given
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {
                SecurityComManager.IInitListener.class, SecurityComManager.IStatusListener.class,
                SecurityComManager.IRegisterListener.class, SecurityComManager.IDeviceTagListener.class,
                SecurityComManager.ISyncDataListener.class, SecurityComManager.IPermissionRequestListener.class,
                SecurityComManager.IPrivacyPolicyRequestListener.class}, (proxy, method, args) -> {
                    System.out.println(method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                    return null;
                });
        SecurityComManager sdk = SecurityComManager.getInstance();
        sdk.init(app, "example-app", appSecret, (SecurityComManager.IInitListener) listener);
        // With a condition that is already true, await still idles the looper twice around one 10
        // ms sleep, which delivers the callbacks posted so far.
        await(() -> true);
        sdk.getStatus((SecurityComManager.IStatusListener) listener);
        sdk.register((SecurityComManager.IRegisterListener) listener);
        sdk.getDeviceTag((SecurityComManager.IDeviceTagListener) listener);
        sdk.syncServerData((SecurityComManager.ISyncDataListener) listener);
        System.out.println("requestPermissions:");
        sdk.requestPermissions((SecurityComManager.IPermissionRequestListener) listener);
        // The answer is given only after the request is made, and the await after it lets the
        // resulting callback print before the next section starts.
        component.answerPermissions(true);
        await(() -> true);
        System.out.println("requestPrivacyPolicy:");
        sdk.requestPrivacyPolicy((SecurityComManager.IPrivacyPolicyRequestListener) listener);
        component.answerPrivacyPolicy(false);
        await(() -> true);
        component.setLocked(true, SecurityComManager.LOCK_REASON_SIM_CHANGE);
        System.out.println("getLockedReason " + sdk.getLockedReason());
        System.out.println("getVersion " + sdk.getVersion());

        // the update dialog: pause the download with a tap, resume it with the next
        server.holdAfter(100 * 1024);
        sdk.launchDownloadComp();
        Dialog dialog = ShadowDialog.getLatestDialog();
        PyDownloadProgressBar bar = dialog.findViewById(R.id.download_progressbar);
        File apk = new File(ApkDownloadDialog.getScorpioCacheDir(app), "security.apk");
        // Waits until exactly the 102400 held bytes are on disk; HttpClient reports that as 102400
        // * 100 / 262144 = 39 percent.
        await(() -> apk.length() == 100 * 1024);
        // A tap on a RUNNING bar calls onPause without changing the state itself, so the wait is
        // for the state to become IDLE again.
        bar.performClick();
        await(() -> bar.getDownloadState() == DownloadState.IDLE);
        System.out.println("download paused at " + bar.getProgress() + "%");
        server.release();
        // With the server released, a tap on the IDLE bar sets RUNNING and calls onStart;
        // HttpClient.download resumes from the file's current length through its Range header.
        bar.performClick();
        await(() -> !dialog.isShowing());
        // getNextStartedActivity on the application shadow returns the next intent started, which
        // is where the installer's ACTION_VIEW intent shows up.
        System.out.println("installer started: " + shadowOf(app).getNextStartedActivity());

        sdk.release();
        System.out.println("after release, getStatus:");
        sdk.getStatus((SecurityComManager.IStatusListener) listener);
        server.stop();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // nanoTime does not jump with wall-clock changes, so the 10 s deadline holds.
        long end = System.nanoTime() + 10_000_000_000L;
        do {
            // idle runs every task already due on the main looper; callbacks posted from network
            // threads arrive during the sleep and run on the next pass.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (!condition.getAsBoolean() && System.nanoTime() < end);
        // One last pass runs tasks posted just as the condition became true; a timeout also ends
        // here without an exception, and the caller goes on regardless.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
