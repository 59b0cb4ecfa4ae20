package app.labels;

import app.geom.LineSegment;
import app.geom.Point2;
import app.geom.Visitor;
import app.linked.ChainList;

class PairMerger implements Visitor
{
   /**
    * Data structure for the output list of placements.
    */
   private ChainList results;

   /**
    * The owner router.
    */
   private final OrthogonalRouter owner;

   /**
    * Constructs a new merger with the given owner.
    */
   PairMerger(OrthogonalRouter owner)
   {
      this.owner = owner;
      // Results build up across all visits and are never cleared.
      results = new ChainList();
   }

   public void visit(Object o1, Object o2)
   {
      Candidate w1 = (Candidate) o1;
      Candidate w2 = (Candidate) o2;

      // The placement cost is the sum of both candidates' costs.
      int cost = w1.cost() + w2.cost();

      // Null when the candidates do not intersect; then no placement is recorded.
      Point2 point = LineSegment.intersectionOf(w1, w2);

      // Records a placement wherever the two candidates intersect.
      if (point != null)
      {
         results.add(new Placement(point, cost, w1, w2));
      }
   }

   /**
    * Returns the collected placements.
    */
   public ChainList getResults()
   {
      return results;
   }
}
