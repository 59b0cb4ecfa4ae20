/*
 * Reference tree model whose value for each entry is that entry's size, given as
 * ReferenceEntry::getSize.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.core.comm.result.reference.ReferenceEntry;

import java.util.function.ToLongFunction;

public class ObjectSizeModel extends ReferenceTreeModel {
    public ObjectSizeModel(ReferenceView referenceView) {
        super(referenceView);
    }

    @Override
    public ToLongFunction<ReferenceEntry> getValueFunction() {
        return ReferenceEntry::getSize;
    }
}
