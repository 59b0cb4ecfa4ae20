package com.zendeno.agent.config.status;

/**
 * Whether the probes of a profiling back end can run, and if not, why.
 */
public enum ProbeStatus {
    AVAILABLE,
    UNAVAILABLE_JAVA_BELOW_17,
    UNAVAILABLE_IBM
}
