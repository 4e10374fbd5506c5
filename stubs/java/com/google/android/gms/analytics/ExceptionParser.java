// Stand-in for the Google Analytics v4 interface com.google.android.gms.analytics.ExceptionParser,
// written for this project (not the vendor's code). Turns an exception into a text description.
package com.google.android.gms.analytics;

public interface ExceptionParser {

    String getDescription(String threadName, Throwable t);
}
