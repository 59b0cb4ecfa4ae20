/*
 * Response with no body beyond the shared header, marked composite and cacheable.
 */
package com.zendeno.core.comm.payload;

public class SimpleResponse extends BaseResponse {
    @Override
    public boolean isComposite() {
        return true;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }
}
