/*
 * Reads a list of call-tree nodes into an IntKeyedStore, each stored under the int tag read just
 * before it.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.util.collections.maps.ChannelRegistry;
import com.zendeno.core.util.collections.maps.IntKeyedStore;

import java.io.IOException;

public class ObjectMapData extends ProfilingData {
   private final ChannelRegistry<com.zendeno.core.model.CallTreeNode2> objects;

   public ObjectMapData() {
      this.objects = new IntKeyedStore<>();
   }

   public ChannelRegistry<com.zendeno.core.model.CallTreeNode2> getObjects() {
      return this.objects;
   }

   @Override
   public void readFrom(AgentEvent input, int version) throws IOException {
      // Each entry is a true flag, an int tag, then a flag saying whether the node's children
      // follow; false ends the list.
      while(input.readBoolean()) {
         int tag = input.readInt();
         // Each node starts empty, so when the children flag is false it is still stored, with no
         // children.
         com.zendeno.core.model.CallTreeNode2 object = new com.zendeno.core.model.CallTreeNode2(0L, (short)0);
         if (input.readBoolean()) {
            object.readChildren(input, null);
         }

         this.objects.put(tag, object);
      }

   }

   @Override
   public boolean isRequest() {
      return true;
   }

   @Override
   public boolean expectsResponse() {
      return true;
   }
}
