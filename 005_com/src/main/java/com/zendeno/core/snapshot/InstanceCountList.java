/*
 * Reads a list of per-class instance records, each preceded by a boolean, into an ArrayList in
 * wire order.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InstanceCountList extends ProfilingData {
   private List<com.zendeno.core.model.ClassData> instances = new ArrayList<>();

   @Override
   public void readFrom(AgentEvent input, int version) throws IOException {
      // A true boolean comes before each record and false ends the list; records are appended, so
      // a second readFrom keeps the entries from the first.
      while(input.readBoolean()) {
         com.zendeno.core.model.ClassData instance = new com.zendeno.core.model.ClassData();
         instance.readFrom(input, version);
         this.instances.add(instance);
      }

   }

   public List<com.zendeno.core.model.ClassData> getInstances() {
      return this.instances;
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
