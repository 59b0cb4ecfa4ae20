/*
 * Fills a TraversalState from one object's reference fields: the wanted field goes to first,
 * "value" to second and "next" to next. A HashMap$TreeBin is handled apart, with only its "first"
 * field kept, as next.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.model.HeapFieldDescriptor;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Visitor that collects up to two field values and a potential next chain element.
 */
class FieldRefVisitor extends ObjectVisitor {
    final CollectionRefWalker owner;
    ArrayList fields;
    private boolean isTreeBin;
    final TraversalState result;
    final String fieldName;

    FieldRefVisitor(CollectionRefWalker owner, TraversalState result, String fieldName) {
        this.owner = owner;
        this.result = result;
        this.fieldName = fieldName;
    }

    @Override
    public boolean accept(ObjectRecord item) throws IOException {
        // The TreeBin flag is set here and never cleared, so it holds for every later object this
        // visitor sees.
        if (item.getClassInfo() != null) {
            fields = item.getClassInfo().getAllInstanceFields();
            if (item.getClassInfo().getClassName().equals("java.util.HashMap$TreeBin"))
                isTreeBin = true;
        }

        return fields != null;
    }

    @Override
    public boolean visit(int objectId, int index, boolean isSlotStart) throws IOException {
        HeapFieldDescriptor field = (HeapFieldDescriptor) fields.get(index);
        String currentName = field.getName();

        if (isTreeBin) {
            if (currentName.equals("first"))
                result.next = objectId;
        } else {
            // found is set for any visited field of a non-TreeBin object, even one whose name
            // matches none of the cases below.
            result.found = true;

            if (currentName.equals(fieldName))
                result.first = objectId;
            else if (currentName.equals("value"))
                result.second = objectId;
            else if (currentName.equals("next"))
                result.next = objectId;
        }

        return true;
    }
}
