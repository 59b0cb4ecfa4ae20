/*
 * Enumerates the kinds of hand-off between a call site and a later execution site. Each kind has a
 * display label, a numeric id and an HTML description. Constants are identified by their id, not
 * by their position: THREAD_START has id 1 though it is declared fourth, so code that stores or
 * sends a boundary should use getId and findById rather than ordinal. enumSetOf turns any
 * collection into an EnumSet, and toString supplies the label for display.
 */
package com.zendeno.core.recording;

import java.util.Collection;
import java.util.EnumSet;

public enum AsyncBoundary {
    EXECUTOR("Executors", 2, "The <b>call site</b> is the last profiled method before a task is handed off to an executor service from the <tt>java.util.concurrent</tt> package. The <b>execution site</b> is in the thread that executes the task."),
    AWT("AWT", 3, "The <b>call site</b> is last profiled method before a deferred action is posted to the AWT event queue with <tt>EventQueue.invokeLater(...)</tt> or similar. The <b>execution site</b> is always in the event dispatch thread."),
    SWT("SWT", 4, "The <b>call site</b> is the last profiled method before a deferred action is posted on the UI thread with <tt>Display.getDefault().asyncExec(...)</tt> or similar. The <b>execution site</b> is always in the UI thread. "),
    
    THREAD_START("Thread start", 1, "The <b>call site</b> is the last profiled method before <tt>Thread.start()</tt> is called. The <b>execution site</b> is a top-level node in the started thread. If multiple threads are merged, each recorded execution site is still displayed separately."),
    
    RMI("RMI", 5, "The <b>call site</b> is the origin of the RMI call, the <b>execution site</b> is where the server handles the call.Both the client as well as the server VM must be profiled and opened in ZendeNo, either live or as a snapshot."),
    EJB("Remote EJB", 6, "The <b>call site</b> is the origin of the remote EJB call, the <b>execution site</b> is in the implementation in the EJB server. Both the client as well as the server VM must be profiled and opened in ZendeNo, either live or as a snapshot.JBoss 7.1+ and Weblogic 11+ are supported."),
    WS("Web Services", 7, "The <b>call site</b> is where the web service call is made, the <b>execution site</b> is where the server handles the call.Both the client as well as the server VM must be profiled and opened in ZendeNo, either live or as a snapshot.");

    private String label;
    private int id;
    /**
     * The description holds HTML markup such as <b> and <tt>, so it has to be rendered as HTML
     * rather than shown as plain text.
     */
    private String description;

    /**
     * Scans all seven constants in turn. An id with no match, such as 0 or 8, returns null rather
     * than throwing, so callers must check the result.
     */
    public static AsyncBoundary findById(int id) {
        for (AsyncBoundary value : values())
            if (value.getId() == id) return value;
        return null;
    }

    /**
     * EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not itself an
     * EnumSet, because it cannot infer the element type. The size check returns an explicit empty
     * set instead. A null collection still fails at set.size().
     */
    public static EnumSet<AsyncBoundary> enumSetOf(Collection<AsyncBoundary> set) {
        if (set.size() == 0) return EnumSet.noneOf(AsyncBoundary.class);
        return EnumSet.copyOf(set);
    }

    AsyncBoundary(String label, int id, String description) {
        this.label = label;
        this.id = id;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the short label, not the constant name, so lists show "Remote EJB" for EJB; name()
     * still gives the identifier.
     */
    @Override
    public String toString() {
        return label;
    }
}
