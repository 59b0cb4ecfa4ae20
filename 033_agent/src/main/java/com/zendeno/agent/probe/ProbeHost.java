package com.zendeno.agent.probe;

/**
 * Resolves the probe index used in recorded data to the probe's descriptor.
 */
public interface ProbeHost {

    /**
     * Null when no probe has that index.
     */
    ProbeDescriptor getProbeById(int probeId);
}
