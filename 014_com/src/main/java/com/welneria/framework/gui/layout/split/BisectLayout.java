/*
 * Splits a node list at its midpoint in list order and counts weight as the number of leaves
 * beneath the nodes, recursing through every non-leaf child list.
 */
package com.welneria.framework.gui.layout.split;

import com.welneria.framework.gui.layout.LayoutAlgorithm;
import com.welneria.framework.gui.layout.LayoutNode;

import java.util.Vector;

/**
 * Splits Vector of LayoutNodes in half
 *
 */
public class BisectLayout extends LayoutAlgorithm{
  
	
  @Override
public void split(Vector<LayoutNode> nodes, Vector<LayoutNode> subset1, Vector<LayoutNode> subset2) {
    int length = nodes.size();
    // With an odd count the extra node goes to subset2: five nodes give two to subset1 and three
    // to subset2.
    int half = length / 2;
    int i = 0;
    for (; i < half; i++)
      subset1.addElement(nodes.elementAt(i));
    for (; i < length; i++)
      subset2.addElement(nodes.elementAt(i));
  }
  
  @Override
public double weight(Vector<LayoutNode> nodes) {
    double weight = 0;
    for (LayoutNode node : nodes) {
		if (node.isLeaf()) {
		  weight += 1.0;
		}
		else {
		  weight += weight(node.getChildren());
		}
	}
    return weight;
  }
}
