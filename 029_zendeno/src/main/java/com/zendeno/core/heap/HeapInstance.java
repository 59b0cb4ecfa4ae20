/*
 * Wraps an ordinary object record and reads its field values on demand, loading the object's field
 * data from the snapshot once, on first use.
 */
package com.zendeno.core.heap;

import com.zendeno.api.agent.heap.Instance;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.HeapItem;

import java.io.IOException;

class HeapInstance extends HeapObjectBase implements Instance {

   private HeapItem fieldData;

   HeapInstance(HeapContext context, HeapRecord record) {
      super(context, record);
   }

   /**
    * The index points into the class's full field list, which also orders the loaded values.
    * Reference fields come back as heap objects and primitives as stored; an IOException is
    * printed and gives null.
    */
   @Override
   public Object fieldValue(int fieldIndex) {
      try {
         FieldInfo field = objectClass.getAllFields().get(fieldIndex);
         if (field.isObjectType()) {
            loadFields();
            return resolveObject((Number)fieldData.getValues(context.snapshot.getHeapReader()).get(fieldIndex));
         }
         else {
            // Without primitive data in the snapshot, a primitive field gives null and nothing is
            // read.
            if (!context.snapshot.hasPrimitiveData()) {
               return null;
            }
            loadFields();
            return fieldData.getValues(context.snapshot.getHeapReader()).get(fieldIndex);
         }
      }
      catch (IOException e) {
         e.printStackTrace();
         return null;
      }

   }

   @Override
   public Object fieldValue(String fieldName) {
      int index = descriptor.fieldIndex(fieldName);
      if (index >= 0) {
         return fieldValue(index);
      }
      else {
         return null;
      }
   }

   private void loadFields() throws IOException {
      if (fieldData == null) {
         fieldData = this.context.snapshot.readItemByIndex(objectId, false);
      }
   }
}
