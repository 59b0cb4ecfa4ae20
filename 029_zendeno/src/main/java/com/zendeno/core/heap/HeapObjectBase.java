/*
 * Acts as the base wrapper for any heap record and as the factory for its subtypes. create picks a
 * subclass from the record's item type, the snapshot's availability and whether the class id is
 * String's, and objectClass maps a class record to the matching API interface in the same way.
 * Each wrapper keeps the shared HeapContext, the record position as its id, its size, its class
 * record and that class's descriptor. Reference walks go through the snapshot and return lazy
 * HeapObjectCollection views.
 */
package com.zendeno.core.heap;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntList;
import com.zendeno.api.agent.heap.ClassDescriptor;
import com.zendeno.api.agent.heap.ClassObject;
import com.zendeno.api.agent.heap.HeapObject;
import com.zendeno.api.agent.heap.Instance;
import com.zendeno.api.agent.heap.PrimitiveArray;
import com.zendeno.api.agent.heap.StringInstance;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.heapdump.writer.RecordVisitor;
import com.zendeno.core.heap2.ClassDump;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.HeapItemType;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

public class HeapObjectBase implements HeapObject {

   protected final HeapContext context;
   protected final int objectId;
   private final long size;
   protected final ClassRecord objectClass;
   protected final HeapClassDescriptor descriptor;

   /**
    * Order matters: class objects are checked first. An unavailable snapshot or an object array
    * then falls back to this plain type, followed by primitive arrays, then Strings matched by
    * class id, and finally plain instances.
    */
   public static HeapObjectBase create(HeapContext context, HeapRecord record) {
      if (record.getType() == HeapItemType.CLASS) {
         return new HeapClassObject(context, record);
      }
      else {
         if (!context.snapshot.isAvailable() || record.getType() == HeapItemType.OBJECT_ARRAY) {
            return new HeapObjectBase(context, record);
         }
         else {
            if (record.getType().isPrimitiveArray()) {
               return new HeapPrimitiveArray(context, record);
            }
            else {
               if (record.getClassDesc().getClassId() == context.stringClassId) {
                  return new HeapStringInstance(context, record);
               }
               else {
                  return new HeapInstance(context, record);
               }
            }
         }
      }
   }

   /**
    * Follows create's order for a class record, except that String is matched by class name rather
    * than by id, and the available flag stands in for the snapshot check.
    */
   public static Class<? extends HeapObject> objectClass(ClassRecord classRecord, boolean available) {
      if (classRecord.getInstanceType() == HeapItemType.CLASS) {
         return ClassObject.class;
      }
      else {
         if (!available || classRecord.getInstanceType() == HeapItemType.OBJECT_ARRAY) {
            return HeapObject.class;
         }
         else {
            if (classRecord.getInstanceType().isPrimitiveArray()) {
               return PrimitiveArray.class;
            }
            else {
               if (classRecord.getClassName().equals("java.lang.String")) {
                  return StringInstance.class;
               }
               else {
                  return Instance.class;
               }
            }
         }
      }
   }

   /**
    * Turns a stored reference index into a wrapper; null and -1 both mean no object, and a failed
    * read is printed and gives null.
    */
   protected HeapObjectBase resolveObject(Number index) {
      if (index == null) {
         return null;
      }
      int i = index.intValue();
      if (i == -1) {
         return null;
      }

      try {
         return HeapObjectBase.create(context, context.snapshot.getRecord(i));
      }
      catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }

   protected HeapObjectBase(HeapContext context, HeapRecord record) {
      this.context = context;
      // The record position serves as the object id, so equals and hashCode compare positions.
      this.objectId = record.getPosition();
      this.size = record.getSize();
      this.objectClass = record.getClassDesc();
      this.descriptor = context.descriptorFor(objectClass);
   }

   @Override
   public long id() {
      return objectId;
   }

   @Override
   public long size() {
      return size;
   }

   @Override
   public ClassDescriptor classDescriptor() {
      return descriptor;
   }

   @Override
   public Collection<HeapObject> referencedObjects() {
      // Collects each reference id other than -1 that the scan reports, returning true to keep
      // scanning; a failed scan gives an empty list.
      IntList ids = new IntArrayList();
      try {
         context.snapshot.scanRecord(objectId, new RecordVisitor() {
            @Override
            public boolean visitReference(int id, int offset, boolean raw) throws IOException {
               if (id != -1) {
                  ids.add(id);
               }
               return true;
            }
         });
      }
      catch (IOException e) {
         return Collections.emptyList();
      }

      return new HeapObjectCollection(ids, context);
   }

   @Override
   public Collection<HeapObject> referencingObjects() {
      // Presized to the snapshot's referrer count. Item indices are added as they are, while a
      // class marker adds the collection info of the class dump at this object's position when it
      // has one.
      IntList ids = new IntArrayList(context.snapshot.getReferrerCount(objectId));
      try {
         IntIterator it = context.snapshot.getReferrers(objectId, true);
         while (it.hasNext()) {
            int id = it.nextInt();
            if (AbstractHeapAnalysis.isItemIndex(id)) {
               ids.add(id);
            }
            else if (AbstractHeapAnalysis.isClassMarker(id)) {
               ClassDump dump = (ClassDump)context.snapshot.getInstanceById().get(objectId);
               if (dump != null && dump.getClassDesc() != null && dump.getClassDesc().getCollectionInfo() != null) {
                  ids.addAll(dump.getClassDesc().getCollectionInfo());
               }
            }
         }
      }
      catch (IOException e) {
         return Collections.emptyList();
      }

      return new HeapObjectCollection(ids, context);
   }

   @Override
   public String toString() {
      return this.classDescriptor().displayName() + " #" + this.id();
   }

   /**
    * Equal only for the same runtime class and the same id.
    */
   @Override
   public boolean equals(Object o) {
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      HeapObjectBase that = (HeapObjectBase)o;
      return that.id() == this.id();
   }

   @Override
   public int hashCode() {
      return (int)id();
   }
}
