/*
 * Grouping request that carries a heap item kind alongside the message id and inspection type; the
 * kind is read back through getKind.
 */
package com.zendeno.core.comm.c.request.grouping;

import com.zendeno.core.analysis2.InspectionType;
import com.zendeno.core.model.HeapItemType;

public class AllocationKindRequest extends GroupingRequest {

   private HeapItemType kind;

   public AllocationKindRequest(int messageId, InspectionType inspectionType, HeapItemType kind) {
      super(messageId, inspectionType);
      this.kind = kind;
   }

   public HeapItemType getKind() {
      return kind;
   }

}
