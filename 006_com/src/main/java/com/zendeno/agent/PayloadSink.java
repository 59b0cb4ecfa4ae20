/*
 * Sink that can be reset and accumulates arrays of call locations.
 */
package com.zendeno.agent;

public interface PayloadSink {

    public void reset();

    public int accumulate(long[] callLocations);

}
