/*
 * Sorts edge label specs by the low three bits of their placement: value 1 sorts first, value 2
 * last, and every other value in between. Specs in the same group compare equal.
 */
package app.graph.edgelabel;

import app.layout.EdgeLabelSpec;

import java.util.Comparator;

/**
 * Simple comparator class used to sort edge
 * labels according to their placement flags
 */
class PortSideComparator implements Comparator {

  private final static int SORT_FIRST = 0;
  
  private final static int SORT_MIDDLE = 1;
  
  private final static int SORT_LAST = 2;
  
  /**
   * Maps a masked placement to its sort rank; any value other than 1 or 2 ranks in the middle.
   */
  private int getLeftSide(int port) {
    if (port == 1) {
      return SORT_FIRST;
    } else if (port == 2) {
      return SORT_LAST;
    } 
    
    // Otherwise classify as middle
    return SORT_MIDDLE;
  }
  public int compare(Object o1, Object o2) {
    EdgeLabelSpec cur1 = (EdgeLabelSpec) o1;
    EdgeLabelSpec cur2 = (EdgeLabelSpec) o2;
    
    int curLeft1 = getLeftSide(cur1.getPlacement() & 7);
    int curLeft2 = getLeftSide(cur2.getPlacement() & 7);

    if (curLeft1 < curLeft2) {
      return -1;
    } else if (curLeft1 > curLeft2) {
      return 1;
    } else {
      return 0;
    }
  }
}
