// Stand-in for the Google Analytics v4 class com.google.android.gms.analytics.GoogleAnalytics,
// written for this project (not the vendor's code). One instance per process that hands out
// Trackers which only log their hits.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    /**
     * Ignores the context, unlike the library.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
