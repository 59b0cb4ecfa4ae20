/*
 * Holds a list of Frame items supplied through the constructor rather than read from the packet.
 * The list is returned as given, and the response is neither composite nor cacheable.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.model.Frame;

import java.util.List;

public abstract class AbstractItemListResponse extends BaseResponse {
    private List<Frame> items;

    public AbstractItemListResponse(List<Frame> items_) {
        items = items_;
    }

    public List<Frame> getItems() {
        return items;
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
