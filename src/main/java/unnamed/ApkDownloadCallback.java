/*
 * Receives progress, failure and completion from an HTTP download of the package and drives the
 * owning ApkDownloadDialog through its static accessors. Progress updates the dialog's bar.
 * Failures reset the bar to IDLE and post a network-error toast. Success checks the file's MD5: a
 * match installs the file and closes the dialog, a mismatch deletes the file and starts the
 * download again.
 */
package unnamed;

import com.gardevex.securitycomsdk.bean.DownloadState;

import java.io.File;

public class ApkDownloadCallback implements HttpClient.DownloadListener {
   final ApkDownloadDialog dialog;
   private final String apkMd5;
   private final File apkFile;
   private final String apkUrl;
   private final long apkSize;

   public ApkDownloadCallback(ApkDownloadDialog dialog, String apkMd5, File apkFile, String apkUrl, long apkSize) {
      this.dialog = dialog;
      this.apkMd5 = apkMd5;
      this.apkFile = apkFile;
      this.apkUrl = apkUrl;
      this.apkSize = apkSize;
   }

   public void onDownloadFail(int errorCode) {
      SdkLogger.logInfo("downloadFail type: " + errorCode);
      ApkDownloadDialog.getProgressBar(this.dialog).setDownloadState(DownloadState.IDLE);
      // ERROR_CANCELED shows no toast, and without a handler no toast can be posted.
      if (errorCode != HttpClient.ERROR_CANCELED && ApkDownloadDialog.getHandler(this.dialog) != null) {
         ApkDownloadDialog.getHandler(this.dialog).post(new NetErrorToastRunnable(this));
      }

   }

   public void onDownloadSuccess() {
      SdkLogger.logInfo("downloadSuccess");
      String fileMd5 = FileMd5Util.computeFileMd5(this.apkFile);
      // A mismatch removes the file and calls downloadApk again with the same URL, MD5 and size;
      // if the deletion fails nothing more happens and the bar keeps its last state.
      if (!this.apkMd5.equals(fileMd5)) {
         if (this.apkFile.delete()) {
            ApkDownloadDialog.downloadApk(this.dialog, this.apkUrl, this.apkMd5, this.apkSize);
         } else {
            SdkLogger.logError("delete bad download file fail, do nothing");
         }
      } else {
         ApkDownloadDialog.getProgressBar(this.dialog).setDownloadProgress(100);
         ApkInstaller.install(this.apkFile.getAbsolutePath(), ApkDownloadDialog.getContext(this.dialog));
         this.dialog.dismiss();
      }

   }

   public void onDownloadProgress(int progress) {
      SdkLogger.logInfo("downloadProgress progress: " + progress + "%");
      ApkDownloadDialog.getProgressBar(this.dialog).setDownloadProgress(progress);
   }
}
