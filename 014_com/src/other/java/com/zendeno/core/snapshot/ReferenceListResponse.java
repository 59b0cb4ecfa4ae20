/*
 * Carries a list of tagged references, or a flag, or an error, with each constructor setting just
 * one of them. It is marked as a request that expects a response.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.calltree.TaggedReference;

import java.util.List;

public class ReferenceListResponse extends ProfilingData {
    private List<TaggedReference> items;
    private boolean flag;

    public ReferenceListResponse(boolean flag) {
        this.flag = flag;
    }

    public ReferenceListResponse(List<TaggedReference> items) {
        this.items = items;
    }

    public ReferenceListResponse(Throwable th) {
        super(th);
    }

    public boolean isFlag() {
        return flag;
    }

    public List<TaggedReference> getItems() {
        return items;
    }

    @Override
    public boolean isRequest() {
        return true;
    }

    @Override
    public boolean expectsResponse() {
        return true;
    }
}
