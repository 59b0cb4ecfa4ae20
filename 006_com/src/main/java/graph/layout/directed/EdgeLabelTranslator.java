/*
 * Extends LabelTranslator so that, after the base layout, it gathers the label batches of every
 * labelled edge into one list. It passes that list, with an empty first list, to a LabelPlacer.
 * This runs only when node labels are on and a label layouter exists. WrappedEdgeLayout registers
 * it as its translator.
 */
package graph.layout.directed;

import app.linked.ChainList;
import app.linked.Edge;
import app.linked.EdgeCursor;
import graph.layout.BatchHolder;
import graph.layout.LabelTranslator;
import app.layout.LayoutGraph;
import graph.layout.labeling.LabelPlacer;

class EdgeLabelTranslator extends LabelTranslator {
   public void applyLayout(LayoutGraph graph) {
      int pass = NodeSize.passCount;
      super.applyLayout(graph);
      // Although the batches gathered are edge labels, the guard tests the node-label flag as well
      // as the presence of a label layouter.
      if (this.hasNodeLabels() && this.getLabelLayouter() != null) {
         ChainList labels = new ChainList();
         EdgeCursor cursor = graph.getEdges();

         while(cursor.valid()) {
            Edge edge = cursor.current();
            if (pass != 0) {
               return;
            }

            collect: {
               if (edge.hasLabels()) {
                  // Every batch the graph holds for the edge is added; edges without labels
                  // contribute nothing.
                  BatchHolder[] batches = graph.getBatches((Object)edge);

                  for(int i = 0; i < batches.length; ++i) {
                     labels.add(batches[i]);
                     if (pass != 0) {
                        break collect;
                     }
                  }
               }

               cursor.next();
            }

            if (pass != 0) {
               break;
            }
         }

         new LabelPlacer().place(graph, new ChainList(), labels);
      }
   }

   /**
    * Accepts every graph.
    */
   public boolean canLayout(LayoutGraph graph) {
      return true;
   }
}
