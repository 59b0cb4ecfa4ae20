/*
 * Disabled-by-default graph action that carries two flags fixed at construction. getSelectable
 * returns selectable, and getIconSize returns visible.
 */
package com.zendeno.frontend.graph.view;

public class FlaggedGraphAction extends DisabledByDefaultAction {
   private boolean selectable;
   private boolean visible;

   /**
    * Without a panel argument, the implicit super() leaves the graph unset until setGraph is
    * called.
    */
   public FlaggedGraphAction(boolean selectable, boolean visible) {
      this.selectable = selectable;
      this.visible = visible;
   }

   public FlaggedGraphAction(GraphPanel graph, boolean selectable, boolean visible) {
      super(graph);
      this.selectable = selectable;
      this.visible = visible;
   }

   public boolean getSelectable() {
      return this.selectable;
   }

   public boolean getIconSize() {
      return this.visible;
   }
}
