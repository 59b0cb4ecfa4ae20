/*
 * Heap array node built from an ObjectRecord that either collects its references through the
 * analysis into a bounded list or only counts them. The element-reading methods all throw, so
 * values come only from what the constructors gather.
 */
package com.zendeno.core.values;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectHeader;
import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.cache.BoundedArrayList;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;

public class LazyValueList extends ArrayElement {

    protected LazyValueList(ClassLookup nameMap, ObjectRecord o) {
        super(nameMap, null);
        // A record without class info gets class id 0.
        classId = (o.getClassInfo() == null) ? 0L : o.getClassInfo().getClassId();
        setType(o.getKind());
        shallowSize = o.getShallowSize();
        allocationTime = o.getAllocationTime();
        retainedSizeValue = o.getObjectId();
        id = o.getIndex();
    }

    @Override
    public long readValue(DataWriter writer, int offset, long count) {
        throw new UnsupportedOperationException();
    }

    @Override
    public char[] toChars(int i, int j) {
        throw new UnsupportedOperationException();
    }

    public LazyValueList(ClassLookup nameMap, ObjectRecord o, HeapAnalysis analysis) throws IOException {
        this(nameMap, o);
        // Bounded at 10000 entries. When the collector overflows it, the handler below appends a
        // "more elements" marker, so totalCount counts the collected entries plus that marker
        // rather than the array length.
        references = new BoundedArrayList(10000);

        try {
            analysis.addItemsFor(o.getIndex(), new AppendCollector(this));
        } catch (BoundedArrayList.BoundedListFullException e) {
            ((BoundedArrayList)references).setCapacity(0);
            references.add("more elements");
        }
        totalCount = references.size();
        loaded = true;
        setDataMissing(false);
    }

    public LazyValueList(ClassLookup nameMap, ObjectRecord o, boolean countOnly) {
        this(nameMap, o);
        if (type == HeapItemType.OBJECT_ARRAY) {
            // Only object arrays get a count, via countReferences with 1001 as the argument. Other
            // types keep totalCount as inherited.
            totalCount = o.countReferences(1001);
        }
        // Count-only or non-array nodes are flagged as missing data. Other arrays count as loaded.
        if (countOnly || !type.isArrayType()) {
            setDataMissing(true);
        } else {
            loaded = true;
        }
    }

    @Override
    protected void readBody(DataReader in, int opcode) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void loadValues(HeapAnalysis heapAnalysis, ObjectSink referenceCollector, boolean withLocation, ObjectHeader oh) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasOutgoingReferences() {
        return totalCount > 0;
    }
}
