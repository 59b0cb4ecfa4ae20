/*
 * String column that shows each node's method name, formatted by the main window's name formatter.
 * The tree's name options are read on every cell request, so a change to them shows without
 * rebuilding the column.
 */
package com.zendeno.frontend.j.b.c.columns;

import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.table.ColumnValueType;
import com.zendeno.frontend.views.calls.graph.MethodTreeView;
import com.zendeno.integrations.data.MethodNode;

public class NodeNameColumn extends MethodTreeColumn {
    public NodeNameColumn(MethodTreeView tree) {
        super(FrontendMessages.getMessage("node.name.column"), tree);
    }

    @Override
    public Object getCellValue(MethodNode<FrameRef> node) {
        return getFrontend().getNameFormatter().format(node.getMethodDescriptor().getMethod(), 0, getTree().getNameOptions());
    }

    @Override
    protected ColumnValueType getValueType() {
        return ColumnValueType.STRING;
    }

    @Override
    protected int getPreferredWidth() {
        // At 300 this column asks for more width than the self time (200), total time (100) and
        // invocation (70) columns.
        return 300;
    }

    @Override
    protected int getWeight() {
        return -1;
    }
}
