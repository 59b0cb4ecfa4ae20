/*
 * Orders objects by the integer that keyFunction returns for each, with ListSorter.compare doing
 * the three-way comparison; the owner reference is only stored.
 */
package layout.hierarchic.constraints;

import app.graph.NodeMarks;
import app.util.ListSorter;

import java.util.Comparator;

/**
 * wrapper to use NodeMarks as comparator.
 */
class NodeKeyComparator implements Comparator {
  private final NodeMarks keyFunction;
  private final NodeSequencer owner;

  NodeKeyComparator(final NodeSequencer owner,
                    final NodeMarks keyFunction) {
    this.owner = owner;
    this.keyFunction = keyFunction;
  }

  /**
   * Objects with equal keys compare as equal, so their order relative to each other is left to the
   * sort that uses this comparator.
   */
  public int compare(final Object o1, final Object o2) {
    return ListSorter.compare(
        keyFunction.getInt(o1),
        keyFunction.getInt(o2));
  }
}
