/*
 * Object aggregate that groupByClass uses for class objects; it reports itself as a class node
 * and, unlike its parent, does not support class filtering.
 */
package com.zendeno.core.dominator;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.util.collections2.maps.ClassLookup;

public class ClassAggregate extends ObjectAggregate
{
    public ClassAggregate(HeapAnalysis heap, BaseTreeModel classLoaderModel) {
        super(heap, classLoaderModel);
    }

    @Override
    public boolean supportsClassFilter(ClassLookup<ClassData> managedClassesLookup)
    {
        return false;
    }

    @Override
    public boolean isClassNode()
    {
        return true;
    }
}
