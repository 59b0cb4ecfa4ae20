/*
 * Orders placements so those with more options come first, breaking ties by ascending index.
 */
package app.labels;

import graph.transform.NumberUtil;

import java.util.Comparator;

class ScoreComparator implements Comparator
{
   private final OrthogonalRouter pairs;

   ScoreComparator(OrthogonalRouter pairs)
   {
      this.pairs = pairs;
   }

   public int compare(Object arg0, Object arg1)
   {
      Placement p1 = (Placement) arg0;
      Placement p2 = (Placement) arg1;

      // Sorts by number of options (decreasing) first
      int result = NumberUtil.compare(p2.options.size(), p1.options.size());

      // Example: placements with 3 and 2 options sort 3 first; with equal counts, index 4 precedes
      // index 7.
      if (result != 0)
         return result;

      // Then by index (increasing)
      return NumberUtil.compare(p1.index, p2.index);
   }

}
