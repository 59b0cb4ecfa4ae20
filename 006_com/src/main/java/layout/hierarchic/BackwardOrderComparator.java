package layout.hierarchic;

import java.util.Comparator;

import app.linked.Edge;
import app.linked.Node3;

/**
 * <CODE>BackwardOrderComparator</CODE> implements a clock
 * orientation of edges.
 */
public class BackwardOrderComparator
    implements Comparator {

  // current reference point
  Node3 referenceNode;

  // position index of nodes
  int[] positions;

  /**
   * Creates a new BackwardOrderComparator.
   */
  public BackwardOrderComparator() {
  }

  /**
   * Sets node with respect to which edges have to be compared.
   *
   * @param referenceNode some node within the graph
   */
  public void setReferenceNode(Node3 referenceNode) {
    this.referenceNode = referenceNode;
  }

  /**
   * Sets the position index of the nodes.
   *
   * @param positions position index of nodes
   */
  public void setPositions(int[] positions) {
    this.positions = positions;
  }

  /**
   * Compare two edges with respect to a fixed node in cw orientation
   * of edges.<BR>
   * Returns one of the following values:
   * <OL>
   * <LI> -1: edge o1 is clock oriented under edge o2 </LI>
   * <LI>  0: both opposite nodes have the same position</LI>
   * <LI> +1: edge o1 is clock oriented over edge o2</LI>
   * </OL>
   *
   * @param o1 first edge
   * @param o2 second edge
   *
   * @return classification of two edges dep. on their rel. position
   */
  public int compare(Object o1, Object o2) {
    Edge f1, f2;
    int base, diff1, diff2;

    f1 = (Edge)o1;
    f2 = (Edge)o2;

    base = positions[referenceNode.d()];
    diff1 = positions[f1.a(referenceNode).d()];
    diff2 = positions[f2.a(referenceNode).d()];

    // if edges are down or up edges
    if (((diff1 > base) && (diff2 > base)) ||
        ((diff1 < base) && (diff2 < base))) {

      if(diff1>diff2) { return 1; }
      else if(diff1<diff2) { return -1; };
      return 0;

    } // else mixed edges
    else { // downedge earlier than upedge

      // Mixed-side edges sort descending, again the reverse of the forward order.
      if(diff1>diff2) { return -1; }
      else if(diff1<diff2) { return 1; };
      return 0;

    }
  } // end of method compare()

} // end of public class BackwardOrderComparator
