package com.zendeno.core.analysis;

import com.zendeno.core.calltree.ArrayType2;
import com.zendeno.core.calltree.ClassData;

/**
 * Per-object data read from the heap.
 */
public interface ObjectInfo {
   ArrayType2 getKind();

   ClassData getObject();

   int getAllocationTime();

   long getShallowSize();

   long getRetainedSize();

   int getDepth();

   boolean isGcRoot();
}
