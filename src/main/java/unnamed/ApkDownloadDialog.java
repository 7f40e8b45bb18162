/*
 * Shows a dialog that fetches metadata for the latest installable package from a server, then
 * downloads, verifies and installs it. initViews starts requestLatestApk, which posts an
 * AES-encrypted device description together with the RSA-wrapped AES key and IV. It checks and
 * decrypts the reply and hands the URL, MD5 and size to downloadApk. downloadApk continues or
 * restarts a file in the cache directory and registers an ApkDownloadCallback, which verifies the
 * finished file. The progress bar's retry listener re-enters requestLatestApk, and the static
 * accessors let the callback classes reach this dialog's views, handler and context.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.gardevex.securitycomsdk.R;
import com.gardevex.securitycomsdk.bean.DownloadState;
import com.gardevex.securitycomsdk.bean.RequestApkUrl;
import com.gardevex.securitycomsdk.ui.PyDownloadProgressBar;
import com.transsion.core.deviceinfo.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * 下载更新安全组件的dialog弹窗
 */
public class ApkDownloadDialog extends BaseDialog {
    /**
     * Shows download state and progress and carries the retry, start, pause and install actions;
     * it is assigned in initViews, so the request and download methods depend on initViews having
     * run first.
     */
    private PyDownloadProgressBar progressBar;
    private ProgressBar loadingBar;
    private Handler handler;
    
    private Context context;
    
    /**
     * Latest package URL, MD5 and size as text, filled from the server reply before downloadApk is
     * called.
     */
    private String apkUrl, apkMd5, apkSize;
    
    /**
     * Per-dialog AES key and IV, each the first 16 characters of a random key; both are sent
     * RSA-encrypted with every request and are also used to decrypt the reply, so they must not
     * change between sending a request and handling its answer.
     */
    private String encryptKey;
    private String encryptIv;
    
