/*
 * Runs under the selection progress dialog. It resolves the remembered path in the owner's tree,
 * expanding placeholder nodes as needed, then passes the result to a TreePathSelector on the Swing
 * event thread. An unmatched path arrives there as null.
 */
package com.zendeno.frontend.heapwalker.biggest;

import com.zendeno.frontend.tree.SortableTreeTable;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Internal class for calculating the path to select
 */
class TreePathResolver implements Runnable {
  final TreePath path;
  final SortableTreeTable tree;
  final BiggestObjectsView owner;

  TreePathResolver(BiggestObjectsView owner, TreePath path, SortableTreeTable tree) {
    this.owner = owner;
    this.path = path;
    this.tree = tree;
  }

  @Override
  public void run() {
    TreePath resolvedPath = owner.resolvePath(path, false);
    TreePathSelector selector = new TreePathSelector(this, resolvedPath);
    SwingUtilities.invokeLater(selector);
  }
}
