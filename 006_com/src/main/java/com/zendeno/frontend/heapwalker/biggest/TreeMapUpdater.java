/*
 * Shows a node in the tree map: installs that node's own model on the tree map tree, makes the
 * node the current root and repaints the panel.
 */
package com.zendeno.frontend.heapwalker.biggest;

import com.zendeno.frontend.tree.objects.ObjectNode;

class TreeMapUpdater implements Runnable {
  final ObjectNode node;
  final BiggestObjectsView owner;

  TreeMapUpdater(BiggestObjectsView owner, ObjectNode node) {
    this.owner = owner;
    this.node = node;
  }

  @Override
  public void run() {
    owner.treePanel.getTree().setModel(node.createModel());
    owner.treePanel.setCurrentRoot(node);
    owner.treePanel.repaint();
  }
}
