package com.zendeno.agent.probe.custom;

/**
 * Base of the probe implementation classes that the callee generator defines for a custom probe;
 * the generated callee holds the instance in its static "probe" field.
 */
public abstract class CustomProbe {
    /**
     * Whether custom probes annotate their payloads in the call tree; set from the
     * "annotateCustomPayloads" attribute of the probe configuration.
     */
    public static volatile boolean annotatePayloads;
}
