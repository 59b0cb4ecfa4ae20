package com.welneria.framework.gui.tree2;

import javax.swing.tree.TreePath;

// scrolls the tree so that the given path is visible
class ScrollToPathTask implements Runnable
{
    final TreeBrowserPanel owner;
    final TreePath path;

    ScrollToPathTask(TreeBrowserPanel owner, TreePath path) {
        this.owner = owner;
        this.path = path;
    }

   @Override
   public void run() {
        // Runs on the event thread after the selection event that queued it.
        owner.tree.scrollPathToVisible(path);
    }
}
