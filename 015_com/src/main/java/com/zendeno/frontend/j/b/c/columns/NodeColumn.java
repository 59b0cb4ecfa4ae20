/*
 * String column that labels each method node with its signature, formatted by the frontend's name
 * formatter under the owning view's current options.
 */
package com.zendeno.frontend.j.b.c.columns;

import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.shared.view.table.ColumnType;
import com.zendeno.frontend.callgraph.TreeView;
import com.zendeno.integrations.data.MethodNode;

public class NodeColumn extends AbstractColumn {
    public NodeColumn(TreeView view) {
        super("Node", view);
    }

    @Override
    public Object getCellValue(MethodNode<MethodDescriptor2> node) {
        // The options are fetched from the view on every call, so option changes show up without
        // recreating the column.
        return getFrontend().getNameFormatter().formatMethod(node.getMethodDescriptor().getSignature(), 0, getView().getOptions());
    }

    @Override
    protected ColumnType getDataType() {
        return ColumnType.STRING;
    }

    @Override
    protected int getPreferredWidth() {
        return 300;
    }

    @Override
    protected int getAlignment() {
        return -1;
    }

}
