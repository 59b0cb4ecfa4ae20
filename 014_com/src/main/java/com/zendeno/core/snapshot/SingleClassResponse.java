/*
 * Carries a single tree model object, or an error in its place, marked as neither a request nor
 * expecting a response.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.calltree.BaseTreeModel;

public class SingleClassResponse extends ProfilingData {
    private BaseTreeModel object;

    public SingleClassResponse(BaseTreeModel object) {
        this.object = object;
    }

    public SingleClassResponse(Throwable th) {
        super(th);
    }

    public BaseTreeModel getObject() {
        return object;
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }
}
