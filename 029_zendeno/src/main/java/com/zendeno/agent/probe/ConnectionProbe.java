package com.zendeno.agent.probe;

/**
 * Marks the probes that track the connections of a resource (JDBC connections, say) from their
 * open to their close, so that unclosed ones can be reported.
 */
public interface ConnectionProbe {
}
