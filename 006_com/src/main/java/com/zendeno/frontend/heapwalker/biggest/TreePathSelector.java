/*
 * Applies a resolved path on the event thread by selecting it in the resolver's tree and scrolling
 * it into view; a null path changes nothing.
 */
package com.zendeno.frontend.heapwalker.biggest;

import javax.swing.tree.TreePath;

/**
 * Internal class for selecting the previous path
 */
class TreePathSelector implements Runnable {
  final TreePath path;
  final TreePathResolver parent;

  TreePathSelector(TreePathResolver parent, TreePath path) {
    this.parent = parent;
    this.path = path;
  }

  @Override
  public void run() {
    if (path != null) {
      parent.tree.setSelectionPath(path);
      parent.tree.scrollPathToVisible(path);
    }
  }
}
