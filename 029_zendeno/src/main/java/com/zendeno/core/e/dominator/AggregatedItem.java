/*
 * Groups heap objects under one node: sizes are summed by the ClassLoaderNode base's accumulate,
 * while each non-null ClassRecord seen, starting with the constructor node's class, is kept in a
 * set that getFields returns.
 */
package com.zendeno.core.e.dominator;

import com.zendeno.core.data.ClassLookup;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.HeapItem;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AggregatedItem extends ClassLoaderNode {

    /**
     * A HashSet, so a class seen for many accumulated objects is stored once.
     */
    private final Set<ClassRecord> holders = new HashSet<>();

    public AggregatedItem(AbstractHeapAnalysis snapshot, HeapItem node) {
        super(snapshot, node);
        addHolder(node.getClassDesc());
    }

    @Override
    public void accumulate(int index, long size, long retained, ClassRecord desc) {
        super.accumulate(index, size, retained, desc);
        addHolder(desc);
    }

    /**
     * Null is skipped, so an object without a class record adds to the sizes but not to the
     * holders.
     */
    private void addHolder(ClassRecord desc) {
        if(desc != null) {
            holders.add(desc);
        }
    }

    @Override
    public Collection<ClassRecord> getFields() {
        return holders;
    }

    @Override
    public boolean hasStaticFields() {
        return false;
    }

    @Override
    public boolean hasRefs(ClassLookup lookup) {
        return true;
    }

    @Override
    public boolean isHidden() {
        return false;
    }
}
