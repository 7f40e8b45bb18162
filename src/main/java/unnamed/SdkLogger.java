/*
 * Sends info, warning and error messages to Android's log under one shared tag, so all output from
 * this code can be filtered together.
 */
package unnamed;

import android.util.Log;

public class SdkLogger {
   private static final String TAG = "SecurityComSDK";

   public static void logInfo(String str) {
      Log.i(TAG, str);
   }

   public static void logWarning(String str) {
      Log.w(TAG, str);
   }

   public static void logError(String str) {
      Log.e(TAG, str);
   }
}
