package com.zendeno.frontend.ui;

/**
 * A stack frame element of a {@link StackTraceList} that may name a source location, in the
 * form "pkg.Cls.method(int, java.lang.String) (line: 12)"; frames without one cannot be opened.
 */
public interface StackFrameEntry {
    boolean hasLocation();

    String getLocation();
}
