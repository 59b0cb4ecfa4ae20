/*
 * A message with no payload of its own that is both a request and waits for a response.
 */
package com.zendeno.core.snapshot;

public class MarkerData extends ProfilingData {
    @Override
    public boolean expectsResponse() {
        return true;
    }

    @Override
    public boolean isRequest() {
        return true;
    }

}
