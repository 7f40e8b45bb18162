/*
 * Computes a file's MD5 by streaming it through MessageDigest in 1024-byte chunks and returns the
 * 16-byte digest as 24 Base64 characters without line breaks. Callers compare it with
 * String.equals, so the expected value must use the same form.
 */
package unnamed;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class FileMd5Util {
    /**
     * 获取文件的md5
     * @param file 要计算md5的目标文件
     * @return md5的Base64编码，如果不是文件或读取失败，则返回null
     */
    public static String computeFileMd5(File file) {
        if (file == null) return null;
        
        if (!file.isFile()) return null;
        
        MessageDigest digest = null;
        FileInputStream in = null;
        byte[] buffer = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            digest = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (digest == null) {
            return null;
        }
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
    }
}
