/*
 * Handles the latest-package answer on the network thread. The body splits on "@#" into three
 * parts: part 0 is AES-decrypted into JSON, and part 2 must RSA-decrypt with the public key to
 * exactly part 1. Only then is the JSON parsed and checked, and the URL, md5 and size stored on
 * the dialog before the download starts. Every failure, any exception included, ends in showRetry,
 * which puts the bar in NULL_URL so a tap requests again.
 */
package unnamed;

import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Toast;

import com.gardevex.securitycomsdk.R;
import com.gardevex.securitycomsdk.bean.DownloadState;
import com.gardevex.securitycomsdk.bean.RequestApkUrl;
import com.google.gson.Gson;

/**
 * DownloadDialog 请求最新安装包信息的回调：验证应答签名，显示安装包大小，准备下载
 */
public class LatestApkRequestCallback implements HttpClient.RequestCallback {
    private final DownloadDialog dialog;
    private final String publicKey;

    public LatestApkRequestCallback(DownloadDialog dialog, String publicKey) {
        this.dialog = dialog;
        this.publicKey = publicKey;
    }

    @Override
    public void onLatestApkFail(int errorCode) {
        SdkLogger.logError("getLatestApk fail type: " + errorCode);
        // Cancelled requests fail quietly, since 0 means no toast; network and server errors show
        // the network message.
        showRetry(errorCode != HttpClient.ERROR_CANCELED ? R.string.scorpio_net_error : 0);
    }

    @Override
    public void onLatestApkSuccess(String response) {
        try {
            String[] resps = response.split("@#");
            // dialog.aesKey and aesIv must match the ones used for the request; a mismatch gives
            // null, which Gson turns into a null result, and the getCode call then fails into the
            // catch.
            String originContent = CryptoUtil.decryptAes(dialog.aesKey, dialog.aesIv, resps[0]);
            String decryptCert = RsaUtil.decryptWithPublicKey(resps[2], RsaUtil.parsePublicKey(publicKey));
            // A body with fewer than three parts throws ArrayIndexOutOfBoundsException and also
            // ends in the catch.
            if (!decryptCert.equals(resps[1])) {
                SdkLogger.logError("cerfication error");
                showRetry(0);
                return;
            }
            RequestApkUrl latestApk = new Gson().fromJson(originContent, RequestApkUrl.class);
            RequestApkUrl.DataBean data = latestApk.getData();
            if (latestApk.getCode() != 200 || data == null) {
                SdkLogger.logWarning("getLatestApk errorCode: " + latestApk.getCode());
                showRetry(0);
                return;
            }
            final String apkSize = data.getApkSize();
            // Empty or non-digit text becomes 0, which the next check rejects; "262144" becomes
            // 262144 bytes.
            final long size = TextUtils.isEmpty(apkSize) || !TextUtils.isDigitsOnly(apkSize) ? 0 : Long.parseLong(apkSize);
            if (TextUtils.isEmpty(data.getApkUrl()) || TextUtils.isEmpty(data.getApkMd5()) || size <= 0) {
                SdkLogger.logError("getLatestApk bad data");
                showRetry(R.string.scorpio_server_data_error);
                return;
            }
            dialog.apkUrl = data.getApkUrl();
            dialog.apkMd5 = data.getApkMd5();
            dialog.progressBar.setDownloadSize(size);
            // View changes are posted to the dialog's handler because this runs on a network
            // thread; the bar's setters are called directly since they only write fields and call
            // postInvalidate.
            dialog.handler.post(new Runnable() {
                @Override
                public void run() {
                    dialog.loadingBar.setVisibility(View.GONE);
                    dialog.apkSizeView.setText(Formatter.formatFileSize(dialog.context, size));
                }
            });
            // The state is set to IDLE before downloadApk, so the bar leaves NULL_URL and shows
            // its download label.
            dialog.progressBar.setDownloadState(DownloadState.IDLE);
            dialog.downloadApk(dialog.apkUrl, dialog.apkMd5, size);
        } catch (Exception e) {
            SdkLogger.logError("getLatestApk exception: " + e.toString());
            showRetry(0);
        }
    }

    /**
     * 进度条改为点击重试，隐藏加载框，有提示时弹出 Toast
     */
    private void showRetry(final int toastResId) {
        // Set directly on the network thread; only the loading bar and the toast wait for the
        // handler.
        dialog.progressBar.setDownloadState(DownloadState.NULL_URL);
        dialog.handler.post(new Runnable() {
            @Override
            public void run() {
                dialog.loadingBar.setVisibility(View.GONE);
                if (toastResId != 0) {
                    Toast.makeText(dialog.context, toastResId, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
