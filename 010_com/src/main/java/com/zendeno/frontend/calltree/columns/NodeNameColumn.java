/*
 * Shows each node's method name as a string, formatted by the frontend's formatter for the call
 * tree's current view mode.
 */
package com.zendeno.frontend.calltree.columns;

import com.zendeno.core.model.TreeTarget;
import com.zendeno.frontend.table.rows.ColumnType;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.views.cpu.callgraph.CallTreeTable;
import com.zendeno.integrations.data.MethodNode;

public class NodeNameColumn extends MethodTableColumn {
    public NodeNameColumn(CallTreeTable callTree) {
        super(CpuMessages.getString("node.name.column"), callTree);
    }

    @Override
    public Object extractValue(MethodNode<TreeTarget> node) {
        // The name comes from the node's method descriptor. The literal 0 is passed to format
        // unchanged, together with the table's view mode, so switching view modes changes the
        // text.
        return getFrontendModel().getFormatter().format(node.getMethodDescriptor().getName(), 0, getCallTree().getViewMode());
    }

    @Override
    public ColumnType getType() {
        return ColumnType.STRING;
    }

    @Override
    protected int getDefaultWidth() {
        return 300;
    }

    @Override
    protected int getRowCount() {
        return -1;
    }
}
