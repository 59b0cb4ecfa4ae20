/*
 * Heap object that is itself a class, here a Class instance. Its own class is the descriptor of
 * the dump's java.lang.Class record, while representedClass returns the descriptor built from its
 * own record. Static field values are read through the dump's value reader from the ClassRecord
 * found under the object id, and reference-typed values are turned into heap objects.
 */
package com.zendeno.core.snapshot.api;

import com.zendeno.api.agent.heap.ClassDescriptor;
import com.zendeno.api.agent.heap.ClassObject;
import com.zendeno.core.model.ClassRecord;
import com.zendeno.core.model.FieldRecord;
import com.zendeno.core.snapshot.objects.ObjectEntry;

import java.util.ArrayList;

class HeapClassObject extends HeapObjectImpl implements ClassObject {

    private final ClassRecord classRecord;
    private final ClassDescriptor classDescriptorRef;

    HeapClassObject(HeapContext context, ObjectEntry entry) {
        super(context, entry);
        classRecord = (ClassRecord) context.dump.getClassRecords().find(entry.getId());
        classDescriptorRef = context.descriptorOf(context.dump.getJavaLangClass());
    }

    @Override
    public ClassDescriptor classDescriptor() {
        return classDescriptorRef;
    }

    @Override
    public ClassDescriptor representedClass() {
        return descriptor;
    }

    /**
     * A field index past the end of the static field list makes ArrayList.get throw. Reference
     * fields hold an object id, and objectFor returns null for -1.
     */
    @Override
    public Object staticFieldValue(int index) {
        ArrayList<FieldRecord> descriptors = record.getStaticFields();
        if (descriptors == null) {
            return null;
        }
        FieldRecord fieldRecord = descriptors.get(index);
        if (fieldRecord.isReference()) {
            Number number = (Number) classRecord.getStaticValues(context.dump.getValueReader()).get(index);
            return objectFor(number);
        } else {
            return classRecord.getStaticValues(context.dump.getValueReader()).get(index);
        }
    }

    /**
     * Linear search by name that uses the first match. A missing field and a field whose value is
     * null both return null.
     */
    @Override
    public Object staticFieldValue(String name) {
        ArrayList<FieldRecord> descriptors = record.getStaticFields();
        if (descriptors != null) {
            for (int i = 0; i < descriptors.size(); i++) {
                FieldRecord fieldRecord = descriptors.get(i);
                if (fieldRecord.getName().equals(name)) {
                    return staticFieldValue(i);
                }
            }
        }
        return null;
    }
}
