/*
 * Carries a collection of object references and two flags as a reply. It is marked as neither a
 * request nor expecting a response.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.model.ObjectReference;

import java.util.Collection;
import java.util.Collections;

public class CollectionResponse extends ProfilingData {
    private Collection<ObjectReference> items;
    private boolean flagA;
    private boolean flagB;

    public CollectionResponse(Collection<ObjectReference> items, boolean flagA, boolean flagB) {
        this.items = items;
        this.flagA = flagA;
        this.flagB = flagB;
    }

    /**
     * The error form keeps its single flag in flagA, leaves flagB false and uses an empty list, so
     * getItems returns an empty collection rather than null.
     */
    public CollectionResponse(Throwable th, boolean flag) {
        super(th);
        this.flagA = flag;
        this.items = Collections.emptyList();
    }

    public Collection<ObjectReference> getItems() {
        return items;
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    public boolean isFlagA() {
        return flagA;
    }

    public boolean isFlagB() {
        return flagB;
    }
}
