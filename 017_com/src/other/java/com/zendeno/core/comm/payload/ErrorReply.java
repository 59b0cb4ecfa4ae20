/*
 * Wraps a throwable in a response that adds no packet reading of its own and is neither composite
 * nor cacheable.
 */
package com.zendeno.core.comm.payload;

public class ErrorReply extends BaseResponse {
    private Throwable error;

    public ErrorReply(Throwable error) {
        this.error = error;
    }

    public Throwable getError() {
        return error;
    }

    @Override
    public boolean isComposite() {
        return false;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }
}
