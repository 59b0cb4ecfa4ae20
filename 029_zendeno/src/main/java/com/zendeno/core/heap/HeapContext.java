/*
 * Holds the state shared by all heap wrappers of one snapshot: the snapshot, a script context, the
 * class id of java.lang.String, and one class descriptor per class id.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.DefaultScriptContext;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.HeapItem;

public class HeapContext {

   public final DefaultScriptContext tracker = new DefaultScriptContext();
   public final AbstractHeapAnalysis snapshot;
   public final long stringClassId;
   private final Long2ObjectMap<HeapClassDescriptor> descriptors = new Long2ObjectOpenHashMap<>();

   public HeapContext(AbstractHeapAnalysis snapshot) {
      this.snapshot = snapshot;

      // Takes the first class dump whose class is named java.lang.String, or 0 when none matches.
      stringClassId = snapshot.getClassDumpMap().values().stream()
         .filter(r -> "java.lang.String".equals(r.getClassDesc().getClassName()))
         .mapToLong(HeapItem::getClassId)
         .findFirst()
         .orElse(0L);
   }

   /**
    * Creates a descriptor on the first request for a class id and reuses it afterwards; a null
    * record yields null.
    */
   public HeapClassDescriptor descriptorFor(ClassRecord classRecord) {
      if (classRecord == null) {
         return null;
      }

      HeapClassDescriptor result = descriptors.get(classRecord.getClassId());
      if (result == null) {
         result = new HeapClassDescriptor(classRecord, this);
         descriptors.put(classRecord.getClassId(), result);
      }
      return result;
   }
}
