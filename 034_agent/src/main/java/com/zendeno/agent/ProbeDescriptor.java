package com.zendeno.agent;

/**
 * Describes a probe by its type id and name.
 *
 */
public interface ProbeDescriptor {

    /**
     * ProbeType returns its negative PROBE_TYPE_ constant here.
     */
    int getId();

    String getName();
}
