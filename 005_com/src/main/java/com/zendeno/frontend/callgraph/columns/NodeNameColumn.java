/*
 * Name column of the call-graph table, with a preferred width of 300. It formats each method
 * descriptor's name through the application formatter, using the name mode currently held by the
 * graph model.
 */
package com.zendeno.frontend.callgraph.columns;

import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.cpu.advanced.callgraph.GraphModel;
import com.zendeno.integrations.data.MethodNode;

public class NodeNameColumn extends AbstractGraphColumn {

    public NodeNameColumn(GraphModel graphModel) {
        super(CpuMessages.getString("node.name.column"), graphModel);
    }

    @Override
    public Object getValue(MethodNode<MethodDescriptor2> node) {
        // The name mode is read on every call, so a mode change in the model shows on the next
        // repaint without rebuilding the column.
        return getApplication().getFormatter().format(node.getMethodDescriptor().getName(), 0, getGraphModel().getNameMode());
    }

    @Override
    public ColumnType getType() {
        return ColumnType.STRING;
    }

    @Override
    public int getPreferredWidth() {
        return 300;
    }

    @Override
    protected int getResizeMode() {
        return -1;
    }


}
