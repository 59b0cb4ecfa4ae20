/*
 * Supplies the call tree string column that shows each node's method signature, formatted by the
 * session's method formatter with the view's current name format options.
 */
package com.zendeno.frontend.cpu.view.callgraph.column;

import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.cpu.view.callgraph.MethodTreeView;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.integrations.data.MethodNode;

public class NodeNameColumn extends AbstractTreeColumn
{
    public NodeNameColumn(MethodTreeView view)
    {
        super(CpuMessages.getString("node.name.column"), view);
    }

    @Override
    public Object getValue(MethodNode<MethodDescriptor2> row)
    {
        // The format options are read from the view on every call, so a change to them shows up
        // the next time a value is fetched. The 0 argument is passed through as is.
        return getSessionData().getMethodFormatter().format(row.getMethodDescriptor().getSignature(), 0, getView().getNameFormatOptions());
    }

    @Override
    public ColumnType getType()
    {
        return ColumnType.STRING;
    }

    @Override
    protected int getDefaultWidth()
    {
        return 300;
    }

    @Override
    protected int getRowFactor()
    {
        return -1;
    }
}
