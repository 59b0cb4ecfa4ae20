/*
 * Base for the method tree's columns: it keeps the owning tree, turns off sorting for every
 * subclass, and reaches the main window through the tree's view context.
 */
package com.zendeno.frontend.j.b.c.columns;

import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.table.AbstractColumn;
import com.zendeno.frontend.views.calls.graph.MethodTreeView;
import com.zendeno.integrations.data.MethodNode;

public abstract class MethodTreeColumn extends AbstractColumn<MethodNode<FrameRef>> {
    private MethodTreeView tree;

    protected MethodTreeColumn(String title, MethodTreeView tree) {
        super(title);
        this.tree = tree;
        // initColumn runs here, before the subclass constructor body, so subclass fields are still
        // unset while it runs.
        initColumn();
    }

    @Override
    protected boolean isSortable() {
        return false;
    }

    protected MethodTreeView getTree() {
        return tree;
    }

    protected MainWindow getFrontend() {
        // The cast assumes the owner window is a MainWindow; any other owner throws
        // ClassCastException.
        return (MainWindow) tree.getViewContext().getOwnerWindow();
    }
}
