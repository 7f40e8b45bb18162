/*
 * Compares dotted numeric version strings part by part, returning 1 if the first is newer, -1 if
 * it is older and 0 if they are equal, with missing trailing parts read as zero.
 */
package unnamed;

import android.text.TextUtils;

public class VersionUtil {
   public static int compareVersions(String newVersion, String oldVersion) {
      int i;
      try {
         String[] newParts = !TextUtils.isEmpty(newVersion) ? newVersion.split("\\.") : null;
         String[] oldParts = !TextUtils.isEmpty(oldVersion) ? oldVersion.split("\\.") : null;
         // An empty or null version on either side returns -1, and a non-numeric part throws and
         // also ends in -1.
         if (newParts == null || oldParts == null) {
            return -1;
         }
         // Parts compare as integers, so 1.10 against 1.9 returns 1.
         int length = Math.min(newParts.length, oldParts.length);
         for (i = 0; i < length; i++) {
            if (Integer.parseInt(newParts[i]) > Integer.parseInt(oldParts[i])) {
               return 1;
            }
            if (Integer.parseInt(newParts[i]) < Integer.parseInt(oldParts[i])) {
               return -1;
            }
         }
         // After equal common parts the extra parts decide: 1.2.1 against 1.2 returns 1, while 1.2
         // against 1.2.0 returns 0 because the only extra part is zero.
         i = length;
         if (newParts.length > length) {
            while (i < newParts.length) {
               if (Integer.parseInt(newParts[i]) > 0) {
                  return 1;
               }
               i++;
            }
            return 0;
         } else if (oldParts.length <= length) {
            return 0;
         } else {
            while (i < oldParts.length) {
               if (Integer.parseInt(oldParts[i]) > 0) {
                  return -1;
               }
               i++;
            }
            return 0;
         }
      } catch (Exception e) {
         e.printStackTrace();
         i = -1;
      }
      return i;
   }
}
