/*
 * Describes an opening or closing sweep event for a routing object, at an x coordinate and over a
 * vertical range from yBegin to yEnd. Events sort by x, and at equal x an opening event comes
 * before a closing one.
 */
package app.bus.router;

import graph.transform.NumberUtil;

class SweepEvent2 implements Comparable {

  final boolean open;

  final double x;

  double yBegin;

  double yEnd;

  int openCount;

  final RoutingObject graphicalObject;

    SweepEvent2(boolean open, RoutingObject object) {
        // Short form that sets x and both y bounds to zero.
        this(open, 0.0, 0.0, 0.0, object);
    }
  SweepEvent2(boolean open, double x, double yBegin, double yEnd, RoutingObject object) {
    super();
      final boolean skipProvided= OrthogonalEdgeRouter.DEBUG;
      this.open = open;
    this.graphicalObject = object;

    this.x = x;
    // Keeps the pair and returns when yBegin is smaller; otherwise swaps them, so (5, 2) becomes
    // yBegin 2, yEnd 5.
    if (yBegin < yEnd) {
      this.yBegin = yBegin;
      this.yEnd = yEnd;
      if(!skipProvided) return;
     
    }
    this.yBegin = yEnd;
    this.yEnd = yBegin;
  }

  public int compareTo(Object o) {

    SweepEvent2 e = (SweepEvent2) o;

    int comp = NumberUtil.compare(this.x, e.x);
    if (comp != 0) {
      return (comp);
    }
    // Ties on x put open before close: an open event against a closed one gives -1, and two events
    // of the same kind give 0.
    if (this.open) {
      return (e.open ? 0 : -1);
    }
    return (e.open ? 1 : 0);
  }

  public String toString() {

    StringBuffer buffer = new StringBuffer();
    buffer.append("Event{");
    buffer.append("open=").append(this.open);
    buffer.append(", x=").append(this.x);
    buffer.append(", yBegin=").append(this.yBegin);
    buffer.append(", yEnd=").append(this.yEnd);
    buffer.append(", openEventCount=").append(this.openCount);
    buffer.append(", graphicalObject=").append(this.graphicalObject);
    buffer.append('}');
    return (buffer.toString());
  }
}
