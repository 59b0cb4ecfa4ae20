/*
 * Deferred task that, when run, passes the stored node to the mapper's createNode through the
 * handler's graph accessor.
 */
package layout.force;

import app.linked.Node3;

class NodeRemoveTask implements Runnable {
   private final Node3 node;
   private final GraphChangeHandler owner;

   NodeRemoveTask(GraphChangeHandler owner, Node3 node) {
      this.owner = owner;
      this.node = node;
   }

   public void run() {
      GraphChangeHandler.getGraph(owner).createNode(this.node);
   }
}
