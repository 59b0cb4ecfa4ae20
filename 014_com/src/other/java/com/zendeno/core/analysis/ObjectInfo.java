/*
 * Read-only view of one heap object's kind, class data, allocation time, sizes, depth and root
 * status.
 */
package com.zendeno.core.analysis;

import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.ClassData;

public interface ObjectInfo {
   HeapObjectType getKind();

   ClassData getObject();

   int getAllocationTime();

   long getShallowSize();

   long getRetainedSize();

   int getDepth();

   boolean isGcRoot();
}
