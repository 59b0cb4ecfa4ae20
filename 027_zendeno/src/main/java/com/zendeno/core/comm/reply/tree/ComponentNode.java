/*
 * Class node whose kind comes from the item's component type, or from a given TypeTag whose
 * description becomes the name, starting with an empty ClassData.
 */
package com.zendeno.core.comm.reply.tree;

import com.zendeno.core.data.ClassData;
import com.zendeno.core.data.TypeTag;

public class ComponentNode extends ClassNode {
   private TypeTag type;

   public ComponentNode(String name, ClassData item) {
      super(name, item);
      this.type = item.getComponentType();
   }

   public ComponentNode(TypeTag kind) {
      super(kind.getDescription(), new ClassData());
      this.type = kind;
   }

   public String getName() {
      return (String) getUserObject();
   }

   public TypeTag getKind() {
      return type;
   }
}
