/*
 * Renders a throwable as text in the layout of the standard printed stack trace, with captions,
 * tab indentation and "... n more" lines. Each trace is cut at the first frame whose class is the
 * runtime class of thiz and whose method is named evaluate, which drops the frames below that
 * call. Every frame string goes through the supplied filter before it is printed. Suppressed and
 * cause chains are followed recursively, and an identity set turns cycles into a CIRCULAR
 * REFERENCE line.
 */
package com.zendeno.core.snapshot.api;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class ExceptionFormatter {

    private static final String EVALUATE = "evaluate";
    private static final String CAUSED_BY = "Caused by: ";
    private static final String SUPPRESSED = "Suppressed: ";

    public static String format(Throwable throwable, Object thiz, Function<String, String> ignoredStackElementFilter) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        printTrace(pw, throwable, thiz, ignoredStackElementFilter);
        return sw.toString();
    }

    private static void printTrace(PrintWriter pw, Throwable throwable, Object thiz, Function<String, String> ignoredStackElementFilter) {
        String className = thiz == null ? null : thiz.getClass().getName();
        // Identity rather than equals, so distinct throwables that compare equal are still printed
        // once each.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        seen.add(throwable);

        pw.println(throwable);
        // With a null thiz there is no class to match, so the full trace is kept.
        StackTraceElement[] trace = framesBeforeEvaluate(throwable, className);
        for (StackTraceElement traceElement : trace) {
            pw.println("\tat " + ignoredStackElementFilter.apply(traceElement.toString()));
        }
        for (Throwable se : throwable.getSuppressed()) {
            printCause(se, className, pw, trace, SUPPRESSED, "\t", seen, ignoredStackElementFilter);
        }
        Throwable ourCause = throwable.getCause();
        if (ourCause != null) {
            printCause(ourCause, className, pw, trace, CAUSED_BY, "", seen, ignoredStackElementFilter);
        }
    }

    /**
     * Prints one suppressed or cause entry. trace is the enclosing throwable's cut trace, and
     * frames shared with it are collapsed.
     */
    private static void printCause(Throwable throwable, String className, PrintWriter pw, StackTraceElement[] trace, String caption, String prefix, Set<Throwable> seen, Function<String, String> ignoredStackElementFilter) {
        if (seen.contains(throwable)) {
            pw.println(prefix + caption + "[CIRCULAR REFERENCE: " + throwable + "]");
        } else {
            seen.add(throwable);
            
            StackTraceElement[] causedTrace = framesBeforeEvaluate(throwable, className);

            // Walks both traces from the end while frames match. With 5 frames here and 7
            // enclosing ones, and the last 3 equal, m ends at 1: frames 0 and 1 are printed
            // followed by "... 3 more".
            int m = causedTrace.length - 1;
            int n = trace.length - 1;
            while (m >= 0 && n >=0 && causedTrace[m].equals(trace[n])) {
                m--; n--;
            }
            int framesInCommon = causedTrace.length - 1 - m;

            pw.println(prefix + caption + throwable);
            for (int i=0; i <= m; i++) {
                pw.println(prefix + "\tat " + ignoredStackElementFilter.apply(causedTrace[i].toString()));
            }
            if (framesInCommon != 0) {
                pw.println(prefix + "\t... " + framesInCommon + " more");
            }

            // Print suppressed exceptions, if any
            for (Throwable se : throwable.getSuppressed()) {
                // Suppressed entries get one more tab than their parent, while the cause below
                // keeps the parent's prefix.
                printCause(se, className, pw, causedTrace, SUPPRESSED, prefix + "\t", seen, ignoredStackElementFilter);
            }

            // Recurse if we have a cause
            Throwable ourCause = throwable.getCause();
            if (ourCause != null) {
                printCause(ourCause, className, pw, causedTrace, CAUSED_BY, prefix, seen, ignoredStackElementFilter);
            }
        }
    }

    private static StackTraceElement[] framesBeforeEvaluate(Throwable throwable, String className) {
        StackTraceElement[] trace = throwable.getStackTrace();
        if (trace == null || className == null) {
            return trace;
        }

        List<StackTraceElement> filtered = new ArrayList<StackTraceElement>(trace.length);
        for (StackTraceElement element : trace) {
            // The loop stops at the first match, so the frame for the evaluate call and every
            // frame after it are left out.
            if (element.getClassName().equals(className) && element.getMethodName().equals(EVALUATE)) {
                break;
            }
            filtered.add(element);
        }

        return filtered.toArray(StackTraceElement[]::new);
    }
}
