/*
 * Base for the call tree's method-node columns. It keeps the owning TreeView, runs initColumn()
 * from its constructor and turns sorting off. It also reaches the FrontendContext through the
 * view's parent view.
 */
package com.zendeno.frontend.j.b.c.columns;

import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.shared.view.table.ColumnBase;
import com.zendeno.frontend.callgraph.TreeView;
import com.zendeno.integrations.data.MethodNode;

public abstract class AbstractColumn extends ColumnBase<MethodNode<MethodDescriptor2>> {
    private TreeView view;

    protected AbstractColumn(String title, TreeView view) {
        super(title);
        this.view = view;

        // initColumn() runs before any subclass constructor body, so fields a subclass assigns
        // after super() are not yet set at this point.
        initColumn();
    }

    @Override
    protected boolean isSortable() {
        return false;
    }

    protected TreeView getView() {
        return view;
    }

    protected FrontendContext getFrontend() {
        return (FrontendContext) view.getParentView().getFrontend();
    }
}
