/*
 * Tree controller for time views whose header menu is a ThreadTreeColumns, which can add the
 * status column item.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.frontend.treeview.TreeContextMenu;
import com.zendeno.frontend.views.cpu.calltree.TreeController;

import javax.swing.JTree;

public class ThreadTree extends TreeController {

    public ThreadTree(AbstractTimeView view, JTree tree) {
        super(view, tree);
    }

    @Override
    protected TreeContextMenu createHeaderMenu() {
        return new ThreadTreeColumns(this);
    }
}
