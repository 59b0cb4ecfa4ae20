/*
 * Maps a monitor event's state to a lock graph state. BLOCKED and PARKED keep their state, and
 * every other state becomes WAITING.
 */
package com.zendeno.frontend.lockgraph;

import com.zendeno.core.model.ProfileEvent;

public enum LockState {
    BLOCKED,
    WAITING,
    OWNING,
    PARKED;

    public static LockState ofMonitor(ProfileEvent monitorEvent) {
        switch (monitorEvent.getState()) {
            case BLOCKED:
                return BLOCKED;
            case PARKED:
                return PARKED;
            default:
                return WAITING;
        }
    }
}