    public ApkDownloadDialog(@NonNull Context context) {
        super(context);
        
        this.context = context;
        
        try {
            encryptKey = CryptoUtil.generateRandomKey().substring(0, 16);
            encryptIv = CryptoUtil.generateRandomKey().substring(0, 16);
        } catch (Exception e) {
            SdkLogger.logError("DownloadDialog exception: " + e.toString());
        }
    }
    /**
     * 下载完成的应用安装包存在的路径
     * @param context 上下文
     * @return 安装包所在目录
     */
    public static String getScorpioCacheDir(@NonNull Context context) {
        // Prefers the app-specific external cache and falls back to the internal cache when there
        // is none, so a null external dir yields the internal cache path plus /scorpio.
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            return context.getCacheDir() + "/scorpio";
        }
        return cacheDir + "/scorpio";
    }
    
    /**
     * Static accessors used by ApkDownloadCallback and NetErrorToastRunnable to reach this
     * dialog's private state.
     */
    static PyDownloadProgressBar getProgressBar(ApkDownloadDialog dialog) {
        return dialog.progressBar;
    }
    
    static Handler getHandler(ApkDownloadDialog dialog) {
        return dialog.handler;
    }
    
    static Context getContext(ApkDownloadDialog dialog) {
        return dialog.context;
    }
    
    static void downloadApk(ApkDownloadDialog dialog, String url, String md5, long size) {
        dialog.downloadApk(url, md5, size);
    }
    
    @Override
    public int getLayoutId() {
        return R.layout.scorpio_dialog_download;
    }
    
    @Override
    public void initViews() {
        // Outside touches do not close the dialog; it closes through dismiss once installation has
        // started.
        setCanceledOnTouchOutside(false);
        
        progressBar = findViewById(R.id.download_progressbar);
        loadingBar = findViewById(R.id.loading);
        
        // Created without a looper argument, so it posts to the looper of the thread running
        // initViews; the network callbacks use it to change view visibility and show toasts.
        handler = new Handler();
        // The retry action on the progress bar reruns the whole metadata request.
        progressBar.setGetUrlListener(new PyDownloadProgressBar.GetUrlListener() {
            @Override
            public void onRequestUrl() {
                requestLatestApk();
            }
        });
        
        // Starts the first metadata request as soon as the views exist.
        requestLatestApk();
    }
    
    /**
     * 下载应用安装包
     * @param url 安装包的下载地址
     * @param md5 安装包本身的md5
     * @param size 安装包文件大小(B)
     */
    private void downloadApk(String url, String md5, final long size) {
        String apkCacheDir = getScorpioCacheDir(context);
        final File dir = new File(apkCacheDir);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                SdkLogger.logError("mkdirs fail, dir: " + apkCacheDir);
                return;
            }
        }
        
        // Names the local file after the last URL path segment, e.g. a URL ending in /pkg/app.apk
        // gives app.apk; a URL made only of slashes splits into an empty array and keeps the
        // default name.
        String[] urlParts = url.split("/");
        String name = "security.apk";
        if (urlParts.length > 0) {
            name = urlParts[urlParts.length - 1];
        }
        
        final File apkFile = new File(dir, name);
        
        // An empty file is created up front so the size checks below always find an existing file;
        // failure to create it returns without any change to the UI.
        if (!apkFile.exists()) {
            try {
                if (!apkFile.createNewFile()) {
                    SdkLogger.logError("createNewFile fail, file: " + apkFile.getAbsolutePath());
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                SdkLogger.logError("createNewFile exception, file: " + apkFile.getAbsolutePath());
                return;
            }
        }
        
        final HttpClient httpClient = HttpClient.getInstance();
        // The callback is registered before the size checks, so any download started below or by
        // the start button reports to a callback holding this URL, MD5, size and file.
        httpClient.setDownloadListener(new ApkDownloadCallback(this, md5, apkFile, url, size));
        
        long downloadSize = apkFile.length();
        // Compares the bytes already on disk with the expected size: fewer means an unfinished
        // download that continues below, more means a bad file that is deleted before starting
        // over, and equal means the file is checked by MD5 and installed without downloading.
        if (downloadSize < size) {
            // 下载没有完成
        } else if (downloadSize > size) {
            if (apkFile.delete()) {
                // The recursive call runs with the oversized file gone, so it creates a new empty
                // file and takes the shorter-than-expected path.
                downloadApk(url, md5, size);
            } else {
                SdkLogger.logWarning("delete bad file fail, file: " + apkFile.getAbsolutePath());
            }
            return;
        } else {
            String localMd5 = FileMd5Util.computeFileMd5(apkFile);
            if (md5.equals(localMd5)) {
                // 下载完了，并且md5正确
                progressBar.setDownloadState(DownloadState.COMPLETED);
                // Installs straight from here and closes the dialog, so no button listener or
                // download is set up.
                ApkInstaller.install(apkFile.getAbsolutePath(), context);
                dismiss();
                return;
            } else {
                // 下载大小正确，但是md5不同
                if (apkFile.delete()) {
                    // A file of the right size but the wrong MD5 is deleted and fetched again from
                    // zero.
                    downloadApk(url, md5, size);
                } else {
                    SdkLogger.logError("delete bad file fail, do nothing");
                }
                return;
            }
        }
        
        // Percentage of the partial file, computed in long before the cast so large sizes do not
        // overflow; e.g. 5,000,000 of 20,000,000 bytes gives 25. When called from
        // requestLatestApk, size is above zero because dataValid rejects zero.
        int currentProcess = (int) (downloadSize * 100 / size);
        progressBar.setProgress(currentProcess);
        // Start reissues the download for the same URL and file, pause cancels the client's
        // current transfer, and complete installs the file and closes the dialog.
        progressBar.setButtonListener(new PyDownloadProgressBar.ButtonListener() {
            @Override
            public void onStart() {
                httpClient.download(url, apkFile.getAbsolutePath());
            }
            
            @Override
            public void onPause() {
                httpClient.cancel();
            }
            
            @Override
            public void onComplete() {
                ApkInstaller.install(apkFile.getAbsolutePath(), context);
                dismiss();
            }
        });
        // The state becomes RUNNING before the download below starts on its own, without waiting
        // for the start button.
        progressBar.setDownloadState(DownloadState.RUNNING);
        httpClient.download(url, apkFile.getAbsolutePath());
    }
    
    /**
     * 请求最新版本的应用安装包信息
     */
    private void requestLatestApk() {
        loadingBar.setVisibility(View.VISIBLE);
        progressBar.setDownloadState(DownloadState.NO_TEXT);
        final HttpClient httpClient = HttpClient.getInstance();
        
        // A debug system property picks the server: pre and test choose their own host and key
        // resources, and any other value uses the formal host.
        String env = SystemPropertyReader.getProperty("debug.securitycomsdk.env");
        String host;
        String publicKey;
        if (env.equals("pre")) {
            host = context.getString(R.string.scorpio_pre_host);
            // The public key text is assembled from a fixed prefix, a string resource and a fixed
            // suffix, and is later parsed as Base64 X.509 key data.
            publicKey =
                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQ" + context.getString(R.string.scorpio_formal_rsa_public)
                    + "vT2AKG8IzFbFSG1BvLRYY4AUQKlIuHq53U1+jtj0wghroPxEXqFAquoZ7H7LjN/xyO+F7qLBLsTXzSTZSHYTHL9SIt1LMg8wVn+NT9pjptAtw"
                    + "IDAQAB";
        } else if (env.equals("test")) {
            host = context.getString(R.string.scorpio_test_host);
            publicKey =
                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQ" + context.getString(R.string.scorpio_test_rsa_public)
                    + "wtesTAJFbcjyiu5BUg+xt3uavFvy0cZ7xPwKdn6oVDN4BPglH/yCq1Ppm+Tv0YEZo/Y3iLgNUo34JL7RIXMmJ18QJUUvg8fmJMl3u3Pj59Q"
                    + "IDAQAB";
        } else {
            host = context.getString(R.string.scorpio_formal_host);
            publicKey =
                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQ" + context.getString(R.string.scorpio_formal_rsa_public)
                    + "vT2AKG8IzFbFSG1BvLRYY4AUQKlIuHq53U1+jtj0wghroPxEXqFAquoZ7H7LjN/xyO+F7qLBLsTXzSTZSHYTHL9SIt1LMg8wVn+NT9pjptAtw"
                    + "IDAQAB";
        }
        
        Resources res = context.getResources();
        String url = host + res.getString(R.string.scorpio_api_get_latest_apk);
        RequestBody body = null;
        
        JSONObject root = new JSONObject();
        String imsi = DeviceInfo.getIMSI();
        String mcc = "";
        // The first three digits of an IMSI are its mobile country code; without an IMSI the
        // country field is sent empty.
        if (!TextUtils.isEmpty(imsi)) {
            mcc = imsi.substring(0, 3);
        }
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // The AES key and IV are each RSA-encrypted with the server's public key, so only the
            // holder of the matching private key can read them.
            String encryptKeyFinal = RsaUtil.encryptWithPublicKey(encryptKey, RsaUtil.parsePublicKey(publicKey));
            String encryptIvFinal = RsaUtil.encryptWithPublicKey(encryptIv, RsaUtil.parsePublicKey(publicKey));
            
            root.put("frameworkVersion", "unknown");
            root.put("localCountry", Locale.getDefault().getCountry());
            root.put("apkVersion", "1.0.0.16");
            root.put("country", mcc);
            root.put("model", Build.MODEL);
            root.put("oldVersion", "unknown");
            String originStr = String.valueOf(root);
            // The JSON device description is AES-encrypted with this dialog's key and IV; a null
            // result ends the request with the NULL_URL state and hides the spinner.
            String postContent = CryptoUtil.encryptAes(encryptKey, encryptIv, originStr);
            
            if (postContent == null) {
                SdkLogger.logError("getLatestApk fail, encrypt fail");
                loadingBar.setVisibility(View.GONE);
                progressBar.setDownloadState(DownloadState.NULL_URL);
                return;
            }
            
            // Body layout is AES ciphertext, then @#, the RSA-wrapped key, @#, the RSA-wrapped IV;
            // onLatestApkSuccess splits the reply on the same separator.
            bos.write(postContent.getBytes());
            bos.write("@#".getBytes());
            bos.write(encryptKeyFinal.getBytes());
            bos.write("@#".getBytes());
            bos.write(encryptIvFinal.getBytes());
            
        } catch (Exception e) {
            e.printStackTrace();
            SdkLogger.logError("getLatestApk exception: " + e.toString());
        }
        
        body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), bos.toByteArray());
        
        // Visibility changes and toasts in both callbacks go through handler, while the progress
        // bar state calls run directly on the callback's thread.
        httpClient.setRequestCallback(new HttpClient.RequestCallback() {
            @Override
            public void onLatestApkFail(int errorCode) {
                SdkLogger.logError("getLatestApk fail type: " + errorCode);
                progressBar.setDownloadState(DownloadState.NULL_URL);
                // For a canceled request only the state changes; no toast is shown.
                if (errorCode != HttpClient.ERROR_CANCELED && handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingBar.setVisibility(View.GONE);
                            Toast.makeText(context, R.string.scorpio_net_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            
            @Override
            public void onLatestApkSuccess(String response) {
                SdkLogger.logInfo("getLatestApk success");
                try {
                    // The reply is read as three @#-separated parts: AES ciphertext of the JSON, a
                    // certificate string, and a value that must decrypt with the public key; fewer
                    // parts throw ArrayIndexOutOfBoundsException, which the outer catch turns into
                    // NULL_URL.
                    String[] resps = response.split("@#");
                    
                    String originContent =
                        CryptoUtil.decryptAes(encryptKey, encryptIv, resps[0]);
                    
                    String decryptCert =
                        RsaUtil.decryptWithPublicKey(resps[2], RsaUtil.parsePublicKey(publicKey));
                    
                    // The reply is accepted only if part 2 decrypts with the public key to exactly
                    // part 1; decryptWithPublicKey returns an empty string on any failure.
                    if (!decryptCert.equals(resps[1])) {
                        SdkLogger.logError("cerfication error");
                        progressBar.setDownloadState(DownloadState.NULL_URL);
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            });
                        }
                        return;
                    }
                    
                    // Gson parses the decrypted text into RequestApkUrl; processing continues only
                    // with code 200 and a non-null data block.
                    RequestApkUrl latestApk = new Gson().fromJson(originContent, RequestApkUrl.class);
                    int errorCode = latestApk.getCode();
                    if (errorCode != 200) {
                        SdkLogger.logWarning("getLatestApk errorCode: " + errorCode);
                        progressBar.setDownloadState(DownloadState.NULL_URL);
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            });
                        }
                        return;
                    }
                    
                    RequestApkUrl.DataBean data = latestApk.getData();
                    if (data == null) {
                        progressBar.setDownloadState(DownloadState.NULL_URL);
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            });
                        }
                        return;
                    }
                    
                    apkUrl = data.getApkUrl();
                    apkMd5 = data.getApkMd5();
                    apkSize = data.getApkSize();
                    // size stays 0 unless the text is all digits, e.g. "1048576" parses to 1048576
                    // while "1.5M" or an empty string leaves 0; a digit string too long for a long
                    // throws NumberFormatException, which is logged and also leaves 0.
                    long size = 0;
                    try {
                        if (!TextUtils.isEmpty(apkSize)) {
                            if (TextUtils.isDigitsOnly(apkSize)) {
                                size = Long.parseLong(apkSize);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        SdkLogger.logError("getLatestApk bad apkSize: " + apkSize);
                    }
                    
                    final long finalSize = size;
                    
                    // Valid only with a URL, an MD5 and a positive size, so the zero left by a bad
                    // size string also rejects the reply.
                    final boolean dataValid =
                        !(TextUtils.isEmpty(apkUrl) || TextUtils.isEmpty(apkMd5) || finalSize <= 0);
                    
                    progressBar.setDownloadSize(finalSize);
                    // This posted task always hides the spinner and adds a server-data toast only
                    // when the data is invalid.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadingBar.setVisibility(View.GONE);
                                if (!dataValid) {
                                    Toast.makeText(context, R.string.scorpio_server_data_error,
                                        Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                    if (!dataValid) {
                        SdkLogger.logError("getLatestApk bad data");
                        progressBar.setDownloadState(DownloadState.NULL_URL);
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            });
                        }
                        return;
                    }
                    
                    // Hands off to downloadApk, which decides between installing, continuing and
                    // restarting.
                    downloadApk(apkUrl, apkMd5, finalSize);
                } catch (Exception e) {
                    e.printStackTrace();
                    SdkLogger.logError("getLatestApk exception: " + e.toString());
                    progressBar.setDownloadState(DownloadState.NULL_URL);
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadingBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        });
        
        // Sent after the callback is registered, so the reply is handled by it.
        httpClient.post(url, body);
    }
}
