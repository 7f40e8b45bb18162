package unnamed;

import android.text.TextUtils;

public class VersionUtil {
   public static int compareVersions(String newVersion, String oldVersion) {
      int i;
      try {
         String[] split = !TextUtils.isEmpty(newVersion) ? newVersion.split("\\.") : null;
         String[] splits = !TextUtils.isEmpty(oldVersion) ? oldVersion.split("\\.") : null;
         if (split == null || splits == null) {
            return -1;
         }
         int length = Math.min(split.length, splits.length);
         for (i = 0; i < length; i++) {
            if (Integer.parseInt(split[i]) > Integer.parseInt(splits[i])) {
               return 1;
            }
            if (Integer.parseInt(split[i]) < Integer.parseInt(splits[i])) {
               return -1;
            }
         }
         i = length;
         if (split.length > length) {
            while (i < split.length) {
               if (Integer.parseInt(split[i]) > 0) {
                  return 1;
               }
               i++;
            }
            return 0;
         } else if (splits.length <= length) {
            return 0;
         } else {
            while (i < splits.length) {
               if (Integer.parseInt(splits[i]) > 0) {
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
