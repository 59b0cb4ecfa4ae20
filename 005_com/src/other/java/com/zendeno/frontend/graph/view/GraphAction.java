/*
 * Toolbar action base that holds the graph panel its subclasses act on. The panel comes from the
 * constructor or later from setGraph.
 */
package com.zendeno.frontend.graph.view;

import com.welneria.framework.gui.ToolbarAction;

public abstract class GraphAction extends ToolbarAction {
   protected GraphPanel graph;

   public GraphAction(GraphPanel graph) {
      this.graph = graph;
   }

   public GraphAction() {
   }

   public void setGraph(GraphPanel graph) {
      this.graph = graph;
   }
}
