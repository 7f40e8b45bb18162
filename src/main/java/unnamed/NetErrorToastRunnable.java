/*
 * ApkDownloadCallback posts this to the dialog's handler when a download fails; it shows the
 * network-error toast using the dialog's context.
 */
package unnamed;

import android.widget.Toast;

import com.gardevex.securitycomsdk.R;

public class NetErrorToastRunnable implements Runnable {
   private final ApkDownloadCallback callback;

   public NetErrorToastRunnable(ApkDownloadCallback apkDownloadCallback) {
      this.callback = apkDownloadCallback;
   }

   public void run() {
      Toast.makeText(ApkDownloadDialog.getContext(this.callback.dialog), R.string.scorpio_net_error, Toast.LENGTH_SHORT).show();
   }
}
