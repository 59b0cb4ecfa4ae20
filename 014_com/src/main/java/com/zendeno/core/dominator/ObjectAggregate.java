/*
 * Aggregates many objects under one tree node and records the class id of every class seen,
 * starting with the model's own class. Its overrides report a multi-object, non-class node that
 * accepts class filters.
 */
package com.zendeno.core.dominator;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.util.collections2.ValueSummary;
import com.zendeno.core.util.collections2.maps.ClassLookup;
import com.zendeno.core.util.collections2.sets.LongKeyIndex;
import com.zendeno.core.util.collections2.sets.LongKeySet;

public class ObjectAggregate extends ClassLoaderNode
{
    private final LongKeySet classIds = new LongKeyIndex();

    /**
     * The model must be non-null because its class data is read here; null class data is skipped
     * by addClassId.
     */
    public ObjectAggregate(HeapAnalysis heap, BaseTreeModel model) {
        super(heap, model);
        addClassId(model.getClassData());
    }

    @Override
    public void accumulate(int id, long shallowSize, long retainedSize, ClassData data)
    {
        // Sizes are kept by the base class; only the class id is added here.
        super.accumulate(id, shallowSize, retainedSize, data);
        addClassId(data);
    }

    private void addClassId(ClassData data)
    {
        if (data != null)
            classIds.add(data.getClassId());
    }


    @Override
    public ValueSummary getClassIds() {
        return classIds;
    }

    @Override
    public boolean isSingleObject()
    {
        return false;
    }

    @Override
    public boolean supportsClassFilter(ClassLookup<ClassData> managedClassesLookup)
    {
        return true;
    }

    @Override
    public boolean isClassNode()
    {
        return false;
    }
}
