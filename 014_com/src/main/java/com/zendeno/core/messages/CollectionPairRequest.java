/*
 * Pairs an id with two collections of tree models, stored by reference and returned unchanged by
 * getFirst and getSecond. It cannot be serialized, since the inherited read and write throw.
 */
package com.zendeno.core.messages;

import com.zendeno.core.calltree.BaseTreeModel;

import java.util.Collection;

public class CollectionPairRequest extends BaseRequest {
    private final Collection<BaseTreeModel> first;
    private final Collection<BaseTreeModel> second;

    public CollectionPairRequest(int id, Collection<BaseTreeModel> first, Collection<BaseTreeModel> second) {
        super(id);
        this.first = first;
        this.second = second;
    }

    public Collection<BaseTreeModel> getFirst() {
        return first;
    }

    public Collection<BaseTreeModel> getSecond() {
        return second;
    }
}
