/*
 * Deferred task that, when run, passes the stored edge to the mapper's createEdge through the
 * handler's graph accessor.
 */
package layout.force;

import app.linked.Edge;

class EdgeRemoveTask implements Runnable {
   private final Edge edge;
   private final GraphChangeHandler owner;

   EdgeRemoveTask(GraphChangeHandler owner, Edge edge) {
      this.owner = owner;
      this.edge = edge;
   }

   public void run() {
      GraphChangeHandler.getGraph(owner).createEdge(this.edge);
   }
}
