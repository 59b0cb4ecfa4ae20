/*
 * Runnable that repaints a tree view panel; TreeState.syncView queues it on the event thread after
 * changing the view's roots.
 */
package com.zendeno.frontend.heapwalker.views.state;

import com.zendeno.frontend.tree.view.TreeViewPanel;

class RepaintTask
        implements Runnable
{
    final TreeState owner;
    final TreeViewPanel view;

    RepaintTask(TreeState state, TreeViewPanel view) {
        this.owner = state;
        this.view = view;
    }

    @Override
    public void run() {
        view.repaint();
    }
}
