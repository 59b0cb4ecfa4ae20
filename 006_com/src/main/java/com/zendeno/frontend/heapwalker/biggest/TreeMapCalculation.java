/*
 * Work run under the tree map progress dialog: expands the owner's nodes for real to 25 levels,
 * then posts the tree map update to the Swing event thread.
 */
package com.zendeno.frontend.heapwalker.biggest;

import com.zendeno.frontend.tree.objects.ObjectNode;

import javax.swing.SwingUtilities;

class TreeMapCalculation implements Runnable {
  final ObjectNode node;
  final Runnable onDone;
  final BiggestObjectsView owner;

  TreeMapCalculation(BiggestObjectsView owner, ObjectNode node, Runnable runnable) {
    this.owner = owner;
    this.node = node;
    this.onDone = runnable;
  }

  @Override
  public void run() {
    owner.expandToDepth(node, 25, false);
    SwingUtilities.invokeLater(onDone);
  }
}
