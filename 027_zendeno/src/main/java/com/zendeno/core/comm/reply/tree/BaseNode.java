/*
 * Base for Swing tree nodes that must supply a name; its kind is INSTANCE_OF_CLASS unless a
 * subclass overrides getKind.
 */
package com.zendeno.core.comm.reply.tree;

import com.zendeno.core.data.TypeTag;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class BaseNode extends DefaultMutableTreeNode {
   public BaseNode(Object userObject) {
      super(userObject);
   }
   
   public abstract String getName();
   
   public TypeTag getKind() {
      return TypeTag.INSTANCE_OF_CLASS;
   }
}
