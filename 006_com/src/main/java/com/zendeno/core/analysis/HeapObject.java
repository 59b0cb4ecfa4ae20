package com.zendeno.core.analysis;

import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.FieldType;

/**
 * One object of an analyzed heap dump, as the inspections and walkers see it: either a fully read
 * heap item or a compact entry of the outgoing-reference file.
 */
public interface HeapObject {

    long getId();

    /**
     * CLASS, INSTANCE, OBJECT_ARRAY or the element kind of a primitive array.
     */
    FieldType getType();

    /**
     * The class of an instance or the element class of an object array; may be null.
     */
    ClassInfo getClassDesc();

    long getShallowSize();

    long getAllocationTime();

    /**
     * The element count of an array, the field data size of an instance.
     */
    int getInstanceCount();

    default ClassInfo getClassInfo() {
        return getClassDesc();
    }

    /**
     * The size counted for the object in histograms and reference nodes: its shallow size.
     */
    default int getSize() {
        return (int) getShallowSize();
    }
}
