// Stand-in for the Google Analytics v4 class com.google.android.gms.analytics.ExceptionReporter,
// written for this project (not the vendor's code). An uncaught-exception handler that sends a
// fatal exception hit through the Tracker, then passes the exception to the original handler.
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler originalHandler;
    private final Context context;
    private ExceptionParser exceptionParser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler,
            Context context) {
        this.tracker = tracker;
        this.originalHandler = originalHandler;
        this.context = context;
    }

    public void setExceptionParser(ExceptionParser exceptionParser) {
        this.exceptionParser = exceptionParser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        ExceptionParser parser = exceptionParser;
        if (parser == null) {
            parser = new StandardExceptionParser(context, null);
        }
        String threadName = thread == null ? null : thread.getName();
        String description = parser.getDescription(threadName, throwable);
        if (tracker != null) {
            tracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(description)
                    .setFatal(true)
                    .build());
        }
        if (originalHandler != null) {
            originalHandler.uncaughtException(thread, throwable);
        }
    }
}
