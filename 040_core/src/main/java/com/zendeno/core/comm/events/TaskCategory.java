package com.zendeno.core.comm.events;

/**
 * The phase of a snapshot analysis that a {@link ProgressState} belongs to.
 */
public enum TaskCategory {
    DEFAULT,
    CLEANUP,
    DOMINATORS,
    STORAGE
}
