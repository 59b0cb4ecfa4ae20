/*
 * Presents a CLASS record as a ClassObject whose static fields can be read by index or by name.
 * Its own class is the snapshot's root class descriptor, while the class it represents is the
 * descriptor of the record's class. Static values come from the ClassDump stored under the
 * record's position.
 */
package com.zendeno.core.heap;

import com.zendeno.api.agent.heap.ClassDescriptor;
import com.zendeno.api.agent.heap.ClassObject;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.heap2.ClassDump;
import com.zendeno.core.heap2.FieldInfo;

import java.util.ArrayList;

class HeapClassObject extends HeapObjectBase implements ClassObject {

   private final ClassDump classRecord;
   private final ClassDescriptor classDescriptor;

   HeapClassObject(HeapContext context, HeapRecord record) {
      super(context, record);
      classRecord = (ClassDump)context.snapshot.getInstanceById().get(record.getPosition());
      classDescriptor = context.descriptorFor(context.snapshot.getRootClassDesc());
   }

   @Override
   public ClassDescriptor classDescriptor() {
      return classDescriptor;
   }

   @Override
   public ClassDescriptor representedClass() {
      return descriptor;
   }

   @Override
   public Object staticFieldValue(int fieldIndex) {
      // Field kinds come from objectClass's static field list and values come from the dump's
      // value list at the same index; an object field holds a number that resolveObject turns into
      // a heap object, and a null field list gives null.
      ArrayList<FieldInfo> staticFields = objectClass.getStaticFields();
      if (staticFields == null) {
         return null;
      }

      FieldInfo field = staticFields.get(fieldIndex);
      if (field.isObjectType()) {
         return resolveObject((Number)classRecord.getValues(context.snapshot.getHeapReader()).get(fieldIndex));
      }
      else {
         return classRecord.getValues(context.snapshot.getHeapReader()).get(fieldIndex);
      }
   }

   @Override
   public Object staticFieldValue(String fieldName) {
      ArrayList<FieldInfo> staticFields = objectClass.getStaticFields();
      if (staticFields != null) {
         for (int i = 0 ; i < staticFields.size() ; i++) {
            FieldInfo field = staticFields.get(i);
            if (field.getName().equals(fieldName)) {
               return staticFieldValue(i);
            }
         }
      }
      return null;
   }
}
