package app.graph.edgelabel;

import app.linked.TypedStore;

import java.util.Comparator;

/**
 * Orders elements by the coordinate stored for
 * them, ascending or, if reversed, descending
 */
class CoordinateComparator implements Comparator {

  private TypedStore positions;
  
  private boolean reversed;

  CoordinateComparator(TypedStore positions,
    boolean reversed) {

    this.positions = positions;
    this.reversed = reversed;
  }

  public int compare(Object a, Object b) {

    double v0 = positions.getDouble(a);
    double v1 = positions.getDouble(b);

    // NaN fails both tests, so it compares equal to every value.
    if (v0 < v1) {
      return reversed ? 1 : -1;
    } else if (v0 > v1) {
      return reversed ? -1 : 1;
    } else {
      return 0;
    }
  }
}
