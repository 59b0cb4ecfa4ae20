/*
 * Wraps a single ClassDump supplied at construction; reports itself as neither blocking nor
 * cacheable.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.model.ClassDump;

public class NodeResponse extends ProfilingData {
    private ClassDump node;

    public NodeResponse(ClassDump node) {
        this.node = node;
    }

    public ClassDump getNode() {
        return node;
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
