/*
 * Stand-in for the Athena analytics library (com.transsion.ga), which no package registry serves.
 * It only records the init call in the log; the events themselves go through AthenaCust.
 */
package com.transsion.ga;

import android.content.Context;
import android.util.Log;

public class AthenaAnalytics {
    public static final String TAG = "Athena";

    public static void init(Context context, String appName, int appId, boolean debug, boolean isSdk) {
        Log.i(TAG, "init " + appName + " in " + context.getPackageName());
    }

    public static void setTest(boolean test) {
        Log.i(TAG, "setTest " + test);
    }
}
