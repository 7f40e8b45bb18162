/*
 * Stand-in for the device info helper of the Transsion core library, which no package registry serves.
 * It reads the running app's subscriber id from TelephonyManager, null when it can't.
 */
package com.transsion.core.deviceinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceInfo {
    public static String getIMSI() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getSubscriberId();
        } catch (Exception e) {
            return null;
        }
    }
}
