/*
 * Tree renderer for the thread time panel whose details are a ThreadTreeNode, which adds the
 * call-graph action to the details menu.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.frontend.ui.common.tree.TreeViewDetails;
import com.zendeno.frontend.views.profiling.calltree.TreeRenderer;

import javax.swing.JTree;

public class ThreadTreeView extends TreeRenderer {
    public ThreadTreeView(ThreadTreeTimePanel owner, JTree tree) {
        super(owner, tree);
    }

    @Override
    protected TreeViewDetails createDetails() {
        return new ThreadTreeNode(this);
    }
}
