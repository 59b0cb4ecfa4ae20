/*
 * Undoes CollectingVisitor for one graph: the owner's path tracker is removed as graph listener
 * and, on app.layout3 graphs, as node listener; SyncedSelectionModel.dispose runs it over every
 * graph.
 */
package app.tree;

import app.layout3.SelectionListener;
import app.linked.Graph;

class DetachingVisitor
   implements AssistantPlacerImpl
{
   private final SyncedSelectionModel owner;

   DetachingVisitor(SyncedSelectionModel owner)
   {
      this.owner = owner;
   }

   public void visit(Graph node)
   {
      node.removeGraphListener(owner.pathTracker);
      if(node instanceof app.layout3.Graph)
      {
         app.layout3.Graph g = (app.layout3.Graph) node;
         g.removeNodeListener((SelectionListener) owner.pathTracker);
      }
   }
}
