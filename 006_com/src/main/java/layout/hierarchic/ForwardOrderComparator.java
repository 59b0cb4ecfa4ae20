package layout.hierarchic;

import java.util.Comparator;

import app.linked.Edge;
import app.linked.Node3;

/**
 * <CODE>ForwardOrderComparator</CODE> implements a counterclock
 * orientation of edges.
 */
public class ForwardOrderComparator
    implements Comparator {
  // current center
  Node3 referenceNode;

  // position index of nodes
  int[] positions;

  /**
   *  Creates a new ForwardOrderComparator.
   */
  public ForwardOrderComparator() {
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
   * Sets node with respect to which edges have to be compared.
   *
   * @param referenceNode some node within the graph
   */
  public void setReferenceNode(Node3 referenceNode) {
    this.referenceNode = referenceNode;
  }

  /**
   * Compares two edges by the positions of their opposite nodes.
   * Returns one of the following values:
   * <OL>
   * <LI>-1 : edge o1 is counter-clock oriented below (later) edge o2</LI>
   * <LI> 0 : both opposite nodes have the same position</LI>
   * <LI>+1 : edge o1 is counter-clock oriented over (earlier) edge o2</LI>
   * </OL>
   *
   * @param o1 first edge
   * @param o2 second edge
   *
   * @return the relative position of both edges
   */
  public int compare(Object o1, Object o2) {
    Edge f1, f2;
    int base, diff1, diff2;

    f1 = (Edge)o1;
    f2 = (Edge)o2;

    // Positions are indexed by node d(); the array must cover every node reached through the
    // reference node's edges.
    base = positions[referenceNode.d()];
    diff1 = positions[f1.a(referenceNode).d()];
    diff2 = positions[f2.a(referenceNode).d()];

    // if edges are both down or up edges
    if (((diff1 > base) && (diff2 > base)) ||
        ((diff1 < base) && (diff2 < base))) {
      if(diff1>diff2) { return (-1); }
      else if(diff1<diff2) { return (1); };
      return 0;
    } // else mixed edges
    else { // downedge earlier than upedge

      // For mixed sides the order is ascending by position, so lower neighbours come first.
      if(diff1 > diff2) { return (1); }
      else if(diff1 < diff2) { return (-1); };
      return 0;
    }
  } // end of method compare()

} // end of public class ForwardOrderComparator
