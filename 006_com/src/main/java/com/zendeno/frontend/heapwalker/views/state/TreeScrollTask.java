/*
 * Deferred step of TreeState.revealPaths: on the event thread it selects the owner's paths,
 * scrolls the precomputed bounds into view, then runs the optional callback. The paths are read
 * when it runs, not when it is created.
 */
package com.zendeno.frontend.heapwalker.views.state;

import java.awt.Rectangle;

import javax.swing.JTree;

class TreeScrollTask
        implements Runnable
{
    final TreeState owner;
    final JTree tree;
    final Rectangle bounds;
    final Runnable callback;

    TreeScrollTask(TreeState state, JTree tree, Rectangle bounds, Runnable callback) {
        this.owner = state;
        this.tree = tree;
        this.bounds = bounds;
        this.callback = callback;
    }

    @Override
    public void run() {
        tree.setSelectionPaths(owner.paths);
        tree.scrollRectToVisible(bounds);
        if (callback != null) {
            callback.run();
        }
    }
}
