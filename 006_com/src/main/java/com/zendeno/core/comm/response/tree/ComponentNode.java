package com.zendeno.core.comm.response.tree;

import com.zendeno.core.data.ClassData;
import com.zendeno.core.model.HeapItemType;

/**
 * Tree node for an array component or heap item kind; the user object is the display name and info
 * carries the item kind.
 */
public class ComponentNode extends ClassNode {
   private HeapItemType info;

   public ComponentNode(String str, ClassData classData) {
      super(str, classData);
      this.info = classData.getComponentType() == null ? null : HeapItemType.fromCode(classData.getComponentType().getCode());
   }

   /**
    * Builds a node from the kind alone, backed by an empty ClassData.
    */
   public ComponentNode(HeapItemType heapItemType) {
      super(heapItemType.getTypeName(), new ClassData());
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
