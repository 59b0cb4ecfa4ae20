/*
 * Tree controller for CPU tree views that differs from TreeController only in building its context
 * menu with ThreadTreePopupBuilder.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.frontend.common.tree.controls.PopupMenuBuilder;
import com.zendeno.frontend.views.calltree.tracking.TreeController;

import javax.swing.JTree;

public class ThreadTreeController extends TreeController {

    public ThreadTreeController(CpuTreeView view, JTree graphTree) {
        super(view, graphTree);
    }

    @Override
    protected PopupMenuBuilder createPopupBuilder() {
        return new ThreadTreePopupBuilder(this);
    }
}
