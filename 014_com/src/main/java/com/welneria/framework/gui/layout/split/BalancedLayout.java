package com.welneria.framework.gui.layout.split;

import com.welneria.framework.gui.layout.LayoutAlgorithm;
import com.welneria.framework.gui.layout.LayoutNode;

import java.util.Vector;

/**
 * Splits Vector of LayoutNodes into two subsets after ordering them by weight
 *
 */
public class BalancedLayout extends LayoutAlgorithm {

  /**
   * Sorts a copy so the caller's order stays unchanged, then divides the sorted nodes by the total
   * weight.
   */
  @Override
public void split(Vector<LayoutNode> nodes, Vector<LayoutNode> subset1, Vector<LayoutNode> subset2) {
    Vector<LayoutNode> orderedNodes = new Vector<>(nodes);
    double totalWeight = weight(nodes);

    sortByWeight(orderedNodes);

    divide(subset1, subset2, orderedNodes, totalWeight);
  }
}
