/*
 * Runs the APK download flow end to end under Robolectric against a local update server that
 * records each request as a line of text. The tests check the request sequence, resuming from a
 * partial file, pause and resume by tap, retry after bad answers or no server, and the installer
 * intent that ends each run. Each test resets the manager singleton and starts a fresh server. The
 * tests then drive the UI by clicking the progress bar and use await to pump the main looper until
 * the expected state appears.
 */
package com.gardevex.securitycomsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.gardevex.securitycomsdk.bean.DownloadState;
import com.gardevex.securitycomsdk.ui.PyDownloadProgressBar;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import standin.SecurityComponent;
import standin.UpdateServer;
import unnamed.ApkDownloadDialog;
import unnamed.Base64Util;
import unnamed.DownloadDialog;
import unnamed.RsaUtil;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * 200,000 bytes of APK content, refilled in setUp from a fixed seed, so every test serves the
     * same bytes.
     */
    private static final byte[] APK = new byte[200_000];
    private final Application app = RuntimeEnvironment.getApplication();
    private SecurityComponent component;
    private UpdateServer server;
    private File apkFile;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(APK);
        // Clears the manager singleton so state from a previous test cannot carry over.
        SecurityComManager.instance = null;
        component = SecurityComponent.install(app, 1052, "1.0.0.5");
        server = new UpdateServer();
        server.publish("security.apk", APK);
        // The file the download writes to; tests seed it beforehand to check resume and refetch.
        apkFile = new File(ApkDownloadDialog.getScorpioCacheDir(app), "security.apk");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void await(BooleanSupplier condition) {
        // Polls for at most 10 s (10,000,000,000 ns), running pending main-thread work and
        // sleeping 10 ms between checks.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle after the condition holds, so callbacks posted in the same step have run
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog launch() {
        SecurityComManager.getInstance().launchDownloadComp(app);
        return ShadowDialog.getLatestDialog();
    }

    private static PyDownloadProgressBar bar(Dialog dialog) {
        return dialog.findViewById(R.id.download_progressbar);
    }

    /** The dialog is gone and the system installer was started on the downloaded APK. */
    private void assertInstalled(Dialog dialog) throws Exception {
        // The file on disk must equal APK byte for byte, and the installer intent must grant read
        // access to a content URI that serves all 200,000 bytes.
        await(() -> !dialog.isShowing());
        assertArrayEquals(APK, Files.readAllBytes(apkFile.toPath()));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(intent.getData())) {
            assertEquals(APK.length, in.readAllBytes().length);
        }
    }

    @Test
    public void launchDownloadCompDownloadsAndInstalls() throws Exception {
        SecurityComManager.getInstance().init(app, "app", component.addApp("app"), null);
        SecurityComManager.getInstance().launchDownloadComp();
        assertInstalled(ShadowDialog.getLatestDialog());
        // After init, the expected sequence is a POST for the latest APK, a version line, then a
        // ranged GET starting at byte 0, because no file exists yet.
        assertEquals(Arrays.asList("POST /formal/api/latest_apk", "apkVersion 1.0.0.16", "GET /apk/security.apk 0-"),
                server.requests);
    }

    @Test
    public void testEnvironmentUsesTestHostAndKey() throws Exception {
        // With this property set, the first request goes to the /test/ path instead of /formal/.
        ShadowSystemProperties.override("debug.securitycomsdk.env", "test");
        assertInstalled(launch());
        assertEquals("POST /test/api/latest_apk", server.requests.get(0));
    }

    @Test
    public void tapPausesAndNextTapResumes() throws Exception {
        // The server stops after 120,000 bytes, so the test can tap while the download is stalled.
        server.holdAfter(120_000);
        Dialog dialog = launch();
        await(() -> apkFile.length() == 120_000);
        bar(dialog).performClick();
        await(() -> bar(dialog).getDownloadState() == DownloadState.IDLE);
        // Pausing shows no toast. After release, the next tap resumes with a range starting at
        // 120000, the length already on disk.
        assertNull(ShadowToast.getLatestToast());
        server.release();
        bar(dialog).performClick();
        assertInstalled(dialog);
        assertEquals("GET /apk/security.apk 120000-", server.requests.get(server.requests.size() - 1));
    }

    @Test
    public void fileWithWrongMd5IsFetchedAgainAndCompleteFileInstalled() throws Exception {
        apkFile.getParentFile().mkdirs();
        // A full-length file of zeros fails the content check and is fetched again from 0.
        Files.write(apkFile.toPath(), new byte[APK.length]);
        assertInstalled(launch());
        assertEquals("GET /apk/security.apk 0-", server.requests.get(2));

        server.requests.clear();
        Files.write(apkFile.toPath(), new byte[1000]);
        assertInstalled(launch());
        // A 1,000-byte file is first resumed from byte 1000; the finished file still fails the
        // check, so a second GET starts from 0.
        assertEquals(Arrays.asList("GET /apk/security.apk 1000-", "GET /apk/security.apk 0-"),
                server.requests.subList(2, 4));

        server.requests.clear();
        assertInstalled(launch());
        // With a correct file already present, only the two request lines before the GET appear,
        // so nothing is downloaded.
        assertEquals(2, server.requests.size());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void badAnswersLeaveRetryAndTapAsksAgain() throws Exception {
        // An empty answer leaves the bar in NULL_URL with the loading view gone, meaning a tap
        // retries.
        server.publish(null, null);
        Dialog dialog = launch();
        BooleanSupplier askingForRetry = () -> bar(dialog).getDownloadState() == DownloadState.NULL_URL
                && dialog.findViewById(R.id.loading).getVisibility() == View.GONE;
        await(askingForRetry);
        server.publish("security.apk", APK);
        server.forgeSignature = true;
        bar(dialog).performClick();
        // A forged signature also ends in the retry state, after the two new requests bring the
        // total to 4.
        await(() -> server.requests.size() == 4);
        await(askingForRetry);
        server.forgeSignature = false;
        bar(dialog).performClick();
        assertInstalled(dialog);
    }

    @Test
    public void signatureWithADamagedBlockReadsAsNoText() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
        // A 1024-bit key gives 128-byte blocks, so the 256-byte signature holds "first" in bytes
        // 0–127 and "second" in 128–255.
        byte[] signature = Arrays.copyOf(cipher.doFinal("first".getBytes()), 256);
        System.arraycopy(cipher.doFinal("second".getBytes()), 0, signature, 128, 128);
        // Flipping one bit in the second block makes the whole signature decode to "", not to
        // "first" alone.
        signature[255] ^= 1;
        assertEquals("", RsaUtil.decryptWithPublicKey(Base64Util.encode(signature), (RSAPublicKey) keys.getPublic()));
    }

    @Test
    public void noServerShowsNetworkError() {
        // With no server, the bar ends in NULL_URL and the network-error toast is shown.
        server.stop();
        Dialog dialog = launch();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.scorpio_net_error), ShadowToast.getTextOfLatestToast());
        assertEquals(DownloadState.NULL_URL, bar(dialog).getDownloadState());
    }

    @Test
    public void downloadDialogShowsSizeAndInstallsWhenTappedAfterDownload() throws Exception {
        DownloadDialog dialog = new DownloadDialog(app);
        dialog.show();
        await(() -> bar(dialog).getDownloadState() == DownloadState.IDLE);
        assertEquals(Formatter.formatFileSize(app, APK.length),
                ((TextView) dialog.findViewById(R.id.apk_size)).getText().toString());
        bar(dialog).performClick();
        await(() -> bar(dialog).getDownloadState() == DownloadState.COMPLETED);
        // The first tap only downloads, reaching COMPLETED without starting the installer; the
        // second tap installs.
        assertNull(shadowOf(app).peekNextStartedActivity());
        bar(dialog).performClick();
        assertInstalled(dialog);
        assertEquals("apkVersion 1.0.0.12", server.requests.get(1));
    }
}
