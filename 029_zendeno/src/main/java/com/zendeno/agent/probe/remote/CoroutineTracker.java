package com.zendeno.agent.probe.remote;

/**
 * Tracking state of the Kotlin coroutines category of the concurrency probe: whether coroutines are
 * tracked, and the flags written with the probe's state (collapse, stack resume, track resume).
 */
public class CoroutineTracker {
    /**
     * A coroutine call site that a tracking frame resumes.
     */
    public static class Site {
        final int callSiteId;

        Site(int callSiteId) {
            this.callSiteId = callSiteId;
        }
    }

    private final ThreadLocal<ConcurrencyProbe.ThreadState> threadState;
    private final boolean[] usedCategories;
    private volatile boolean enabled;

    boolean collapse;
    boolean stackResume;
    boolean trackResume;

    CoroutineTracker(ThreadLocal<ConcurrencyProbe.ThreadState> threadState, boolean[] usedCategories) {
        this.threadState = threadState;
        this.usedCategories = usedCategories;
    }

    /**
     * Switches coroutine tracking; used categories are marked by the concurrency probe itself.
     */
    void tracking(boolean enabled, boolean[] usedCategories, int category) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Forgets the coroutine category's use in the current recording.
     */
    void reset() {
        usedCategories[ConcurrencyProbe.KOTLIN_COROUTINES] = false;
    }
}
