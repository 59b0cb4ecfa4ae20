/*
 * Abstract Swing tree node with an abstract getName; getInfo returns INSTANCE_OF_CLASS unless a
 * subclass such as ComponentNode overrides it.
 */
package com.zendeno.core.comm.response.tree;

import com.zendeno.core.model.HeapItemType;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class BaseNode extends DefaultMutableTreeNode {
   public BaseNode(Object userObject) {
      super(userObject);
   }

   public abstract String getName();

   public HeapItemType getInfo() {
      return HeapItemType.INSTANCE_OF_CLASS;
   }
}
