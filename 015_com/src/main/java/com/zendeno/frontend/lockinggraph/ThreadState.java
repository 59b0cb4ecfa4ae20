/*
 * Classifies how a thread relates to a lock. fromEvent maps BLOCKED and PARKED event types
 * directly and every other type to WAITING, so it never returns OWNING.
 */
package com.zendeno.frontend.lockinggraph;

import com.zendeno.core.model.ProfileEvent;

public enum ThreadState
{
    BLOCKED,
    WAITING,
    OWNING,
    PARKED;

    public static ThreadState fromEvent(ProfileEvent aLockEvent)
    {
        switch (aLockEvent.getType())
        {
            case BLOCKED:
                return BLOCKED;
            case PARKED:
                return PARKED;
            default:
                return WAITING;
        }
    }
}
