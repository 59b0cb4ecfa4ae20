package layout.hierarchic;

import java.util.Comparator;

import app.linked.Edge;
import app.linked.EdgeList;
import graph.transform.NumberUtil;

/**
 * This comparator compares two edges, and returns
 * <OL>
 * <LI>-1 : first before second</LI>
 * <LI> 0 : both equal</LI>
 * <LI> 1 : first after second</LI>
 * </OL>
 * based on given edge order.
 */
public class ListOrderComparator
    implements Comparator {
  /**
   * Currently active cyclic order of some node in a graph.
   */
  EdgeList order;

  /**
   * Creates a new comparator object.
   */
  public ListOrderComparator() {
  }

  /**
   * Sets a new cyclic order.
   *
   * @param order cyclic order to set
   */
  public void setOrder(EdgeList order) {
    this.order = order;
  }

  /**
   * This method compares two edges by their position in the order.
   *
   * @param o1 first object e.g. Edge
   * @param o2 second object e.g. Edge
   *
   * @return comparison of the positions of both edges
   */
  public int compare(Object o1, Object o2) {
    Edge f1, f2;
    f1 = (Edge)o1;
    f2 = (Edge)o2;

    // An edge missing from the order gets index -1, so it sorts before every listed edge.
    return NumberUtil.a(order.indexOf(f1), order.indexOf(f2));
  } // end of method compare()

} // end of public class ListOrderComparator
