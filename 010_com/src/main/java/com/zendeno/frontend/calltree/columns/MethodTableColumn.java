/*
 * Base class for call-tree table columns over method nodes. It holds the CallTreeTable so that
 * subclasses can reach its tree model and frontend. The constructor stores the table before
 * calling initialize() itself, so code run during initialize can already use getCallTree.
 */
package com.zendeno.frontend.calltree.columns;

import com.zendeno.core.model.TreeTarget;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.table.rows.ColumnDefinition;
import com.zendeno.frontend.views.cpu.callgraph.CallTreeTable;
import com.zendeno.integrations.data.MethodNode;

public abstract class MethodTableColumn extends ColumnDefinition<MethodNode<TreeTarget>> {
    private CallTreeTable callTree;

    protected MethodTableColumn(String title, CallTreeTable callTree) {
        super(title);
        this.callTree = callTree;
        initialize();
    }

    @Override
    protected boolean shouldInitialize() {
        return false;
    }

    protected CallTreeTable getCallTree() {
        return callTree;
    }

    protected Frontend getFrontendModel() {
        // The cast throws ClassCastException if the tree model's frontend is not a Frontend.
        return (Frontend) callTree.getTreeModel().getFrontend();
    }
}
