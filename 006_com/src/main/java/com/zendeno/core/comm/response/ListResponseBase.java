/*
 * Base for responses that wrap a list given at construction. They are neither blocking nor
 * cacheable.
 */
package com.zendeno.core.comm.response;

import java.util.List;

public abstract class ListResponseBase extends ProfilingData {
    private List items;

    public ListResponseBase(List e) {
        items = e;
    }

    public List getItems() {
        return items;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }
}
