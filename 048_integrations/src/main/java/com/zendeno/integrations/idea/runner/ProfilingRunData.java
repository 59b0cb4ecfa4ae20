package com.zendeno.integrations.idea.runner;

import com.intellij.openapi.projectRoots.Sdk;

/**
 * The profiling settings that a run configuration keeps for the profiling runner. The public fields are stored
 * with the run configuration.
 *
 * @param <T> the description of the JVM that the run starts
 */
public abstract class ProfilingRunData<T extends RunDescriptor> {
    public static int checkpointRetry;

    /** Profile with the old JVMPI interface instead of JVMTI. */
    public boolean JVMPI;
    /** Run the JVM in interpreted mode. */
    public boolean INTERPRETED;
    /** Open the profiling session in a new window. */
    public boolean WINDOW;

    private int sessionId;

    /**
     * Returns the JVM that the run starts with the given JDK of the run configuration.
     */
    public abstract T getState(Sdk sdk);

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }
}
