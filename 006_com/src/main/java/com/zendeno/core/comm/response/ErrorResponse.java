/*
 * Holds a throwable and a file given at construction and exposes both through getters; it reports
 * itself as neither cacheable nor blocking.
 */
package com.zendeno.core.comm.response;

import java.io.File;

public class ErrorResponse extends ProfilingData {
    private Throwable error;
    private File file;

    public ErrorResponse(Throwable error, File file) {
        this.error = error;
        this.file = file;
    }

    public Throwable getError() {
        return error;
    }

    public File getFile() {
        return file;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }
}
