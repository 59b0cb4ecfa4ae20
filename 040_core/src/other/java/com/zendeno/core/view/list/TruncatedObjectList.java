/*
 * Presents one heap object as an ArrayDump, built once in a constructor, whose elements are either
 * the ids it refers to or left unloaded. The protected constructor copies the source header. The
 * heap constructor collects outgoing reference ids into a bounded list and ends it with a marker
 * text when the bound is hit, while the numeric-data constructor only sets counts and load flags.
 * Reading slots or characters, loading and traversal are unsupported.
 */
package com.zendeno.core.view.list;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.cache.BoundedArrayList;
import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.analysis.DumpVisitor;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapEntry;
import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.heap.ArrayDump;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.FieldType;

import java.io.IOException;

public class TruncatedObjectList
    extends ArrayDump
{
    protected TruncatedObjectList(ClassLookup<ClassInfo> classInfo, HeapEntry source) {
        super(classInfo, null);
        // A source without a class descriptor gets class id 0.
        classId = source.getClassDesc() == null ? 0 : source.getClassDesc().getId();
        type = source.getType();
        instanceCount = source.getInstanceCount();
        staticCount = source.getStaticCount();
        allocationTime = source.getAllocationTime();
        id = source.getId();
    }

    public long readSlot(CommandWriter writer, int index, long type) {
        throw new UnsupportedOperationException();
    }

    public char[] readChars(int displayIndex, int count) {
        throw new UnsupportedOperationException();
    }

    public TruncatedObjectList(ClassLookup<ClassInfo> classInfo, HeapEntry source, HeapAnalysis heap) throws IOException {
        this(classInfo, source);
        // When the bounded list reports that it is full, the exception ends the visit and the
        // catch block below takes over.
        data = new BoundedArrayList(10000);
        try {
            heap.addItemsFor(source.getObjectId(), new ObjectVisitor() {
                public boolean visit(int objectId, int fieldRef, boolean weak) throws IOException {
                    data.add((long) objectId);
                    return true;
                }
            });
        }
        catch (BoundedArrayList.BoundedListFullException e) {
            // too many references for the bounded list, add a marker entry
            ((BoundedArrayList) data).setCapacity(0);
            data.add("more elements");
        }

        // The count includes the marker text when the list overflowed.
        elementCount = data.size();

        dataLoaded = true;
        setNoData(false);
    }

    public TruncatedObjectList(ClassLookup<ClassInfo> classInfo, HeapEntry source, boolean numericData) {
        this(classInfo, source);
        if (type == FieldType.PRIMITIVE_ARRAY) {
            // Primitive arrays report a count limited by 1001 rather than their full length.
            elementCount = source.getLimitedCount(1001);
        }
        // Numeric data and non-primitive types are left without data; other primitive types count
        // as loaded even though no elements were read.
        if (numericData || !type.isPrimitive()) {
            setNoData(true);
        }
        else {
            dataLoaded = true;
        }
    }

    protected void loadData(CommandReader reader) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void traverse(HeapAnalysis heap, DumpVisitor visitor, boolean includeWeak) throws IOException {
        throw new UnsupportedOperationException();
    }

    public boolean hasNonNullReferences() {
        // True for any positive element count, whichever constructor set it, including a list that
        // holds only the marker.
        return elementCount > 0;
    }
}
