/*
 * Routes agent debug messages to `DebugLog.log`, tagged with a category and a level. Every
 * overload turns its value into a string and ends in the `(CategoryType, int, String)` form. The
 * overloads without a category use `CategoryType.COMMON` at level 0. Throwables and the current
 * stack are written as one message per line: the header first, then one message per stack frame.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.probe.intercept.DebugLog;

public class MessageUtil {

    public static native void debugOut0(int categoryType, int level, String s);

    public static void debugOut(CategoryType categoryType, int level, String s) {
        DebugLog.log(categoryType, level, s);
    }

    public static void debugOut(CategoryType categoryType, int level, Object o) {
        // A null value is logged as the literal text "null" instead of being dereferenced.
        if (o == null) {
            debugOut(categoryType, level, "null");
        } else {
            debugOut(categoryType, level, o.toString());
        }
    }

    public static void debugOut(CategoryType categoryType, int level, Throwable t) {
        // Logs the throwable's `toString` first, then each frame as its own message, in the order
        // the trace lists them.
        debugOut(categoryType, level, t.toString());
        StackTraceElement[] stackTrace = t.getStackTrace();
        for (int i = 0; i < stackTrace.length; i++) {
            StackTraceElement stackTraceElement = stackTrace[i];
            debugOut(categoryType, level, stackTraceElement);
        }
    }

    public static void debugOut(CategoryType categoryType, int level, int i) {
        debugOut(categoryType, level, String.valueOf(i));
    }

    public static void debugOut(CategoryType categoryType, int level, long l) {
        debugOut(categoryType, level, String.valueOf(l));
    }

    public static void debugOutWithTrace(CategoryType categoryType, int level, String s) {
        debugOut(categoryType, level, s);
        // The stack is logged after the message, under the same category and level.
        debugStackTrace(categoryType, level);
    }
    
    private static void debugStackTrace(CategoryType categoryType, int level) {
        // `Thread.getStackTrace` starts with the frames of this helper itself, so the first lines
        // logged are always these logging frames.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (int i = 0; i < stackTrace.length; i++) {
            StackTraceElement stackTraceElement = stackTrace[i];
            debugOut(categoryType, level, stackTraceElement);
        }
    }    

    /**
     * Does the same job as the private overload above but goes through `debugOut(Object)`, so
     * every frame lands in `COMMON` at level 0.
     */
    static void debugStackTrace() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (int i = 0; i < stackTrace.length; i++) {
            StackTraceElement stackTraceElement = stackTrace[i];
            debugOut(stackTraceElement);
        }
    }

    public static void debugOut(String s) {
        debugOut(CategoryType.COMMON, 0, s);
    }

    public static void debugOut(Object o) {
        debugOut(CategoryType.COMMON, 0, o);
    }

    public static void debugOut(Throwable t) {
        debugOut(CategoryType.COMMON, 0, t);
    }

    public static void debugOut(int i) {
        debugOut(CategoryType.COMMON, 0, i);
    }

    public static void debugOut(long l) {
        debugOut(CategoryType.COMMON, 0, l);
    }

    public static void debugOutWithTrace(String s) {
        debugOutWithTrace(CategoryType.COMMON, 0, s);
    }
}
