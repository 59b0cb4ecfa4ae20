package com.zendeno.api.agent.probe;

/**
 * A probe of the probe API: it describes itself through its meta data.
 */
public interface Probe {

    ProbeMetaData getMetaData();
}
