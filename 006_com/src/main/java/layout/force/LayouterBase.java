/*
 * Base for helpers that need both a layouter and a layout graph, each checked as non-null at
 * construction.
 */
package layout.force;

import app.layout.LayoutGraph;

public abstract class LayouterBase {
   protected Layouter layouter;
   protected LayoutGraph graph;

   protected LayouterBase(Layouter layouter, LayoutGraph graph) {
      // The graph is checked first, so when both are null the message names the LayoutGraph.
      if (graph == null) {
         throw new IllegalArgumentException("LayoutGraph must not be null");
      } else if (layouter == null) {
         throw new IllegalArgumentException("Layouter must not be null");
      } else {
         this.layouter = layouter;
         this.graph = graph;
      }
   }
}
