/*
 * Reference tree model for merged outgoing references; populateChildren sorts by this key in
 * descending order, so the children with the most holders come first.
 */
package com.zendeno.frontend.heapwalker.references;

import java.util.function.ToLongFunction;

import com.zendeno.core.response.failure.FailureItem;

public class HolderCountTreeModel extends ReferenceTreeModel {

    public HolderCountTreeModel(MergedOutgoingView view) {
        super(view);
    }

    @Override
    public ToLongFunction<FailureItem> getSortKey() {
        return (item) -> item.getHolderCount();
    }
}
