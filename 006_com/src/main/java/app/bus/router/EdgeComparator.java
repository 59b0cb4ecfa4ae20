package app.bus.router;

import graph.transform.NumberUtil;
import java.util.Comparator;

/**
 * Orders intervals by the y coordinate of their start point.
 */
final class EdgeComparator implements Comparator {

  EdgeComparator(final OrthogonalEdgeRouter owner) {
    super();
    this.owner= owner;
  }
  
  public int compare(final Object object1, final Object object2)
  {
    // Only start.y is compared, so intervals with the same start y compare as equal whatever their
    // end.
    return NumberUtil.compare(((Interval)object1).start.y,((Interval)object2).start.y);
  }
  private final OrthogonalEdgeRouter owner;
}
