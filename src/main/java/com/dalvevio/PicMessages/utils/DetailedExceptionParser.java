/*
 * Replaces the analytics library's short exception description with a multi-line report. The
 * public entry point finds the root cause and its best stack frame through the base class. It then
 * hands them to the protected overload, which builds the text.
 */
package com.dalvevio.PicMessages.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.StandardExceptionParser;

import java.util.Collection;

public class DetailedExceptionParser extends StandardExceptionParser {

    /**
     * Pass-through constructor to base class.
     */
    public DetailedExceptionParser(Context ctx, Collection<String> additionalPackages) {
        super(ctx, additionalPackages);
    }

    @Override
    public String getDescription(String threadName, Throwable t) {
        Throwable cause = getCause(t);
        return getDescription(cause, getBestStackTraceElement(cause), threadName);
    }

    @Override
    protected String getDescription(Throwable t, StackTraceElement element, String threadName) {
        StringBuilder descriptionBuilder = new StringBuilder();
        // The short summary (simple class name, optional frame and thread name) is still built,
        // but it appears only as the last line of the returned text.
        descriptionBuilder.append(t.getClass().getSimpleName());

        if (element != null) {
            descriptionBuilder.append(
                    String.format(" (@%s:%s:%s)",
                            element.getClassName(),
                            element.getMethodName(),
                            element.getLineNumber()));
        }

        if (threadName != null) {
            descriptionBuilder.append(String.format(" {%s}", threadName));
        }
        // Each line is a label followed by its value; a null value prints as the text null.
        return "threadName = "+threadName+"\n"
                +"getLocalizedMessage()="+t.getLocalizedMessage()+"\n"
                +"getCause()="+t.getCause()+"\n"
                +"getStackTrace()="+ Log.getStackTraceString(t)+"\n"
                +"descriptionBuilder="+descriptionBuilder.toString();

    }
}
