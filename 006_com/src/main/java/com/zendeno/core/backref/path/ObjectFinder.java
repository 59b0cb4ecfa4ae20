package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.data.ClassData;
import com.zendeno.core.data.FieldInfo;
import com.zendeno.core.model.HeapItemType;

import java.io.IOException;
import java.util.List;

class ObjectFinder extends ObjectVisitor {
    final CollectionRefWalker owner;
    final String className;
    /**
     * Passed to matchesClass as isOldVersion: true also accepts subclasses, false needs the exact
     * class name.
     */
    final boolean exactMatch;
    final long targetId;
    final String fieldName;
    final ClassData[] resultHolder;
    ClassData matchedClass;
    List fields;

    ObjectFinder(CollectionRefWalker owner, String className, boolean exactMatch, long targetId, String fieldName, ClassData[] resultHolder) {
        this.owner = owner;
        this.className = className;
        this.exactMatch = exactMatch;
        this.targetId = targetId;
        this.fieldName = fieldName;
        this.resultHolder = resultHolder;
    }

    @Override
    public boolean accept(ObjectRecord item) throws IOException {
        if (item.getType() == HeapItemType.INSTANCE_OF_CLASS && item.getClassData() != null) {
            if (owner.matchesClass(item.getClassData(), className, exactMatch)) {
                matchedClass = item.getClassData();
                fields = item.getClassData().getAllInstanceFields();
                return true;
            }
        } else if (className.equals("[L") && item.getType() == HeapItemType.OBJECT_ARRAY) {
            matchedClass = item.getClassData();
            return true;
        }

        return false;
    }

    @Override
    public boolean visit(int objectId, int index, boolean isSlotStart) throws IOException {
        // Matches by id and, when a field name is given, by field name. Returning false stops the
        // iteration after the first hit.
        if (objectId == targetId) {
            if (fieldName == null || ((FieldInfo) fields.get(index)).getName().equals(fieldName)) {
                resultHolder[0] = matchedClass;
                return false;
            }
        }

        return true;
    }
}
