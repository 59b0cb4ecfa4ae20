/*
 * Descriptor for an agent node given by an int index. The name is not cached: each call asks the
 * owning connection's agent for that node's name.
 */
package com.zendeno.core.comm.descriptors;

import com.zendeno.api.platform.descriptors.Descriptor;

class IndexedDescriptor implements Descriptor
{

   final int index;

   final AgentConnection owner;

   IndexedDescriptor(AgentConnection owner, int index)
   {
      this.owner = owner;
      this.index = index;
   }

   @Override
   public String getDescription()
   {
      return owner.agent.getNode(index).getName();
   }

}
