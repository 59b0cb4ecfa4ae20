/*
 * Orders nodes by a primary integer key and breaks ties with a secondary integer key. For a
 * grouped node, the primary key is the index of the NodeSequencer.Entry that keyFunction holds for
 * it. For any other node, it is the node's position in host. ListSorter.compare does both
 * comparisons.
 */
package layout.hierarchic.constraints;

import app.graph.Node2;
import app.graph.NodeMarks;
import app.layout.DecodeContext;
import app.layout.grouping.GroupingInfo;
import app.util.ListSorter;

import java.util.Comparator;

/**
 * Comparator for deterministic tie-breaking of seemingly
 * "equally" ranked nodes from some data perspective.
 */
class TieBreakComparator implements Comparator {
  private final GroupingInfo layoutInfo;
  private final NodeSequencer owner;
  private final NodeMarks keyFunction;
  private final DecodeContext host;
  private final NodeMarks secondaryKey;

  TieBreakComparator(final NodeSequencer owner,
                     final GroupingInfo layoutInfo,
                     final NodeMarks keyFunction,
                     final DecodeContext host,
                     final NodeMarks secondaryKey) {
    this.owner = owner;
    this.layoutInfo = layoutInfo;
    this.keyFunction = keyFunction;
    this.host = host;
    this.secondaryKey = secondaryKey;
  }

  public int compare(final Object o1, final Object o2) {
    final Node2 v = (Node2) o1;
    final Node2 w = (Node2) o2;
    // keyFunction must hold a NodeSequencer.Entry for every grouped node. A grouped node and an
    // ungrouped node are compared by an entry index against a host position.
    final int keyV = layoutInfo.isGrouped(v) ?
        ((NodeSequencer.Entry)keyFunction.get(v)).getIndex() :
        host.getPosition(v);
    final int keyW = layoutInfo.isGrouped(w) ?
        ((NodeSequencer.Entry)keyFunction.get(w)).getIndex() :
        host.getPosition(w);
    //primary criterion: use id stored in key
    final int prim = ListSorter.compare(
      keyV,
      keyW);
    // The secondaryKey values are read only when the two primary keys are equal.
    if (prim != 0) {
      return prim;
    }
    //secondary criterion: use secondary key
    return ListSorter.compare(
        secondaryKey.getInt(o1),
        secondaryKey.getInt(o2));
  }
}
