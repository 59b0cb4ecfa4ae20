/*
 * Carries one text string, or an error in its place, as a plain reply.
 */
package com.zendeno.core.snapshot;

public class StringResponse extends ProfilingData {
    private String text;

    public StringResponse(String text) {
        this.text = text;
    }

    public StringResponse(Throwable th) {
        super(th);
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }
}
