package com.zendeno.frontend;

import com.welneria.framework.gui.tree.ConfigTreeModel;
import com.welneria.framework.gui.tree.FlatTree;

/**
 * FlatTree for the request tracking dialog with no row indent, so all kind nodes line up at the
 * left edge. It keeps a reference to the dialog.
 */
class RequestTrackingTree extends FlatTree
{
    final RequestTrackingDialog dialog;
    
    RequestTrackingTree(RequestTrackingDialog dialog, ConfigTreeModel treemodel)
    {
        super(treemodel);
        this.dialog = dialog;
    }

    @Override
    public int getRowIndent()
    {
        return 0;
    }
}
