/*
 * Wraps a primitive array record, exposing its raw element bytes and reporting no outgoing
 * references, since primitive elements hold none.
 */
package com.zendeno.core.heap;

import com.zendeno.api.agent.heap.HeapObject;
import com.zendeno.api.agent.heap.PrimitiveArray;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.heap2.ArrayElement;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;

public class HeapPrimitiveArray extends HeapObjectBase implements PrimitiveArray {
   protected HeapPrimitiveArray(HeapContext context, HeapRecord record) {
      super(context, record);
   }

   @Override
   public ByteBuffer readData() {
      // Gives null when the snapshot has no primitive data, when no array item exists at this
      // position or when reading fails; otherwise the bytes are wrapped in a new buffer.
      if (!context.snapshot.hasPrimitiveData()) {
         return null;
      }
      try {
         ArrayElement arrayElement = (ArrayElement)context.snapshot.getHeapItem(objectId);
         if (arrayElement == null) {
            return null;
         }
         return ByteBuffer.wrap(arrayElement.readBytes(this.context.snapshot.getHeapReaderAlias(), -1));
      }
      catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }

   @Override
   public Collection<HeapObject> referencedObjects() {
      return Collections.emptyList();
   }
}
