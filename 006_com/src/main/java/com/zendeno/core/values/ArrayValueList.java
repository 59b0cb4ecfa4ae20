package com.zendeno.core.values;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.data.FieldInfo;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.ReferenceNode;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A reference node filled from an ObjectRecord. The complete flag drives hasElements.
 */
public class ArrayValueList extends ReferenceNode {
    boolean complete;

    public ArrayValueList(ClassLookup classIndex, ObjectRecord o) {
        super(classIndex, null);
        setHeader(o);
        // Here complete comes from the record. The analysis constructor instead sets it from the
        // visited references.
        this.complete = o.hasReferences();
    }

    private void setHeader(ObjectRecord o) {
        classId = o.getClassInfo().getClassId();
        elementType = o.getKind();
        shallowSize = o.getShallowSize();
        allocationTime = o.getAllocationTime();
        objectId = o.getObjectId();

        dumpIndex = o.getDumpIndex();
        setReady(true);
    }

    public ArrayValueList(ClassLookup classIndex,
                          ObjectRecord o,
                          HeapAnalysis analysis,
                          HeapItemDump disabledReferences) throws IOException {
        super(classIndex, null);
        setHeader(o);
        // Pre-fills one slot per field so that SetCollector can set entries by field index. Object
        // fields start as UNSET_REFERENCE. Other fields take the entry at the same index from
        // disabledReferences, or null.
        ArrayList<FieldInfo> desc = o.getClassInfo().getFields();
        if (desc != null) {
            int fieldCount = desc.size();
            elements.ensureCapacity(fieldCount);
            for (int i = 0; i < fieldCount; i++) {
                if (desc.get(i).isObjectType()) {
                    elements.add(HeapAnalysis.UNSET_REFERENCE);
                } else if (disabledReferences != null) {
                    elements.add(disabledReferences.getReferences().get(i));
                } else {
                    elements.add(null);
                }
            }
        }
        // Reset before iterating. SetCollector sets it on the first reference, so it stays false
        // when there are none.
        complete = false;
        analysis.iterateReferences(o.getIndex(), new SetCollector(this, desc));
        // Primitive values are present only when disabledReferences supplied them.
        if (disabledReferences != null) withData = true;
        resolved = true;
        setReady(false);
    }

    @Override
    protected void visitReferences(ObjectSink histogramBuilder) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void readPayload(DataReader in, int opcode) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasElements() {
        return complete;
    }
}
