/*
 * Carries a request id, a count, a SortOrder scope and a recursive flag. These are set once in the
 * constructor and exposed by getters, and the request has no serialized form of its own.
 */
package com.zendeno.core.messages;

import com.zendeno.core.calltree.SortOrder;

public class ScopedRequest extends BaseRequest {
    private int count;
    private SortOrder scope;
    private boolean recursive;

    public ScopedRequest(int id, int count, SortOrder scope, boolean recursive) {
        super(id);
        this.count = count;
        this.scope = scope;
        this.recursive = recursive;
    }

    public SortOrder getScope() {
        return scope;
    }

    public int getCount() {
        return count;
    }

    public boolean isRecursive() {
        return recursive;
    }
}
