package app.bus.router;

import app.linked.Edge;
import graph.transform.NumberUtil;
import java.util.Comparator;

/**
 * Comparator to sort edges based on the values assigned to their indices,
 * in reverse order.
 */
final class IndexComparator extends Object implements Comparator {

  IndexComparator(final OrthogonalEdgeRouter owner,final int[] indices) {
    super();
    this.owner= owner;
    this.values=indices;
  }
  private final int[] values;
  
  public int compare(final Object object1, final Object object2)
  {
    final Edge e=(Edge)object1;
    final Edge f=(Edge)object2;

    // The arguments are swapped so larger values sort first. Every edge index must lie within the
    // values array.
    return NumberUtil.compare(this.values[f.getIndex()],this.values[e.getIndex()]);
  }
  private final OrthogonalEdgeRouter owner;
}
