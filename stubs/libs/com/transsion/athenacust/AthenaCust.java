/*
 * Stand-in for the Athena analytics event builder (com.transsion.athenacust), which no package registry
 * serves. It logs each submitted event, with its bundle, under the tag "Athena" instead of uploading it.
 */
package com.transsion.athenacust;

import android.os.Bundle;
import android.util.Log;

import com.transsion.ga.AthenaAnalytics;

public class AthenaCust {
    private final String eventName;
    private final int eventId;
    private Bundle bundle;

    public AthenaCust(String eventName, int eventId) {
        this.eventName = eventName;
        this.eventId = eventId;
    }

    public AthenaCust trackCommon(Bundle bundle, Bundle extra) {
        this.bundle = new Bundle(bundle);
        if (extra != null) {
            this.bundle.putAll(extra);
        }
        return this;
    }

    public void submit() {
        Log.i(AthenaAnalytics.TAG, eventName + " (" + eventId + "): " + bundle);
    }
}
