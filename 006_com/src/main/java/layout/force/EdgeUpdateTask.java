/*
 * Deferred task that looks up the mapper's edge for the stored edge key. If that edge exists and
 * is still in the mapped graph, the handler reconnects it.
 */
package layout.force;

import app.linked.Edge;

class EdgeUpdateTask implements Runnable {
   private final Edge edge;
   private final GraphChangeHandler owner;

   EdgeUpdateTask(GraphChangeHandler owner, Edge edge) {
      this.owner = owner;
      this.edge = edge;
   }

   public void run() {
      Edge mapped = GraphChangeHandler.getGraph(owner).getEdgeForKey(this.edge);
      // Both checks must pass; otherwise running the task does nothing.
      if (mapped != null) {
         if (GraphChangeHandler.getGraph(owner).hasEdge(mapped)) {
            this.owner.reconnectEdge(mapped, this.edge);
         }
      }
   }
}
