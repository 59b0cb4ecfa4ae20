/*
 * Describes an array element kind for a connection. The description is the kind's type name, and
 * getType maps the kind's code to the ArrayType with that id. AgentConnection caches one instance
 * per kind.
 */
package com.zendeno.core.comm.descriptors;

import com.zendeno.api.platform.descriptors.ArrayDescriptor;
import com.zendeno.api.platform.parameters.ArrayType;
import com.zendeno.core.model.HeapItemType;

class ArrayTypeDescriptor implements ArrayDescriptor
{
   final HeapItemType kind;

   final AgentConnection owner;

   ArrayTypeDescriptor(AgentConnection owner, HeapItemType kind)
   {
      this.owner = owner;
      this.kind = kind;
   }

   @Override
   public String getDescription()
   {
      return kind.getTypeName();
   }

   @Override
   public ArrayType getType()
   {
      // Relies on heap item kind codes and ArrayType ids sharing one numbering, which
      // toClassFilter in AgentConnection also uses in the other direction.
      return ArrayType.getById(kind.getCode());
   }

}
