/*
 * Lifecycle that hides an edge at start. At finish it restores the visibility the edge had at
 * start and removes the edge's label from the graph captured at construction.
 */
package app.layout3;

final class RestoreVisibility implements Lifecycle {
   private final EdgeRealizer target;
   private final Graph history;
   private boolean wasMarked;

   RestoreVisibility(EdgeRealizer r) {
      target = r;
      history = target.getGraph();
   }

   public void start() {
      wasMarked = target.isVisible();
      target.setVisible(false);
   }

   public void finish() {
      target.setVisible(wasMarked);
      history.removeLabel(target.getLabel());
   }
}
