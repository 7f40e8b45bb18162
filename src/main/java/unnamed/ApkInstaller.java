/*
 * Starts the system package installer on a downloaded package file, choosing the content or file
 * Uri form by API level.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;

public class ApkInstaller {
    public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * 调起系统安装器安装应用安装包
     *
     * @param path 安装包路径
     * @param context 上下文
     */
    public static void install(String path, Context context) {
        File apkFile = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets this work with a non-activity context such as the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = ApkFileProvider.getUri(apkFile);
            // The grant lets the installer read this provider's content Uri without a permission
            // of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, APK_MIME_TYPE);
        context.startActivity(intent);
    }
}
