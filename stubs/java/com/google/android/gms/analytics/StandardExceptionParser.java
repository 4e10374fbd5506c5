// Stand-in for the Google Analytics v4 class
// com.google.android.gms.analytics.StandardExceptionParser, written for this project (not the
// vendor's code). Describes the innermost cause of an exception in one line,
// "SimpleName (@class:method:line) {thread}", preferring a stack frame from the app's packages.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StandardExceptionParser implements ExceptionParser {

    private final List<String> packages = new ArrayList<>();

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        if (context != null && context.getPackageName() != null) {
            packages.add(context.getPackageName());
        }
        if (additionalPackages != null) {
            for (String name : additionalPackages) {
                if (name != null && !packages.contains(name)) {
                    packages.add(name);
                }
            }
        }
    }

    @Override
    public String getDescription(String threadName, Throwable t) {
        Throwable cause = getCause(t);
        return getDescription(cause, getBestStackTraceElement(cause), threadName);
    }

    protected Throwable getCause(Throwable t) {
        Throwable result = t;
        while (result != null && result.getCause() != null && result.getCause() != result) {
            result = result.getCause();
        }
        return result;
    }

    protected StackTraceElement getBestStackTraceElement(Throwable t) {
        if (t == null) {
            return null;
        }
        StackTraceElement[] stack = t.getStackTrace();
        if (stack == null || stack.length == 0) {
            return null;
        }
        for (StackTraceElement element : stack) {
            String className = element.getClassName();
            for (String name : packages) {
                if (className != null && className.startsWith(name)) {
                    return element;
                }
            }
        }
        return stack[0];
    }

    protected String getDescription(Throwable t, StackTraceElement element, String threadName) {
        StringBuilder text = new StringBuilder();
        text.append(t == null ? "null" : t.getClass().getSimpleName());
        if (element != null) {
            // Appends the frame's full class name, whereas the library keeps only the part after
            // the last dot, so a frame in a.b.Foo reads "@a.b.Foo:…" here but "@Foo:…" there.
            text.append(" (@")
                    .append(element.getClassName()).append(':')
                    .append(element.getMethodName()).append(':')
                    .append(element.getLineNumber()).append(')');
        }
        if (threadName != null) {
            text.append(" {").append(threadName).append('}');
        }
        return text.toString();
    }
}
