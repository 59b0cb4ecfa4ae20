/*
 * Package node whose qualified name joins the names of all nodes on its path from the root,
 * separated by dots.
 */
package com.zendeno.core.comm.reply.tree;

import javax.swing.tree.TreeNode;

public class PackageNode extends BaseNode {

   public PackageNode() {
      super("");
   }

   public PackageNode(String name) {
      super(name);
   }

   public String getName() {
      return (String) getUserObject();
   }

   public String getQualifiedName() {
      StringBuffer sb = new StringBuffer();
      TreeNode[] path = getPath();
      for (int i = 0, n = path.length; i < n; i++) {
         PackageNode node = (PackageNode) path[i];
         // A dot is added only once text exists, so a root named "" with children com and foo
         // gives "com.foo".
         if (sb.length() > 0) {
            sb.append('.');
         }
         sb.append(node.getName());
      }
      return sb.toString();
   }
}
