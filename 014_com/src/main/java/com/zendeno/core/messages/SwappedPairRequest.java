/*
 * Holds a request id and two collections of tree models, kept as passed in and returned by
 * getFirst and getSecond. It cannot be read or written.
 */
package com.zendeno.core.messages;

import com.zendeno.core.calltree.BaseTreeModel;

import java.util.Collection;

public class SwappedPairRequest extends BaseRequest {
    private final Collection<BaseTreeModel> first;
    private final Collection<BaseTreeModel> second;

    public SwappedPairRequest(int id, Collection<BaseTreeModel> first, Collection<BaseTreeModel> second) {
        super(id);
        this.first = first;
        this.second = second;
    }

    public Collection<BaseTreeModel> getSecond() {
        return second;
    }

    public Collection<BaseTreeModel> getFirst() {
        return first;
    }
}
