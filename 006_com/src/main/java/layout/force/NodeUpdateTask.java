/*
 * Deferred task that looks up the mapper's node for the stored node key. If one exists, the
 * handler updates it and refreshes its neighbours' weights.
 */
package layout.force;

import app.linked.Node3;

class NodeUpdateTask implements Runnable {
   private final Node3 node;
   private final GraphChangeHandler owner;

   NodeUpdateTask(GraphChangeHandler owner, Node3 node) {
      this.owner = owner;
      this.node = node;
   }

   public void run() {
      Node3 mapped = GraphChangeHandler.getGraph(owner).getNodeForKey(this.node);
      if (mapped != null) {
         this.owner.reconnectNode(mapped, this.node);
      }
   }
}
