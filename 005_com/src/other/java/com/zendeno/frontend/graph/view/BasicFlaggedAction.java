/*
 * Concrete FlaggedGraphAction that only forwards its two flags, with or without a graph panel, to
 * the parent constructors.
 */
package com.zendeno.frontend.graph.view;

public class BasicFlaggedAction extends FlaggedGraphAction {
   public BasicFlaggedAction(boolean selectable, boolean visible) {
      super(selectable, visible);
   }

   public BasicFlaggedAction(GraphPanel graph, boolean selectable, boolean visible) {
      super(graph, selectable, visible);
   }
}
