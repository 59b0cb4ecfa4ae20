/*
 * Orders edges by ascending position of the backbone record stored for each edge, breaking ties by
 * index in descending order.
 */
package app.bus.router;

import java.util.Comparator;
import app.linked.EdgeMap;
import graph.transform.NumberUtil;

class PositionComparator2 implements Comparator {
  private final EdgeMap positions;
  private final SingleBusRouter router;

  PositionComparator2(SingleBusRouter router1, EdgeMap positionMap) {
    this.router =router1;
    this.positions = positionMap;
  }

  public int compare(Object key1, Object key2) {
    BackboneEdge mask1 = (BackboneEdge) positions.get(key1);
    BackboneEdge mask2 = (BackboneEdge) positions.get(key2);

    // compare positions
    final int cmp =
        GeometryUtil.compareDouble(BackboneEdge.position(mask1), BackboneEdge
            .position(mask2));
    // The index arguments are swapped, so with equal positions and indices 3 and 5 the result is
    // positive and the index-5 edge sorts first.
    if (cmp != 0) {
      return cmp;
    }
    // compare indices
    return NumberUtil.compare(BackboneEdge.index(mask2), BackboneEdge
        .index(mask1));
  }
}
