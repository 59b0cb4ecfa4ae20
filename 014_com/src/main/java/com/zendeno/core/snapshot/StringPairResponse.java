/*
 * Carries two strings as a reply that is marked as neither a request nor expecting a response.
 */
package com.zendeno.core.snapshot;

public class StringPairResponse extends ProfilingData {
    private String first;
    private String second;

    public StringPairResponse(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    @Override
    public boolean isRequest() {
        return false;
    }
}
