/*
 * Tree model that creates its own RootNode and keeps the owning view, which nodes reach through
 * getPanel for settings and value type.
 */
package com.zendeno.frontend.comparison.tree;

import javax.swing.tree.DefaultTreeModel;

public class ComparisonTree extends DefaultTreeModel {
   private ComparisonModel panel;

   public ComparisonTree(ComparisonModel panel) {
      super(null);
      this.panel = panel;
      this.setRoot(new RootNode(this));
   }

   public ComparisonModel getPanel() {
      return this.panel;
   }
}
