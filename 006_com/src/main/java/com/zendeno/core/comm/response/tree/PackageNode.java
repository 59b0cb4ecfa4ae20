/*
 * Package node whose qualified name joins, with dots, the names of every node from the tree root
 * down to itself.
 */
package com.zendeno.core.comm.response.tree;

import javax.swing.tree.TreeNode;

public class PackageNode extends BaseNode {
   public PackageNode() {
      // The no-argument form gives an empty name, which suits a root: an empty name adds no text
      // and, while the buffer is still empty, no dot.
      super("");
   }

   public PackageNode(String id) {
      super(id);
   }

   @Override
   public String getName() {
      return (String)this.getUserObject();
   }

   public String getQualifiedName() {
      StringBuffer buffer = new StringBuffer();
      TreeNode[] path = this.getPath();
      int length = path.length;

      for(int i = 0; i < length; ++i) {
         // Every node on the path must be a PackageNode, or the cast throws ClassCastException.
         // For example, a root "" followed by "com" and "acme" yields "com.acme".
         PackageNode node = (PackageNode)path[i];
         String name = node.getName();

         if(buffer.length() > 0) {
            buffer.append('.');
         }

         buffer.append(name);
      }

      return buffer.toString();
   }
}
