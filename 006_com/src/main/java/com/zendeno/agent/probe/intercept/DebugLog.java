/*
 * Static front for debug logging that routes every call to one replaceable sink, which is a
 * console sink until setSink swaps it.
 */
package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.util.CategoryType;

public class DebugLog {
    private static volatile DebugSink sink = new ConsoleDebugLog();

    public static void setSink(DebugSink newSink) {
        sink = newSink;
    }

    public static boolean isEnabled() {
        return sink.isEnabled();
    }

    public static void log(CategoryType categoryType, int type, String msg) {
        sink.log(categoryType, type, msg);
    }


}
