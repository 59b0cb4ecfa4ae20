/*
 * Carries one reference tree node, or a flag, or an error, with each constructor setting just one
 * of them. Unlike most of its siblings, it is marked as a request that expects a response.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.calltree.ReferenceTreeNode;

public class SingleObjectResponse extends ProfilingData {
    private ReferenceTreeNode object;
    private boolean flag;

    public SingleObjectResponse(boolean flag) {
        this.flag = flag;
    }

    public SingleObjectResponse(ReferenceTreeNode object) {
        this.object = object;
    }

    public SingleObjectResponse(Throwable th) {
        super(th);
    }

    public boolean isFlag() {
        return flag;
    }

    public ReferenceTreeNode getObject() {
        return object;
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
