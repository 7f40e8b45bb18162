package unnamed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 把下载目录中的安装包以 content Uri 交给系统安装器（Android 7 起不能直接给 file Uri）
 */
public class ApkFileProvider extends ContentProvider {
    /** 与 AndroidManifest.xml 中声明的一致 */
    public static final String AUTHORITY = "com.gardevex.securitycomsdk.apkprovider";

    public static Uri getUri(File apkFile) {
        // Only the file name goes into the Uri, so the file must sit directly in the directory
        // that openFile resolves against.
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(apkFile.getName()).build();
    }

    @Override
    public boolean onCreate() {
        // There is no state to prepare; true reports that the provider loaded.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File apkFile = new File(ApkDownloadDialog.getScorpioCacheDir(getContext()), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(apkFile, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return ApkInstaller.APK_MIME_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
