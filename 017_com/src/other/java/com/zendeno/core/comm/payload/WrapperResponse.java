/*
 * Carries a WrappedItem supplied through the constructor. Only the header is read from the packet,
 * and the response is neither composite nor cacheable.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.model.WrappedItem;

public class WrapperResponse extends BaseResponse {
    private WrappedItem wrapped;

    public WrapperResponse(WrappedItem wrapped_) {
        this.wrapped = wrapped_;
    }

    public WrappedItem getWrapped() {
        return wrapped;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isComposite() {
        return false;
    }
}
