package com.zendeno.agent.probe;

/**
 * Hands out the payload ids of the probes the agent instruments. Built-in probes use fixed
 * negative ids; custom and trigger probes count up from 1. initialize runs once the built-in and
 * custom probes are registered and fixes where the trigger probe ids start, so that reset can
 * rewind to that point when the session config is read again.
 */
public class InstrumentationTargetFactory
{
    private static int nextPayloadId = 1;
    private static int firstTriggerProbeId = 1;

    /**
     * Called at agent start and after a detach: trigger probe ids start after the last id handed
     * out so far.
     */
    public static synchronized void initialize() {
        firstTriggerProbeId = nextPayloadId;
    }

    /**
     * Trigger probes get their ids again from the start; ids of probes registered before
     * initialize are kept.
     */
    public static synchronized void reset() {
        nextPayloadId = firstTriggerProbeId;
    }
}
