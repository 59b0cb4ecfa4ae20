/*
 * Checks one referrer during findEntryNode: accept decides whether the referrer's class qualifies,
 * and visit looks for the target id among its references. A match stores the referrer's class in
 * the shared resultHolder and stops the visit.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemType;

import java.io.IOException;
import java.util.List;

class ObjectFinder extends ObjectVisitor {
    final CollectionRefWalker owner;
    final String className;
    /**
     * Passed to matchesClass as its isOldVersion flag, where true lets subclasses match.
     */
    final boolean exactMatch;
    final long targetId;
    final String fieldName;
    final HeapClassData[] resultHolder;
    HeapClassData matchedClass;
    List fields;

    ObjectFinder(CollectionRefWalker owner, String className, boolean exactMatch, long targetId, String fieldName, HeapClassData[] resultHolder) {
        this.owner = owner;
        this.className = className;
        this.exactMatch = exactMatch;
        this.targetId = targetId;
        this.fieldName = fieldName;
        this.resultHolder = resultHolder;
    }

    @Override
    public boolean accept(ObjectRecord item) throws IOException {
        if (item.getKind() == HeapItemType.INSTANCE_OF_CLASS && item.getClassInfo() != null) {
            if (owner.matchesClass(item.getClassInfo(), className, exactMatch)) {
                matchedClass = item.getClassInfo();
                fields = item.getClassInfo().getAllInstanceFields();
                return true;
            }
        } else if (className.equals("[L") && item.getKind() == HeapItemType.OBJECT_ARRAY) {
            matchedClass = item.getClassInfo();
            return true;
        }

        return false;
    }

    @Override
    public boolean visit(int objectId, int index, boolean isSlotStart) throws IOException {
        if (objectId == targetId) {
            // A null fieldName accepts the target in any slot; otherwise the field at this index
            // must carry that name.
            if (fieldName == null || ((HeapFieldDescriptor) fields.get(index)).getName().equals(fieldName)) {
                resultHolder[0] = matchedClass;
                return false;
            }
        }

        return true;
    }
}
