/*
 * Wraps RSA with PKCS#1 v1.5 padding for strings. parsePublicKey builds a key from Base64 X.509
 * data, and the encrypt and decrypt helpers convert text through UTF-8 and Base64 and run the
 * cipher block by block through processInBlocks. Both helpers catch exceptions and return an empty
 * string on failure.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaUtil {
   public static byte[] processInBlocks(Cipher cipher, int opMode, byte[] inputBytes, int keySize) throws IOException {
      // Plaintext blocks are 11 bytes shorter than the modulus to leave room for the padding,
      // while ciphertext blocks are exactly the modulus length: a 1024-bit key gives 117 and 128.
      // Encrypting 250 bytes therefore runs blocks of 117, 117 and 16 and yields 384 bytes.
      int bufferSize = (opMode == Cipher.DECRYPT_MODE) ? keySize / 8 : (keySize / 8 - 11);
      int offset = 0;
      int bufferIndex = 0;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
         byte[] bufferArray;
         while (inputBytes.length > offset) {
            if (inputBytes.length - offset > bufferSize) {
               bufferArray = cipher.doFinal(inputBytes, offset, bufferSize);
            } else {
               bufferArray = cipher.doFinal(inputBytes, offset, inputBytes.length - offset);
            }
            out.write(bufferArray, 0, bufferArray.length);
            // The offset is recomputed from the block count rather than added to, and any cipher
            // error is rethrown as IOException.
            offset = ++bufferIndex * bufferSize;
         }
      } catch (Exception e) {
         throw new IOException(e);
      }
      byte[] resultArray = out.toByteArray();
      out.close();
      return resultArray;
   }

   public static RSAPublicKey parsePublicKey(String keyStr) throws NoSuchAlgorithmException, InvalidKeySpecException {
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64Util.decode(keyStr)));
      return (RSAPublicKey) publicKey;
   }

   public static String encryptWithPublicKey(String text, RSAPublicKey publicKey) {
      String result = "";
      try {
         Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
         cipher.init(Cipher.ENCRYPT_MODE, publicKey);
         result = Base64Util.encode(processInBlocks(cipher, Cipher.ENCRYPT_MODE, text.getBytes("UTF-8"), publicKey.getModulus().bitLength()));
      } catch (Exception e) {
         e.printStackTrace();
      }
      return result;
   }

   public static String decryptWithPublicKey(String encrypted, RSAPublicKey key) {
      String decrypted = "";
      try {
         Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
         cipher.init(Cipher.DECRYPT_MODE, key);
         decrypted = new String(processInBlocks(cipher, Cipher.DECRYPT_MODE, Base64Util.decode(encrypted), key.getModulus().bitLength()), "UTF-8");
      } catch (Exception e) {
         e.printStackTrace();
      }
      return decrypted;
   }
}
