/*
 * ClassNode variant that stores its own HeapItemType and returns it from getInfo in place of
 * INSTANCE_OF_CLASS.
 */
package com.zendeno.core.comm.response.tree;

import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapItemType;

public class ComponentNode extends ClassNode {
   private HeapItemType info;

   public ComponentNode(String str, HeapClassData classData) {
      super(str, classData);
      // The kind comes from the array kind of the class data, so classData must be non-null.
      this.info = classData.getArrayKind();
   }

   /**
    * Builds a node from the kind alone, backed by an empty HeapClassData.
    */
   public ComponentNode(HeapItemType heapItemType) {
      // The node's name is the kind's type name.
      super(heapItemType.getTypeName(), new HeapClassData());
      this.info = heapItemType;
   }

   @Override
   public String getName() {
      return (String)this.getUserObject();
   }

   @Override
   public HeapItemType getInfo() {
      return this.info;
   }
}
