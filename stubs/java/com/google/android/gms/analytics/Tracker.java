// Stand-in for the Google Analytics v4 class com.google.android.gms.analytics.Tracker, written
// for this project (not the vendor's code). Sends nothing: each hit is written to the log
// (tag "Analytics") with the current screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Analytics";

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, "hit [" + trackingId + "] screen=" + screenName + " params=" + params);
    }
}
