/*
 * Sorts nodes by their label strings, reading each label from the app.layout3 graph that owns the
 * node.
 */
package app.tree;

import app.layout3.Graph;
import app.linked.Node3;

import java.util.Comparator;

class NameComparator
   implements Comparator
{
   public int compare(Object o1, Object o2)
   {
      Node3 n1 = (Node3) o1;
      Node3 n2 = (Node3) o2;
      Graph g1 = (Graph) n1.getGraph();
      Graph g2 = (Graph) n2.getGraph();
      return g1.getNodeLabel(n1).compareTo(g2.getNodeLabel(n2));
   }
}
