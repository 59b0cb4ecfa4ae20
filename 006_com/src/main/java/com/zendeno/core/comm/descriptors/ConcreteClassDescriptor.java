/*
 * Class descriptor for the kind that stands for java.lang.Class objects; its description is that
 * fixed name, and AgentConnection caches one instance.
 */
package com.zendeno.core.comm.descriptors;

import com.zendeno.api.platform.descriptors.ClassDescriptor;

class ConcreteClassDescriptor implements ClassDescriptor
{
   final AgentConnection owner;

   ConcreteClassDescriptor(AgentConnection owner)
   {
      this.owner = owner;
   }

   @Override
   public String getDescription()
   {
      return "java.lang.Class";
   }

}
