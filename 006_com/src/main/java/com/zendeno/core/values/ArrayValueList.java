/*
 * Builds a heap node for an object from its ObjectRecord in one of two ways: a header-only node
 * marked as missing data, or a loaded node whose reference slots are filled by a SetCollector
 * registered with the analysis. hasOutgoingReferences reports the complete flag, which the
 * collector sets once it receives any reference.
 */
package com.zendeno.core.values;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.ReferenceNode;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;
import java.util.ArrayList;

public class ArrayValueList extends ReferenceNode {
    /**
     * True once references are known to exist. It is shared with SetCollector, which sets it on
     * its first visit.
     */
    boolean complete;

    public ArrayValueList(ClassLookup classIndex, ObjectRecord o) {
        super(classIndex, null);
        setHeader(o);
        // In the header-only form, the presence of outgoing references is taken from the record
        // rather than collected.
        this.complete = o.hasReferences();
    }

    private void setHeader(ObjectRecord o) {
        classId = o.getClassInfo().getClassId();
        setType(o.getKind());
        shallowSize = o.getShallowSize();
        allocationTime = o.getAllocationTime();
        retainedSizeValue = o.getObjectId();

        id = o.getIndex();
        setDataMissing(true);
    }

    public ArrayValueList(ClassLookup classIndex,
                          ObjectRecord o,
                          HeapAnalysis analysis,
                          HeapItemDump disabledReferences) throws IOException {
        super(classIndex, null);
        setHeader(o);
        // Pre-fills one slot per field so that SetCollector can set entries by field index. Object
        // fields start as NO_ID_BOXED. Other fields take the entry at the same index from
        // disabledReferences, or null.
        ArrayList<HeapFieldDescriptor> desc = o.getClassInfo().getAllInstanceFields();
        if (desc != null) {
            int fieldCount = desc.size();
            references.ensureCapacity(fieldCount);
            for (int i = 0; i < fieldCount; i++) {
                if (desc.get(i).isObjectType()) {
                    references.add(HeapAnalysis.NO_ID_BOXED);
                } else if (disabledReferences != null) {
                    references.add(disabledReferences.getReferences().get(i));
                } else {
                    references.add(null);
                }
            }
        }
        // Stays false unless addItemsFor below delivers at least one reference to the collector.
        complete = false;
        analysis.addItemsFor(o.getIndex(), new SetCollector(this, desc));
        if (disabledReferences != null) marked = true;
        loaded = true;
        setDataMissing(false);
    }

    @Override
    protected void readBody(ObjectSink histogramBuilder) throws IOException {
        // Both readBody overloads throw, since these nodes are built only from records and the
        // analysis, never from a stream.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void readBody(DataReader in, int opcode) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasOutgoingReferences() {
        return complete;
    }
}
