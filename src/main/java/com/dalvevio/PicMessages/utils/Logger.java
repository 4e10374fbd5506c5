/*
 * Thin wrapper over android.util.Log that drops any message whose priority is below a static
 * threshold. It appends the stack trace when a throwable is given. Every public shortcut funnels
 * through one private method.
 */
package com.dalvevio.PicMessages.utils;

import android.util.Log;

public class Logger {
    /**
     * Starts at Integer.MAX_VALUE, above every Log priority, so nothing is logged until
     * setLogLevel lowers it. For example, setLogLevel(Log.DEBUG) lets DEBUG, INFO and ERROR
     * through but not VERBOSE.
     */
    private static int logLevel =Integer.MAX_VALUE;


    public static void setLogLevel(int logLevel) {
        Logger.logLevel = logLevel;
    }

    private static void logMessage(int logLevel, String tag, String message,
                                   Throwable e) {
        // The parameter shadows the static field, hence the class-qualified name for the
        // threshold. A priority equal to the threshold passes.
        if (logLevel < Logger.logLevel) {
            return;
        }
        if (e == null) {
            Log.println(logLevel, tag, message);
        } else {
            Log.println(logLevel, tag, message + '\n'
                    + Log.getStackTraceString(e));
        }
    }

    /**
     * Log a verbose message with an optional throwable.
     */
    static void verboseWithThrowable(String tag, String message, Throwable e){
        logMessage(Log.VERBOSE, tag, message, e);
    }

    public static void v(String tag, String message) {
        verboseWithThrowable(tag, message, null);
    }


    /**
     * Log a debug message with an optional throwable.
     */
    static void debugWithThrowable(String tag, String message, Throwable e){
        logMessage(Log.DEBUG, tag, message, e);
    }

    public static void d(String tag, String message) {
        debugWithThrowable(tag, message, null);
    }

    /**
     * Log an info message with an optional throwable.
     */
    static void infoWithThrowable(String tag, String message, Throwable e){
        logMessage(Log.INFO, tag, message, e);
    }

    public static void i(String tag, String message) {
        infoWithThrowable(tag, message, null);
    }

    /**
     * Log an error message with an optional throwable.
     */
    public static void e(String tag, String message, Throwable e){
        logMessage(Log.ERROR, tag, message, e);
    }

    public static void e(String tag, String message) {
        e(tag, message, null);
    }

}
