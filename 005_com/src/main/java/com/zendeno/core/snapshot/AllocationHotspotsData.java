/*
 * Carries allocation hotspots for one call-tree node. It reads the base message fields, a total
 * size, a hotspot count exposed as the index, and the context, in that order.
 * getAllocationHotspots lists the children of the header node.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.api.platform.data.AllocationHotspots;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.model.CallTreeNode2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AllocationHotspotsData extends BaseMessage implements AllocationHotspots, Indexed {
   private long totalSize;
   private int hotspotCount;

   public AllocationHotspotsData() {
   }

   public AllocationHotspotsData(CallTreeNode2 node, long totalSize) {
      super(node);
      this.totalSize = totalSize;
   }

   @Override
   public long getTotalSize() {
      return this.totalSize;
   }

   @Override
   public void readFrom(AgentEvent input, int version) throws IOException {
      super.readFrom(input, version);
      this.totalSize = input.readLong();
      this.hotspotCount = input.readInt();
      // The context is read last and has to stay after the count to match the wire order.
      this.context.readFrom(input, version);
   }

   @Override
   public int getIndex() {
      return this.hotspotCount;
   }

   @Override
   public boolean expectsResponse() {
      return true;
   }

   @Override
   public boolean isRequest() {
      return true;
   }

   @Override
   public List<ProfilingValue> getAllocationHotspots() {
      List result = new ArrayList<>();
      // Each child of the header node becomes one entry; the list is new on every call, so
      // changing it does not touch the tree.
      Iterator iterator = this.getHeader().childIterator();

      while(iterator.hasNext()) {
         result.add((CallTreeNode2)iterator.next());
      }

      return result;
   }
}
