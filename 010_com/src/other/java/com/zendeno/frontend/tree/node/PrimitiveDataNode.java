/*
 * Tree node holding a primitive value together with its owner, depth and the heap object whose
 * reference leads to it. It exports reference type, reference name and value under the record name
 * primitiveData, and reports that it is not an object record.
 */
package com.zendeno.frontend.tree.node;

import com.zendeno.core.heap.HeapObject;
import com.zendeno.core.heap.ReferenceInfo;
import com.zendeno.core.heap.ReferenceType;
import com.zendeno.core.heap.ValueOwner;
import com.zendeno.frontend.calltree.payload.RecordableNode;
import com.zendeno.frontend.calltree.payload.ViewTreeNode;

import java.util.Map;

/**
 * A node that displays a primitive value.
 */
public class PrimitiveDataNode extends ViewTreeNode implements RecordableNode {
    private ValueOwner owner;
    private Object value;
    private HeapObject reference;
    private int depth;
    private ReferenceInfo descriptor;

    /**
     * Creates a node for a primitive value.
     * @param owner the owner of the value
     * @param value the value to display
     */
    public PrimitiveDataNode(ValueOwner owner, int depth, Object value, HeapObject reference, ReferenceType type) {
        this.owner = owner;
        this.value = value;
        this.reference = reference;
        this.depth = depth;
        // Built from the reference, type and depth; fillRecord reads its type and index.
        descriptor = new ReferenceInfo(reference, type, depth);
    }

    public ValueOwner getOwner() {
        return owner;
    }

    public int getDepth() {
        return depth;
    }

    public Object getValue() {
        return value;
    }

    public HeapObject getReference() { return reference; }

    @Override
    public void fillRecord(Map<String, String> row) {
        ReferenceType refType = descriptor.getType();
        String typeName = refType.toString();
        row.put("referenceType", typeName);
        // reference must be non-null; the name is looked up by the descriptor's index with both
        // flags false.
        String refName = reference.getReference(descriptor.getIndex(), false, false).getName();
        // The name is written when it differs from the type text, or always for indexed types even
        // when the two are equal.
        if (!refName.equals(typeName) || refType.isIndexed()) {
            row.put("referenceName", refName);
        }
        // value must be non-null, or toString throws NullPointerException.
        row.put("value", value.toString());
    }

    @Override
    public String getRecordName() {
        return "primitiveData";
    }

    @Override
    public boolean isObjectRecord() {
        return false;
    }
}
