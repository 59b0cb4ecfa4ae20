/*
 * Carries a list of tree model entries, a SortOrder and a completeness flag. It is marked as
 * neither a request nor expecting a response.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.SortOrder;

import java.util.Collections;
import java.util.List;

public class ObjectResponse extends ProfilingData {
    private List<BaseTreeModel> entries;
    private SortOrder info;
    private boolean complete;

    public ObjectResponse(List<BaseTreeModel> entries, SortOrder info, boolean complete) {
        this.entries = entries;
        this.info = info;
        this.complete = complete;
    }

    /**
     * The error form uses an empty list and leaves info null and complete false.
     */
    public ObjectResponse(Throwable th) {
        super(th);
        this.entries = Collections.emptyList();
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    /**
     * Throws IndexOutOfBoundsException when entries is empty, as after the error constructor.
     */
    public BaseTreeModel getFirstEntry() {
        return entries.get(0);
    }

    public List<BaseTreeModel> getEntries() {
        return entries;
    }

    public SortOrder getInfo() {
        return info;
    }

    public boolean isComplete() {
        return complete;
    }
}
