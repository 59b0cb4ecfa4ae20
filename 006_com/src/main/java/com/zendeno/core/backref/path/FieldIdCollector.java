/*
 * Records, for each wanted field name, the id that an object's field of that name refers to,
 * writing into the caller's ids array at the same position as the name.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.model.HeapFieldDescriptor;

import java.io.IOException;
import java.util.ArrayList;

class FieldIdCollector extends ObjectVisitor {
    final CollectionRefWalker owner;
    ArrayList fields;
    final String[] names;
    final int[] ids;

    FieldIdCollector(CollectionRefWalker owner, String[] names, int[] ids) {
        this.owner = owner;
        this.names = names;
        this.ids = ids;
    }

    /**
     * Caches the class's instance-field list so visit can turn each index into a field, and
     * returns false when there is no list.
     */
    @Override
    public boolean accept(ObjectRecord item) throws IOException {
        fields = item.getClassInfo().getAllInstanceFields();
        return fields != null;
    }

    @Override
    public boolean visit(int objectId, int index, boolean isSlot2) throws IOException {
        HeapFieldDescriptor field = (HeapFieldDescriptor) fields.get(index);
        String currentName = field.getName();

        // Every name equal to the field is set, so a name given twice gets the id in both slots.
        for (int j = 0; j < names.length; ++j) {
            if (names[j].equals(currentName))
                ids[j] = objectId;
        }

        return true;
    }
}
