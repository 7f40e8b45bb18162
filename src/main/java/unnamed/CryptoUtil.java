/*
 * AES-CBC helpers: text is UTF-8 encoded, encrypted and Base64-encoded, and decryption reverses
 * these steps. Failures are logged and returned as null, so callers must check for null.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求加解密：AES/CBC/PKCS5Padding，密文为 Base64
 */
public class CryptoUtil {
    /**
     * @return 32 个随机的十六进制字符
     */
    public static String generateRandomKey() {
        // A UUID's 32 hex digits; as UTF-8 that is 32 bytes, a 256-bit AES key for aes().
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String encryptAes(String key, String iv, String text) {
        try {
            return Base64Util.encode(aes(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            SdkLogger.logError("encryptAes exception: " + e.toString());
            return null;
        }
    }

    public static String decryptAes(String key, String iv, String base64) {
        try {
            return new String(aes(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64Util.decode(base64)),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            SdkLogger.logError("decryptAes exception: " + e.toString());
            return null;
        }
    }

    private static Cipher aes(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Key and IV are the strings' UTF-8 bytes; AES needs 16, 24 or 32 key bytes and CBC a
        // 16-byte IV, otherwise init throws and the caller gets null.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}
