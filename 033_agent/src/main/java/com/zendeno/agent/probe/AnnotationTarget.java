package com.zendeno.agent.probe;

import com.zendeno.api.agent.probe.Probe;

/**
 * Base of the targets that the instrumentation hands intercepted calls to: it holds the probe
 * that the calls are passed on to.
 */
public abstract class AnnotationTarget {

    protected final Probe probe;

    protected AnnotationTarget(Probe probe) {
        this.probe = probe;
    }

    public Probe getProbe() {
        return probe;
    }
}
