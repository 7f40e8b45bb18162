/*
 * Dialog that first asks the server for the latest component APK and then manages downloading and
 * installing it. requestLatestApk sends device details encrypted with a fresh AES key and IV,
 * which are themselves RSA-encrypted into the request body, and hands the reply to
 * LatestApkRequestCallback. downloadApk prepares a local file, compares its size and MD5 with the
 * expected values, and either installs it, deletes and restarts, or wires the progress bar's
 * buttons to start, pause and install. Both methods register callbacks on the shared HttpClient
 * singleton, so each registration replaces the one set before it.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.gardevex.securitycomsdk.R;
import com.gardevex.securitycomsdk.bean.DownloadState;
import com.gardevex.securitycomsdk.ui.PyDownloadProgressBar;
import com.transsion.core.deviceinfo.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class DownloadDialog extends BaseDialog {
    public PyDownloadProgressBar progressBar;
    public TextView apkSizeView;
    public String apkUrl;
    public String apkMd5;
    public String apkName;
    public Context context;
    public Handler handler;
    public ProgressBar loadingBar;
    /**
     * The key and IV are overwritten on every requestLatestApk call, so they always belong to the
     * most recent request. The dialog holding them is passed to LatestApkRequestCallback.
     */
    public String aesKey;
    public String aesIv;

    public DownloadDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    public static String getDownloadDir(@NonNull Context context) {
        File cacheDir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache directory is used instead. A fixed subdirectory is appended either way.
        return ((cacheDir == null) ? context.getCacheDir() : cacheDir) + "/scorpio";
    }

    @Override
    public int getLayoutId() {
        return R.layout.scorpio_dialog_download;
    }

    @Override
    public void initViews() {
        // The dialog cannot be dismissed by tapping outside it while a download is in progress.
        setCanceledOnTouchOutside(false);
        this.progressBar = findViewById(R.id.download_progressbar);
        this.apkSizeView = findViewById(R.id.apk_size);
        this.loadingBar = findViewById(R.id.loading);
        this.handler = new Handler();
        // When the progress bar asks for a URL, for example after a failed lookup, it triggers a
        // fresh server request.
        this.progressBar.setGetUrlListener(new PyDownloadProgressBar.GetUrlListener() {
            @Override
            public void onRequestUrl() {
                requestLatestApk();
            }
        });
        // Views must be bound before this call, because requestLatestApk uses loadingBar and
        // progressBar immediately.
        requestLatestApk();
    }

    /**
     * Prepare the apk file in the download dir and bind the download actions to the progress bar
     *
     * @param downloadUrl url of the apk
     * @param apkByteMd5 expected md5 of the apk
     * @param apkByteSize expected size of the apk in bytes
     */
    public final void downloadApk(String downloadUrl, String apkByteMd5, long apkByteSize) {
        final String downloadDir = DownloadDialog.getDownloadDir(context);
        File dir = new File(downloadDir);
        if (!dir.exists()) {
            boolean created = dir.mkdirs();
            // If the directory cannot be created, the method returns without changing the progress
            // bar.
            if (!created) {
                Log.e("DownloadDialog", "mkdirs fail, dir: " + downloadDir);
                return;
            }
        }

        // The file name is the last path segment, so "a/b/app.apk" gives "app.apk". The fallback
        // applies only when split yields no elements, as with "///", because trailing empty
        // strings are dropped.
        String[] splits = downloadUrl.split("/");
        String filename;
        if (splits.length > 0) {
            filename = splits[splits.length - 1];
        } else {
            filename = "security.apk";
        }

        File targetFile = new File(dir, filename);

        // An empty file is created so the size comparison below starts from 0 bytes.
        if (!targetFile.exists()) {
            try {
                boolean newCreated = targetFile.createNewFile();
                if (!newCreated) {
                    Log.e("DownloadDialog", "createNewFile fail, file: " + targetFile.getAbsolutePath());
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("DownloadDialog", "createNewFile exception, file: " + targetFile.getAbsolutePath());
                return;
            }
        }

        HttpClient httpClient = HttpClient.getInstance();
        // The listener is registered before the size checks. Every recursive downloadApk call
        // therefore re-registers it against the current targetFile.
        httpClient.setDownloadListener(new HttpClient.DownloadListener() {
            @Override
            public void onDownloadFail(int errorCode) {
                Log.i("DownloadDialog", "downloadFail");
                progressBar.setDownloadState(DownloadState.IDLE);
            }

            @Override
            public void onDownloadSuccess() {
                Log.i("DownloadDialog", "downloadSuccess");
                String downloadFileMd5 = FileMd5Util.computeFileMd5(targetFile);
                // Even a completed transfer is trusted only if its MD5 matches. On a mismatch the
                // file is deleted and preparation starts again from an empty file.
                if (apkByteMd5.equals(downloadFileMd5)) {
                    progressBar.setDownloadProgress(100);
                } else {
                    boolean deleted = targetFile.delete();
                    if (deleted) {
                        downloadApk(downloadUrl, apkByteMd5, apkByteSize);
                    } else {
                        Log.e("DownloadDialog", "delete bad download file fail, do nothing");
                    }
                }
            }

            @Override
            public void onDownloadProgress(int percent) {
                Log.i("DownloadDialog", "downloadProgress progress: " + percent + "%");
                progressBar.setDownloadProgress(percent);
            }
        });

        long fileSize = targetFile.length();
        // compareSize is -1 for a partial or empty file, 0 for exactly the expected size, and 1
        // for an oversized file.
        int compareSize = fileSize < apkByteSize ? -1 : (fileSize == apkByteSize ? 0 : 1);

        // A file larger than expected cannot be a valid partial download, so it is deleted and
        // preparation restarts.
        if (compareSize == 1) {
            boolean deleted = targetFile.delete();
            if (deleted) {
                downloadApk(downloadUrl, apkByteMd5, apkByteSize);
            } else {
                Log.w("DownloadDialog", "delete bad file fail, file: " + targetFile.getAbsolutePath());
            }
            return;
        } else if (compareSize == 0) {
            String fileByteMd5 = FileMd5Util.computeFileMd5(targetFile);

            if (!apkByteMd5.equals(fileByteMd5)) {
                boolean deleted = targetFile.delete();
                if (deleted) {
                    downloadApk(downloadUrl, apkByteMd5, apkByteSize);
                } else {
                    Log.e("DownloadDialog", "delete bad file fail, do nothing");
                }
                return;
            } else {
                // This branch has no return, so execution continues below. The progress becomes
                // 100 and the button listener is still installed after dismiss().
                progressBar.setDownloadState(DownloadState.COMPLETED);
                ApkInstaller.install(targetFile.getAbsolutePath(), context);
                dismiss();
            }
        }

        // For example, 3,000,000 bytes of 12,000,000 gives (3,000,000 × 100) / 12,000,000 = 25.
        // Multiplying as a long before dividing avoids int overflow. An apkByteSize of 0 throws an
        // ArithmeticException here.
        int progress = (int) (fileSize * 100L / apkByteSize);
        progressBar.setProgress(progress);

        progressBar.setButtonListener(new PyDownloadProgressBar.ButtonListener() {
            @Override
            public void onStart() {
                httpClient.download(downloadUrl, targetFile.getAbsolutePath());
            }

            @Override
            public void onPause() {
                // Pausing cancels the in-flight request. Whatever bytes reached targetFile stay on
                // disk for the next size check.
                httpClient.cancel();
            }

            @Override
            public void onComplete() {
                ApkInstaller.install(targetFile.getAbsolutePath(), context);
                dismiss();
            }
        });
    }

    public final void requestLatestApk() {
        loadingBar.setVisibility(View.VISIBLE);

        // While the request runs, the spinner is shown and the progress bar text is hidden.
        progressBar.setDownloadState(DownloadState.NO_TEXT);

        // The RSA public key is assembled from a fixed prefix, a string resource and a fixed
        // suffix. It is parsed once for the key and once for the IV below.
        final String rsaPublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQ" + context.getString(R.string.scorpio_formal_rsa_public) + "vT2AKG8IzFbFSG1BvLRYY4AUQKlIuHq53U1+jtj0wghroPxEXqFAquoZ7H7LjN/xyO+F7qLBLsTXzSTZSHYTHL9SIt1LMg8wVn+NT9pjptAtwIDAQAB";
        final String encryptBaseUrl = context.getString(R.string.scorpio_formal_host) + context.getString(R.string.scorpio_api_get_latest_apk);
        String frameworkVersion = "unknown";
        String apkVersion = "1.0.0.12";
        String localCountry = Locale.getDefault().getCountry();
        String model = Build.MODEL;
        String oldVersion = "unknown";

        String imsi = DeviceInfo.getIMSI();
        String country = "";
        if (!TextUtils.isEmpty(imsi)) {
            // The first three digits of an IMSI are its mobile country code. The country stays
            // empty when no IMSI is available.
            country = imsi.substring(0, 3);
        }

        JSONObject jsonObject = new JSONObject();
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // Random strings are cut to 16 characters for an AES key and IV. A shorter string
            // would throw, and that exception is caught below.
            aesKey = CryptoUtil.generateRandomKey().substring(0, 16);
            // The AES key and IV are each RSA-encrypted so the server can recover them and decrypt
            // the parameters.
            String aesKeyEncrypted = RsaUtil.encryptWithPublicKey(aesKey, RsaUtil.parsePublicKey(rsaPublicKey));
            aesIv = CryptoUtil.generateRandomKey().substring(0, 16);
            String aesIvEncrypted = RsaUtil.encryptWithPublicKey(aesIv, RsaUtil.parsePublicKey(rsaPublicKey));

            jsonObject.put("frameworkVersion", frameworkVersion);
            jsonObject.put("localCountry", localCountry);
            jsonObject.put("apkVersion", apkVersion);
            jsonObject.put("country", country);
            jsonObject.put("model", model);
            jsonObject.put("oldVersion", oldVersion);

            String encryptedParam = CryptoUtil.encryptAes(aesKey, aesIv, jsonObject.toString());
            // If encryption fails, the spinner is hidden, the bar shows the no-URL state, and no
            // request is sent.
            if (encryptedParam == null) {
                Log.e("DownloadDialog", "getLatestApk fail, encrypt fail");
                loadingBar.setVisibility(View.GONE);
                progressBar.setDownloadState(DownloadState.NULL_URL);
                return;
            }

            // body layout: encrypted params, encrypted key and encrypted iv, separated by "@#"
            output.write(encryptedParam.getBytes());
            output.write("@#".getBytes());
            output.write(aesKeyEncrypted.getBytes());
            output.write("@#".getBytes());
            output.write(aesIvEncrypted.getBytes());

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DownloadDialog", "getLatestApk exception: " + e.toString());
        }

        MediaType type = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(type, output.toByteArray());
        HttpClient httpClient = HttpClient.getInstance();
        // The callback receives this dialog and the RSA key. Setting it replaces any callback left
        // on the shared client by an earlier request.
        httpClient.setRequestCallback(new LatestApkRequestCallback(this, rsaPublicKey));
        httpClient.post(encryptBaseUrl, body);
    }
}
