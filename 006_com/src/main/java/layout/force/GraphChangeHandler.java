/*
 * Turns graph events into tasks queued on a LayoutExecutor, so the work is deferred to that
 * executor's queue instead of being done inside the event callback. Types 0 and 6 queue
 * NodeRemoveTask, 1 and 7 queue EdgeRemoveTask, 3 queues NodeUpdateTask and 5 queues
 * EdgeUpdateTask; other types are ignored. The update tasks call back into reconnectEdge or
 * reconnectNode, which update the mapper and then refresh the stored weight of every neighbour of
 * the affected nodes.
 */
package layout.force;

import app.layout.LayoutMapper;
import app.linked.Edge;
import app.linked.GraphEvent;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.UndoEdit;

public class GraphChangeHandler implements UndoEdit {
   private LayoutExecutor layouter;
   private LayoutMapper graph;

   public GraphChangeHandler(LayoutExecutor layouter, LayoutMapper graph) {
      // Both collaborators are required up front, since every queued task and reconnect uses them.
      if (layouter == null) {
         throw new NullPointerException("layouter must not be null");
      } else if (graph == null) {
         throw new NullPointerException("graph must not be null");
      } else {
         this.layouter = layouter;
         this.graph = graph;
      }
   }

   public void onGraphEvent(GraphEvent event) {
      if (event.getType() == 0 || event.getType() == 6) {
         this.queueNodeRemoval((Node3)event.getData());
      }

      if (event.getType() == 1 || event.getType() == 7) {
         this.queueEdgeRemoval((Edge)event.getData());
      }

      if (event.getType() == 3) {
         this.queueNodeUpdate((Node3)event.getData());
      }

      if (event.getType() == 5) {
         this.queueEdgeUpdate((Edge)event.getData());
      }

   }

   protected void queueEdgeUpdate(Edge edge) {
      this.layouter.enqueue(new EdgeUpdateTask(this, edge));
   }

   /**
    * Refreshes the neighbours of both endpoints of the original edge, not of the mapped one.
    */
   protected void reconnectEdge(Edge mapped, Edge original) {
      this.graph.updateEdge(mapped);
      this.updateNeighborWeights(original.getSource());
      this.updateNeighborWeights(original.getTarget());
   }

   protected void queueNodeUpdate(Node3 node) {
      this.layouter.enqueue(new NodeUpdateTask(this, node));
   }

   protected void reconnectNode(Node3 mapped, Node3 original) {
      this.graph.updateNode(mapped);
      this.updateNeighborWeights(original);
   }

   protected void queueEdgeRemoval(Edge edge) {
      this.layouter.enqueue(new EdgeRemoveTask(this, edge));
   }

   protected void queueNodeRemoval(Node3 node) {
      this.layouter.enqueue(new NodeRemoveTask(this, node));
   }

   /**
    * Writes into the executor's weight map, not into the layout record. A neighbour's weight
    * becomes its record's getRadius plus 0.5, capped at 1.0: 0.3 gives 0.8, 0.9 gives 1.0, and a
    * neighbour without a record gives 0.5.
    */
   protected void updateNeighborWeights(Node3 node) {
      int guard = ForceDirectedLayouter.loopGuard;

      for(NodeCursor cursor = node.neighbors(); cursor.hasCurrent(); cursor.next()) {
         Node3 neighbor = cursor.current();
         double weight = 0.0;
         LayoutState layout = this.layouter.findNodeLayout(neighbor);
         if (layout != null) {
            weight = layout.getRadius();
         }

         this.layouter.getNodeWeightMap().setDouble(neighbor, Math.min(1.0, weight + 0.5));
         if (guard != 0) {
            break;
         }
      }

   }

   /**
    * Static accessor the task classes use to reach the mapper.
    */
   static LayoutMapper getGraph(GraphChangeHandler handler) {
      return handler.graph;
   }
}
