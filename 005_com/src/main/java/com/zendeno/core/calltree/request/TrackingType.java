/*
 * Enumerates the kinds of hand-off whose call site and execution site can be linked: executor
 * tasks, coroutines, UI event queues, virtual and platform thread starts, and remote calls. Each
 * constant has a localized label, a numeric wire id, an HTML description and a remote flag. The
 * static helpers look a type up by id, split types by the remote flag and turn collections into
 * EnumSets. Declaration order differs from id order, so code that needs ids must use getId and
 * fromId rather than ordinal.
 */
package com.zendeno.core.calltree.request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

public enum TrackingType {
    /**
     * Ids do not follow declaration order: EXECUTOR is 2 while PLATFORM_THREAD, declared later, is
     * 1; the last argument marks types that span two VMs.
     */
    EXECUTOR(com.zendeno.core.CoreMessages.getString("tracking.type.executors"), 2, com.zendeno.core.CoreMessages.text("tracking.type.executors", "The <b>call site</b> is the last profiled method before a task is handed off to an executor service from the <tt>java.util.concurrent</tt> package. The <b>execution site</b> is in the thread that executes the task."), false),
    KOTLIN_COROUTINES(com.zendeno.core.CoreMessages.getString("tracking.type.kotlin.coroutines"), 8, com.zendeno.core.CoreMessages.text("tracking.type.kotlin.coroutines", "The <b>call site</b> is where the coroutine was started, the <b>execution sites</b> are where the continuations run. The <b>inline execution sites</b> analysis also shows the wait time between the continuation executions."), false),
    AWT(com.zendeno.core.CoreMessages.getString("tracking.type.awt"), 3, com.zendeno.core.CoreMessages.text("tracking.type.awt", "The <b>call site</b> is last profiled method before a deferred action is posted to the AWT event queue with <tt>EventQueue.invokeLater(...)</tt> or similar. The <b>execution site</b> is always in the event dispatch thread."), false),
    SWT(com.zendeno.core.CoreMessages.getString("tracking.type.swt"), 4, com.zendeno.core.CoreMessages.text("tracking.type.swt", "The <b>call site</b> is the last profiled method before a deferred action is posted on the UI thread with <tt>Display.getDefault().asyncExec(...)</tt> or similar. The <b>execution site</b> is always in the UI thread. "), false),
    VIRTUAL_THREAD(com.zendeno.core.CoreMessages.getString("tracking.type.virtual.thread"), 9, com.zendeno.core.CoreMessages.text("tracking.type.virtual.thread", "The <b>call site</b> is the last profiled method before the <tt>VirtualThread</tt> instance is created. The <b>execution site</b> is a top-level node in the started thread."), false),
    PLATFORM_THREAD(com.zendeno.core.CoreMessages.getString("tracking.type.platform.thread"), 1, com.zendeno.core.CoreMessages.text("tracking.type.platform.thread", "The <b>call site</b> is the last profiled method before <tt>Thread.start()</tt> is called for a platform thread. The <b>execution site</b> is a top-level node in the started thread."), false),
    /**
     * For remote types the description states that both the client VM and the server VM must be
     * profiled and opened.
     */
    RMI(com.zendeno.core.CoreMessages.getString("tracking.type.rmi"), 5, com.zendeno.core.CoreMessages.text("tracking.type.rmi", "The <b>call site</b> is the origin of the RMI call, the <b>execution site</b> is where the server handles the call.Both the client as well as the server VM must be profiled and opened in ZendeNo, either live or as a snapshot."), true),
    GRPC(com.zendeno.core.CoreMessages.getString("tracking.type.grpc"), 10, com.zendeno.core.CoreMessages.text("tracking.type.grpc", "The <b>call site</b> is the origin of the gRPC call, the <b>execution site</b> is where the server handles the call.Both the client as well as the server VM must be profiled and opened in ZendeNo, either live or as a snapshot."), true),
    EJB(com.zendeno.core.CoreMessages.getString("tracking.type.ejb"), 6, com.zendeno.core.CoreMessages.text("tracking.type.ejb", "The <b>call site</b> is the origin of the remote EJB call, the <b>execution site</b> is in the implementation in the EJB server. Both the client as well as the server VM must be profiled and opened in ZendeNo, either live or as a snapshot.JBoss 7.1+ and Weblogic 11+ are supported."), true),
    HTTP(com.zendeno.core.CoreMessages.getString("tracking.type.http"), 7, com.zendeno.core.CoreMessages.text("tracking.type.http", "The <b>call site</b> is where the http request is made, the <b>execution site</b> is where the server handles the request.Both the client as well as the server VM must be profiled and opened in ZendeNo, either live or as a snapshot."), true);

    private final String label;
    private final int id;
    private final String description;
    private final boolean remote;

    /**
     * Scans all constants in turn; an unknown id such as 0 or 11 returns null, so callers must
     * handle null.
     */
    public static TrackingType fromId(int id) {
        for (TrackingType trackingType : values()) {
            if (trackingType.getId() == id)
                return trackingType;
        }
        return null;
    }

    /**
     * EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not an
     * EnumSet, because it cannot infer the element type, so the empty case takes the noneOf
     * branch.
     */
    public static EnumSet<TrackingType> toEnumSet(Collection<TrackingType> types) {
        if (types.size() == 0)
            return EnumSet.noneOf(TrackingType.class);
        return EnumSet.copyOf(types);
    }


    /**
     * Non-remote types come back in declaration order: EXECUTOR, KOTLIN_COROUTINES, AWT, SWT,
     * VIRTUAL_THREAD, PLATFORM_THREAD.
     */
    public static Collection<TrackingType> getNonRemoteTypes() { return typesWithRemote(false); }
    /**
     * Remote types come back as RMI, GRPC, EJB and HTTP, in that order.
     */
    public static Collection<TrackingType> getRemoteTypes() { return typesWithRemote(true); }
    /**
     * Builds a new mutable list on each call, keeping declaration order.
     */
    private static Collection<TrackingType> typesWithRemote(boolean needsRemote) {
        List<TrackingType> types = new ArrayList<>();
        for (TrackingType type : values()) {
            if (type.isRemote() == needsRemote)
                types.add(type);
        }
        return types;
    }
    
    /**
     * Keeps the iteration order of existingTypes and any duplicates in it; an empty input gives an
     * empty list.
     */
    public static Collection<TrackingType> filterByRemote(Iterable<TrackingType> existingTypes, boolean needsRemote) {
        List<TrackingType> types = new ArrayList<>();
        for(TrackingType type : existingTypes) {
            if(type.isRemote() == needsRemote)
                types.add(type);
        }
        return types;
    }

    TrackingType(String label, int id, String description, boolean remote) {
        this.label = label;
        this.id = id;
        this.description = description;
        this.remote = remote;
    }

    public boolean isRemote() {
        return this.remote;
    }
    public int getId() {
        return this.id;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Returns the localized label, so lists shown to the user display it instead of the constant
     * name.
     */
    @Override
    public String toString() {
        return this.label;
    }
}
