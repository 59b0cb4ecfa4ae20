/*
 * Holds the outcome of a request, a response and an optional throwable, and lets callers raise
 * that throwable again.
 */
package com.zendeno.core.comm.response;

import java.io.IOException;

public class ResponseResult {
    private ProfilingData response;
    private Throwable error;

    public ResponseResult(ProfilingData response, Throwable error) {
        this.response = response;
        this.error = error;
    }

    /**
     * Error stays null, so rethrowIfError does nothing.
     */
    public ResponseResult(ProfilingData profilingData) {
        response = profilingData;
    }

    public ProfilingData getResponse() {
        return response;
    }

    public Throwable getError() {
        return error;
    }

    /**
     * Returns normally when error is null; an IOException or RuntimeException is thrown as it is,
     * and any other throwable is cast to Error and thrown.
     */
    public void rethrowIfError() throws IOException {
        if (error instanceof IOException)
            throw (IOException) error;

        if (error instanceof RuntimeException)
            throw (RuntimeException) error;

        if (error != null)
            throw (Error) error;
    }
}
