/*
 * Groups objects by class and records the ids of the classes it sees: the reference item's class
 * on construction and each added item's class, with nulls skipped. ItemGroup keeps the members;
 * this class adds the class-id set, exposed through getAccumulator. It accepts any item and
 * reports itself as neither object-level nor class-level.
 */
package com.zendeno.core.io.tree;

import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.util.collections.LongCollection;
import com.zendeno.core.util.collections.sets.LongHashSet;
import com.zendeno.core.util.collections.sets.LongSeries;
import com.zendeno.core.snapshot.ClassDescLookup;

public class InstanceGroup extends ItemGroup {
    /**
     * A hash set, so a class added many times is stored once.
     */
    private final LongSeries accumulator = new LongHashSet();

    public InstanceGroup(HeapAnalysis snapshot, HeapItem referenceItem) {
        super(snapshot, referenceItem);
        // referenceItem must be non-null here, since getClassInfo is called on it.
        recordClass(referenceItem.getClassInfo());
    }

    @Override
    public void addItem(int objectId, long shallowSize, long retainedSize, ClassInfo classObjectId) {
        super.addItem(objectId, shallowSize, retainedSize, classObjectId);
        recordClass(classObjectId);
    }

    private void recordClass(ClassInfo classObjectId) {
        if (classObjectId != null) {
            this.accumulator.add(classObjectId.getId());
        }
    }

    @Override
    public LongCollection getAccumulator() {
        return this.accumulator;
    }

    @Override
    public boolean isObjectLevel() {
        return false;
    }

    @Override
    public boolean acceptsItem(ClassDescLookup item) {
        return true;
    }

    @Override
    public boolean isClassLevel() {
        return false;
    }
}
