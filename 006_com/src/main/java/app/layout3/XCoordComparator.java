/*
 * Orders DiagramNode realizers left to right by center x using NumberUtil.compare; any other
 * object type fails the cast.
 */
package app.layout3;

import graph.transform.NumberUtil;
import java.util.Comparator;

class XCoordComparator implements Comparator {

  private final Layouter owner;


  XCoordComparator(Layouter paint) {
    this.owner = paint;
  }


  public int compare(Object o1, Object o2) {
    DiagramNode n1 = (DiagramNode) o1;
    DiagramNode n2 = (DiagramNode) o2;

    return NumberUtil.compare(n1.getCenterX(), n2.getCenterX());
  }
}
