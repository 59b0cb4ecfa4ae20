/*
 * Orders DiagramNode realizers top to bottom by center y using NumberUtil.compare; passing any
 * other object type fails the cast.
 */
package app.layout3;

import graph.transform.NumberUtil;
import java.util.Comparator;

class YCoordComparator implements Comparator {

  private final Layouter owner;


  YCoordComparator(Layouter paint) {
    this.owner = paint;
  }


  public int compare(Object obj1, Object obj2) {
    DiagramNode n1 = (DiagramNode) obj1;
    DiagramNode n2 = (DiagramNode) obj2;

    return NumberUtil.compare(n1.getCenterY(), n2.getCenterY());
  }
}
