/*
 * Enumerates kinds of hand-off between a call site and an execution site, each with a display
 * name, a numeric id and an HTML-formatted description. Ids run from 1 to 7 but do not follow
 * declaration order: THREAD_START, declared fourth, has id 1. Lookup by id returns null for an
 * unknown id, and toEnumSet turns a plain collection of constants into an EnumSet.
 */
package com.zendeno.core.comm.command;

import java.util.Collection;
import java.util.EnumSet;

public enum HandoffKind {
    EXECUTOR("Executors", 2,
            "The <b>call site</b> is the last profiled method before a task is handed off to an executor service " +
                    "from the <tt>java.util.concurrent</tt> package. " +
                    "The <b>execution site</b> is in the thread that executes the task."),
    AWT("AWT", 3,
            "The <b>call site</b> is last profiled method before a deferred action is posted to the " +
                    "AWT event queue with <tt>EventQueue.invokeLater(...)</tt> or similar. " +
                    "The <b>execution site</b> is always in the event dispatch thread."),
    SWT("SWT", 4,
            "The <b>call site</b> is the last profiled method before a deferred action is posted " +
                    "on the UI thread with <tt>Display.getDefault().asyncExec(...)</tt> or similar. " +
                    "The <b>execution site</b> is always in the UI thread. "),
    THREAD_START("Thread start", 1,
            "The <b>call site</b> is the last profiled method before <tt>Thread.start()</tt> is called. "
                    + "The <b>execution site</b> is a a top-level node in the started thread. "
                    + "If multiple threads are merged, each recorded execution site is still displayed separately."),
    RMI("RMI", 5,
            "The <b>call site</b> is the origin of the RMI call, the <b>execution site</b> is where the server handles the call."
                    + "Both the client as well as the server VM must be profiled and opened in ZendeNo, either live or as a snapshot."),
    EJB("Remote EJB", 6,
            "The <b>call site</b> is the origin of the remote EJB call, the <b>execution site</b> is in the implementation in the EJB server. "
                    + "Both the client as well as the server VM must be profiled and opened in ZendeNo, either live or as a snapshot."
                    + "JBoss 7.1+ and Weblogic 11+ are supported."),
    WS("Web Services", 7,
            "The <b>call site</b> is where the web service call is made, the <b>execution site</b> is where the server handles the call."
                    + "Both the client as well as the server VM must be profiled and opened in ZendeNo, either live or as a snapshot.");

    private String displayName;
    private int id;
    private String description;

    /**
     * Linear scan; an unknown id such as 0 returns null rather than throwing, so callers must
     * check the result.
     */
    public static HandoffKind fromId(int id) {
        for (HandoffKind handoffKind : values()) {
            if (handoffKind.getId() == id) {
                return handoffKind;
            }
        }
        return null;
    }

    /**
     * EnumSet.copyOf rejects an empty collection that is not itself an EnumSet, hence the explicit
     * empty case. Elements must be HandoffKind constants; the resulting set iterates in
     * declaration order, so EXECUTOR comes before THREAD_START despite its larger id.
     */
    public static EnumSet toEnumSet(Collection collection) {
        if (collection.size() == 0) {
            return EnumSet.noneOf(HandoffKind.class);
        }
        return EnumSet.copyOf(collection);
    }

    HandoffKind(String name, int id, String desc) {
        this.displayName = name;
        this.id = id;
        this.description = desc;
    }

    public int getId() {
        return id;
    }

    /**
     * Returned as stored, with its b and tt markup included.
     */
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
