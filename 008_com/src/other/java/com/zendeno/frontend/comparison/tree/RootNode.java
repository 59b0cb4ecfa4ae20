/*
 * Hidden tree root with no entry data and an empty suffix, giving an empty label.
 */
package com.zendeno.frontend.comparison.tree;

public class RootNode extends ComparisonTreeNode {
   public RootNode(ComparisonTree model) {
      super(null, model);
   }

   @Override
   protected String getSuffix() {
      return "";
   }
}
