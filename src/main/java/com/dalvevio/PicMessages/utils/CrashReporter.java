/*
 * Sends a caught exception to the analytics tracker as a fatal exception hit.
 */
package com.dalvevio.PicMessages.utils;

import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.dalvevio.PicMessages.AnalyticsSampleApp;

public class CrashReporter {
 /*Sends A Caught Exception To Analytics As A Fatal Exception*/

    public static void sendCrachCatch(Exception e, String place)
    {
        // The description joins the place label, the cause's string form and the full stack trace
        // with no separators between them.
        AnalyticsSampleApp.getTracker()
                .send(new HitBuilders.ExceptionBuilder()
                        .setDescription(
                                place
                                        +e.getCause()
                                        +Log.getStackTraceString(e))
                        .setFatal(true)
                        .build());

    }
}
