/*
 * An AggregatedItem for class objects grouped by name. It keeps the parent's totals and holders
 * but reports no references and is hidden.
 */
package com.zendeno.core.e.dominator;

import com.zendeno.core.data.ClassLookup;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.heap2.HeapItem;

public class ClassAggregate extends AggregatedItem {
    public ClassAggregate(AbstractHeapAnalysis snapshot, HeapItem node) {
        super(snapshot, node);
    }

    @Override
    public boolean hasRefs(ClassLookup lookup) {
        return false;
    }

    @Override
    public boolean isHidden() {
        return true;
    }
}
