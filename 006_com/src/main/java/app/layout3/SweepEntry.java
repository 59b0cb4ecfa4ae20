/*
 * Pairs a coordinate with a node and orders entries by coordinate alone, so two entries at the
 * same coordinate compare equal whatever their nodes are.
 */
package app.layout3;

import app.linked.Node3;
import graph.transform.NumberUtil;

final class SweepEntry implements Comparable
  {
    final double coordinate;

    final Node3 node;

    SweepEntry(double coordinate, Node3 node)
      {
        this.coordinate = coordinate;
        this.node = node;
      }

    public int compareTo(Object object)
      {
        SweepEntry rhs = (SweepEntry) object;

        return NumberUtil.compare(this.coordinate, rhs.coordinate);
      }

    public String toString()
      {
        return "SweepEntry" + "{" + "coordinate=" + coordinate +
                        ", node=" + node + '}';
      }
  }
