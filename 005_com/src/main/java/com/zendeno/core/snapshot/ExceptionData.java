/*
 * Carries a throwable with an associated file, an optional tag and a second message as profiling
 * data that is neither a request nor expects a response. Its read method consumes nothing from the
 * event, so every value arrives through the constructors, which all funnel into the four-argument
 * one.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;

import java.io.File;
import java.io.IOException;

public class ExceptionData extends ProfilingData {
    private final String message2;
    private final String tag;

    public ExceptionData(final Throwable t, final File file) {
        this(null, t, file, "");
    }

    public ExceptionData(final String s, final Throwable t, final File file) {
        this(s, t, file, "");
    }

    public ExceptionData(final Throwable t, final File file, final String s) {
        this(null, t, file, s);
    }

    /**
     * Shorter forms pass null for the tag and an empty string for the second message.
     */
    public ExceptionData(final String tag, final Throwable error, final File file, final String message2) {
        this.tag = tag;
        this.error = error;
        this.file = file;
        this.message2 = message2;
    }

    public String getMessage2() {
        return this.message2;
    }

    public String getTag() {
        return this.tag;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public void read(final AgentEvent agentEvent, final int n) throws IOException {
    }
}
