/*
 * Holds one endpoint of a node's extent along the sweep axis, together with the node's range on
 * the other axis and whether the event opens or closes that extent.
 */
package app.layout3;

import app.linked.Node3;
import graph.transform.NumberUtil;

class SweepEvent implements Comparable
  {
    final double coordinate;

    final Node3 node;

    final boolean start;

    final double rangeStart;

    final double rangeEnd;

    public SweepEvent(double coordinate, Node3 node, boolean start,
                double rangeStart, double rangeEnd)
      {
        this.coordinate = coordinate;
        this.node = node;
        this.start = start;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
      }

    public int compareTo(Object object)
      {
        SweepEvent rhs = (SweepEvent) object;

        int r = NumberUtil.compare(this.coordinate, rhs.coordinate);
        if (r != 0)
            return r;

        // At equal coordinates an end event sorts before a start event, because a start event
        // returns 1.
        if (this.start != rhs.start)
            return (this.start == true) ? 1 : -1;

        return 0;
      }
  }
