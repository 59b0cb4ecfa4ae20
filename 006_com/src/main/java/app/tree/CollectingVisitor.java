/*
 * Registers a SyncedSelectionModel's path tracker on each visited graph and gathers that graph's
 * currently selected nodes into a list the caller shares, so the owner can replay the initial
 * selection after the walk.
 */
package app.tree;

import app.layout3.SelectionListener;
import app.linked.Graph;
import app.linked.NodeCursor;

import java.util.ArrayList;

class CollectingVisitor
   implements AssistantPlacerImpl
{
   private final ArrayList collected;

   private final SyncedSelectionModel owner;

   CollectingVisitor(SyncedSelectionModel owner, ArrayList collected)
   {
      this.owner = owner;
      this.collected = collected;
   }

   public void visit(Graph graph)
   {
      graph.addGraphListener(owner.pathTracker);
      // Only app.layout3 graphs get the node listener and are scanned for selected nodes; other
      // graphs receive just the graph listener.
      if(graph instanceof app.layout3.Graph)
      {
         app.layout3.Graph g = (app.layout3.Graph) graph;
         g.addNodeListener((SelectionListener) owner.pathTracker);
         for(NodeCursor c = g.nodes(); c.ok(); c.next())
         {
            if(g.isNodeSelected(c.node()))
               collected.add(c.node());
         }
      }
   }
}
