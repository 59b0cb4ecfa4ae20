package app.labels;

import app.layout.Diagram;
import app.linked.Node3;
import graph.transform.NumberUtil;

import java.util.Comparator;

/**
 * A comparator to compare two nodes of a diagram according to the lower bound
 * the owner computes for them.
 */
class NodeComparator implements Comparator
{
   /**
    * The diagrams the comparator considers.
    */
   private final Diagram layout;

   /**
    * The owning layouter.
    */
   private final LabelLayout owner;

   /**
    * Constructs a new comparator for the specified diagram.
    */
   NodeComparator(LabelLayout owner, Diagram layout)
   {
      this.owner = owner;
      this.layout = layout;
   }

   /**
    * Compares the nodes by their lower bounds.
    */
   public int compare(Object o1, Object o2)
   {
      // Ascending lower bound; the owner computes both bounds on every comparison, with no caching
      // here.
      return NumberUtil.compare(owner.lowerBound(layout, (Node3) o1), owner.lowerBound(layout, (Node3) o2));
   }

}
