/*
 * Holds the nodes that share one width or height value, ordered by that value so buckets can be
 * kept in a sorted tree and searched for the nearest size.
 */
package app.layout3;

import graph.transform.NumberUtil;
import java.util.ArrayList;

final class CoordinateBucket implements Comparable
{
  final double coordinate; // width or height
  final ArrayList nodes = new ArrayList();

  CoordinateBucket(double coordinate) {
    this.coordinate = coordinate;
  }

  /**
   * sort order for this entry is the size.
   */
  public int compareTo(Object object) {
    CoordinateBucket otherEntry = (CoordinateBucket)object;
    // Only the coordinate is compared, so two buckets with equal values count as equal whatever
    // nodes they hold.
    return NumberUtil.compare(coordinate, otherEntry.coordinate);
  }

  public String toString() {
    StringBuffer stringbuffer = new StringBuffer();
    stringbuffer.append("Entry{nodes=").append(nodes);
    stringbuffer.append(", size=").append(coordinate);
    stringbuffer.append('}');
    return stringbuffer.toString();
  }
}
