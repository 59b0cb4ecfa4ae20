/*
 * Walks heap records for a ReferenceFinder query and reports matching object ids to the consumer.
 * For each record, accept decides the path: class-link and INSTANCES queries report at once and
 * return false. INSTANCE_FIELD instances and CLASS_ARRAY_CONTENT arrays return true, so visit sees
 * their references. accept stores the instance's class in currentClass, which visit then uses to
 * resolve field positions.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ClassDump;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.NamedReferenceClass;
import com.zendeno.core.model.ReferenceKind;

import java.io.IOException;

class InstanceScanner extends ObjectVisitor {

    final ReferenceFinder owner;
    final NamedReferenceClass query;
    final ReferenceConsumer consumer;
    HeapClassData currentClass;

    InstanceScanner(ReferenceFinder owner, NamedReferenceClass queryKind, ReferenceConsumer consumer) {
        super();
        this.owner = owner;
        this.query = queryKind;
        this.consumer = consumer;
    }

    @Override
    public boolean accept(ObjectRecord element) throws IOException {
        // Class-link queries act only on the class record whose class id equals the holder id. The
        // owner's collectReferences does the per-kind work.
        if ((query.getReferenceType().isClassLink()) && element.getKind() == HeapItemType.CONCRETE_CLASS &&
                query.getHolderId().equals(element.getClassInfo().getClassId())) {
            ClassDump clazz = (ClassDump)owner.snapshot.getClassEntries().get(element.getClassInfo());
            owner.collectReferences(clazz, query, consumer);
            return false;
        } else if (query.getReferenceType() == ReferenceKind.INSTANCES) {
            // For INSTANCES, every accepted record of any kind reports the object id of its
            // class's ClassDump.
            ClassDump clazz = (ClassDump)owner.snapshot.getClassEntries().get(element.getClassInfo());
            consumer.accept(clazz.getObjectId());
            return false;
        } else if (query.getReferenceType() == ReferenceKind.INSTANCE_FIELD && element.getKind() == HeapItemType.INSTANCE_OF_CLASS) {
            currentClass = element.getClassInfo();
            return true;
        } else if (query.getReferenceType() == ReferenceKind.CLASS_ARRAY_CONTENT && element.getKind() == HeapItemType.OBJECT_ARRAY) {
            return true;
        }

        return false;
    }

    @Override
    public boolean visit(int objectId, int fieldIndex, boolean zero) throws IOException {
        // Array content queries report every element id.
        if (query.getReferenceType() == ReferenceKind.CLASS_ARRAY_CONTENT) {
            consumer.accept(objectId);
            return true;
        } else {
            if (currentClass != null) {
                // With an empty name, every reference of an instance whose own class id is the
                // holder id is reported, without checking which class declared the field.
                if (query.getName().equals("")) {
                    if (query.getHolderId().equals(currentClass.getClassId())) {
                        consumer.accept(objectId);
                    }
                    return true;
                } else {
                    // With a name, fieldIndex selects the descriptor, and a match needs both the
                    // name and the declaring class id. After a match the method returns false
                    // instead of true.
                    HeapFieldDescriptor field = (HeapFieldDescriptor)currentClass.getAllInstanceFields().get(fieldIndex);
                    if (field.getName().equals(query.getName()) &&
                            query.getHolderId().equals(field.getDefiningClass().getClassId())) {
                        consumer.accept(objectId);
                        return false;
                    }
                    return true;
                }
            }
            // No instance class has been stored yet, so nothing is reported.
            return true;
        }
    }

    @Override
    public void finish() throws IOException {}

}
