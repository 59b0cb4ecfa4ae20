/*
 * Extends ReferenceEntry with an optional HeapItemDump, the heap object reached by this step. Each
 * constructor forwards to ReferenceEntry. The copying constructor takes the type, both ids, the
 * index and the context from an existing entry and attaches the given object, which setHeapObject
 * can replace later.
 */
package com.zendeno.core.model;

public class PathStep extends ReferenceEntry {

    private HeapItemDump heapObject;

    public PathStep() {
    }

    public PathStep(HeapItemDump context, ReferenceKind type, int index) {
        super(context, type, index);
    }


    public PathStep(ReferenceKind type, Long id, Long secondaryId, int index, HeapItemDump context) {
        super(type, id, secondaryId, index, context);
    }


    public PathStep(ReferenceEntry ref, HeapItemDump heapObject) {
        super(ref.getType(), ref.getId(), ref.getSecondaryId(), ref.getIndex(), ref.getContext());
        this.heapObject = heapObject;
    }

    public void setHeapObject(HeapItemDump heapObject) {
        this.heapObject = heapObject;
    }

    public HeapItemDump getHeapObject() {
        return heapObject;
    }
}
