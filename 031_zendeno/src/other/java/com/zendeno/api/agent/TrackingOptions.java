/*
 * Holds four thread-tracking flags, all false by default, for Controller's CPU and allocation
 * recording. It uses the same chained setters and one-way freeze as the heap dump options.
 */
package com.zendeno.api.agent;

public class TrackingOptions {
    /**
     * NONE sets no flag and each other preset sets exactly one. To combine flags, chain setters on
     * a new instance, e.g. new TrackingOptions().threadStart(true).executors(true).
     */
    public final static TrackingOptions NONE = new TrackingOptions().freeze();
    public final static TrackingOptions THREAD_START = new TrackingOptions().threadStart(true).freeze();
    public final static TrackingOptions EXECUTORS = new TrackingOptions().executors(true).freeze();
    public final static TrackingOptions AWT = new TrackingOptions().awt(true).freeze();
    public final static TrackingOptions SWT = new TrackingOptions().swt(true).freeze();

    private boolean threadStart = false, executors = false, awt = false, swt = false;
    /**
     * Set by freeze() and never cleared.
     */
    private boolean frozen = false;

    public TrackingOptions() {
    }

    public TrackingOptions threadStart(boolean threadStart) {
        checkFrozen();
        this.threadStart = threadStart;
        return this;
    }

    public TrackingOptions executors(boolean executors) {
        checkFrozen();
        this.executors = executors;
        return this;
    }

    public TrackingOptions awt(boolean awt) {
        checkFrozen();
        this.awt = awt;
        return this;
    }

    public TrackingOptions swt(boolean swt) {
        checkFrozen();
        this.swt = swt;
        return this;
    }

    public boolean isThreadStart() {
        return threadStart;
    }

    public boolean isExecutors() {
        return executors;
    }

    public boolean isAwt() {
        return awt;
    }

    public boolean isSwt() {
        return swt;
    }

    public TrackingOptions freeze() {
        this.frozen = true;
        return this;
    }

    /**
     * Runs before each assignment, so a frozen preset stays unchanged.
     */
    private void checkFrozen() {
        if (frozen)
            throw new UnsupportedOperationException("parameters are frozen");
    }
}
