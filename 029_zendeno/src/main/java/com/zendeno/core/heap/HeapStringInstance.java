package com.zendeno.core.heap;

import com.zendeno.api.agent.heap.StringInstance;
import com.zendeno.core.heapdump.writer.HeapRecord;

import java.io.IOException;

/**
 * A java.lang.String instance whose value is read through the snapshot's string reader.
 */
class HeapStringInstance extends HeapInstance implements StringInstance {

   HeapStringInstance(HeapContext context, HeapRecord record) {
      super(context, record);
   }

   @Override
   public String value() {
      try {
         return context.snapshot.getStringDataProvider().readString(objectId);
      }
      catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }
}
