/*
 * Base for a routing task keyed by an index: it holds a priority, a done flag and the candidate
 * list, which subclasses fill in apply from a Diagram.
 */
package app.layout.route;

import app.layout.Diagram;

abstract class FilteredTree {

   public final static int STATE_PENDING = 0;

   public final static int STATE_READY = 1;

   /** The routing priority. */
   protected int priority;

   /** The candidate placements computed by {@link #apply(Diagram)}. */
   protected app.linked.ChainList result;

   private int index;

   /**
    * Starts false; NodeDistanceRule.apply reads it to choose between a single placement and the
    * full candidate list.
    */
   private boolean done;

   public FilteredTree(int index) {
      this.index = index;
      this.done = false;
   }

   public int getIndex() {
      return index;
   }

   public app.linked.ChainList getResult() {
      return result;
   }

   public boolean isDone() {
      return done;
   }

   public void setDone(boolean done) {
      this.done = done;
   }

   void setResult(app.linked.ChainList result) {
      this.result = result;
   }

   abstract public void apply(Diagram diagram);

   abstract public void run();

}
